FIND FIRST customer NO-LOCK NO-ERROR.
IF AVAILABLE customer THEN MESSAGE customer.name.
