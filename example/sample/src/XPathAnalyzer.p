FOR EACH customer NO-LOCK WHERE customer.name <> "":
END.
