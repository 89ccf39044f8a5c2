DEFINE VARIABLE oJson AS Progress.Json.ObjectModel.JsonObject NO-UNDO.
DEFINE VARIABLE lc AS LONGCHAR NO-UNDO.
oJson:Write(OUTPUT lc).
