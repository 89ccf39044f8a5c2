MESSAGE "{&debug}".
