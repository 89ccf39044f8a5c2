{inc/Empty.i}
