MESSAGE " hello":T.
