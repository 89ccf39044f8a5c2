DEFINE VARIABLE o AS progress.lang.object NO-UNDO.
