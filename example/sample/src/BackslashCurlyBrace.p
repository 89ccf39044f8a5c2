MESSAGE "a\{b".
