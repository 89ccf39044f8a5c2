MESSAGE "Monday,Tuesday,Friday".
