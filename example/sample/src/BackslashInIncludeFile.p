MESSAGE "a".
{inc\empty.i}
