message "a".
MESSAGE "b".
