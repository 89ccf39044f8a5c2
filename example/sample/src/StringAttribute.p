MESSAGE "Hello".
