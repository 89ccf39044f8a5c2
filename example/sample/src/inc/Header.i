/* Common definitions */
DEFINE VARIABLE cTitle AS CHARACTER NO-UNDO INITIAL "Orders".
