MESSAGE "a".
.
