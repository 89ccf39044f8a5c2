FIND FIRST customer WHERE customer.name = "x" NO-LOCK NO-ERROR.
