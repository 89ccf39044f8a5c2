/* outer /* inner */ still outer */
MESSAGE "a".
