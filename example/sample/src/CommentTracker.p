/* TODO fix */
MESSAGE "hi".
