FIND FIRST customer NO-LOCK NO-ERROR.
MESSAGE customer .name.
