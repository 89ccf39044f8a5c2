MESSAGE "start".
/* DISPLAY 1 + 2 + 3 + 4. */
MESSAGE "end".
