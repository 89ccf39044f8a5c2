FIND FIRST customer WHERE customer.custnum = 1 NO-LOCK NO-ERROR.
