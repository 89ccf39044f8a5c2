MESSAGE "a".
CATCH e AS Progress.Lang.Error:
END CATCH.
