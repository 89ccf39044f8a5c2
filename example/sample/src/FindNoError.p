FIND customer WHERE customer.custnum = 1 NO-LOCK.
