{inc/debug.i &debug}
