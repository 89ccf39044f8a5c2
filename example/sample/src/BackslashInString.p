MESSAGE "a\b".
