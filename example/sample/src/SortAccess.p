FOR EACH customer NO-LOCK BY customer.city:
END.
