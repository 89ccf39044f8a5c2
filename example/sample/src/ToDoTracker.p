/* TODO: remove this */
MESSAGE "x".
