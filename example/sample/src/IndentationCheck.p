MESSAGE "a".
  MESSAGE "b".
