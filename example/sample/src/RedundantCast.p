DEFINE VARIABLE e AS Progress.Lang.AppError NO-UNDO.
e = CAST(e, Progress.Lang.AppError).
