// Schema dump files (.df) written by the OpenEdge data dictionary.
grammar DumpFileGrammar;

options { caseInsensitive = true; }

dump:
  dump_type* footer? EOF;

dump_type:
  annotation | addDatabase | addSequence | addTable | updateTable | dropTable | addField | updateField | renameField
  | dropField | addIndex | renameIndex | updateIndex | updateIndexBP | dropIndex | addConstraint;

annotation:
  ANNOTATION_NAME ('(' (UNQUOTED | QUOTED_STRING | NUMBER | '=' | ',')* ')')?;

addDatabase:
  ('ADD' | 'UPDATE') 'DATABASE' dbName ('TYPE' UNQUOTED)? dbParams;

dbName:
  QUOTED_STRING;

dbParams:
  dbOption*;

dbOption:
    MISC QUOTED_STRING                       # dbMisc
  | 'DRIVER-NAME' QUOTED_STRING              # dbDriverName
  | 'DRIVER-VERSION' QUOTED_STRING           # dbDriverVersion
  | 'ESCAPE-CHAR' QUOTED_STRING              # dbEscapeChar
  | 'DRIVER-CHARS' QUOTED_STRING             # dbDriverChars
  | 'DBMS-VERSION' QUOTED_STRING             # dbDbmsVersion
  | 'DSRVR-VERSION' QUOTED_STRING            # dbDsrvrVersion
  | 'PROGRESS-VERSION' QUOTED_STRING         # dbProgressVersion
  | 'DSRVR-MISC' QUOTED_STRING               # dbDsrvrMisc
  | 'CODEPAGE-NAME' QUOTED_STRING            # dbCodepageName
  | 'COLLATION-NAME' QUOTED_STRING           # dbCollationName
  ;

addSequence:
  'ADD' 'SEQUENCE' QUOTED_STRING sequenceOption*;

sequenceOption:
    'MULTITENANT' (QUOTED_STRING | NUMBER | UNQUOTED)                      # seqMultitenant
  | 'INITIAL' (QUOTED_STRING | NUMBER | UNQUOTED)                          # seqInitial
  | 'INCREMENT' (QUOTED_STRING | NUMBER | UNQUOTED)                        # seqIncrement
  | 'CYCLE-ON-LIMIT' (QUOTED_STRING | NUMBER | UNQUOTED)                   # seqCycleOnLimit
  | 'MIN-VAL' (QUOTED_STRING | NUMBER | UNQUOTED)                          # seqMinVal
  | 'MAX-VAL' (QUOTED_STRING | NUMBER | UNQUOTED)                          # seqMaxVal
  | 'FOREIGN-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                     # seqForeignName
  | 'FOREIGN-OWNER' (QUOTED_STRING | NUMBER | UNQUOTED)                    # seqForeignOwner
  | MISC (QUOTED_STRING | NUMBER | UNQUOTED)                               # seqMisc
  ;

addTable:
  'ADD' 'TABLE' QUOTED_STRING ('TYPE' UNQUOTED)? tableOption*;

tableOption:
    'MULTITENANT' (QUOTED_STRING | NUMBER | UNQUOTED)                      # tableMultitenant
  | 'AREA' QUOTED_STRING                     # tableArea
  | 'NO-DEFAULT-AREA'                        # tableNoDefaultArea
  | 'CAN-CREATE' QUOTED_STRING               # tableCanCreate
  | 'CAN-DELETE' QUOTED_STRING               # tableCanDelete
  | 'CAN-READ' QUOTED_STRING                 # tableCanRead
  | 'CAN-WRITE' QUOTED_STRING                # tableCanWrite
  | 'CAN-DUMP' QUOTED_STRING                 # tableCanDump
  | 'CAN-LOAD' QUOTED_STRING                 # tableCanLoad
  | 'LABEL' QUOTED_STRING                    # tableLabel
  | 'LABEL-SA' QUOTED_STRING                 # tableLabelSA
  | 'DESCRIPTION' QUOTED_STRING              # tableDescription
  | 'VALEXP' QUOTED_STRING                   # tableValExp
  | 'VALMSG' QUOTED_STRING                   # tableValMsg
  | 'VALMSG-SA' QUOTED_STRING                # tableValMsgSA
  | 'FROZEN'                                 # tableFrozen
  | 'HIDDEN'                                 # tableHidden
  | 'DUMP-NAME' QUOTED_STRING                # tableDumpName
  | 'FOREIGN-FLAGS' (QUOTED_STRING | NUMBER | UNQUOTED)                    # tableForeignFlags
  | 'FOREIGN-FORMAT' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableForeignFormat
  | 'FOREIGN-GLOBAL' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableForeignGlobal
  | 'FOREIGN-ID' (QUOTED_STRING | NUMBER | UNQUOTED)                       # tableForeignId
  | 'FOREIGN-LOCAL' (QUOTED_STRING | NUMBER | UNQUOTED)                    # tableForeignLocal
  | 'FOREIGN-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                     # tableForeignName
  | 'FOREIGN-NUMBER' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableForeignNumber
  | 'FOREIGN-OWNER' (QUOTED_STRING | NUMBER | UNQUOTED)                    # tableForeignOwner
  | 'FOREIGN-SIZE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # tableForeignSize
  | 'FOREIGN-TYPE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # tableForeignType
  | 'PROGRESS-RECID' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableForeignRecid
  | 'INDEX-FREE-FLD' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableIndexFreeFld
  | 'RECID-COL-NO' (QUOTED_STRING | NUMBER | UNQUOTED)                     # tableRecidColNo
  | 'QUALIFIER' (QUOTED_STRING | NUMBER | UNQUOTED)                        # tableQualifier
  | 'HIDDEN-FLDS' (QUOTED_STRING | NUMBER | UNQUOTED)                      # tableHiddenFlds
  | 'RECID-FIELD-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                 # tableRecidFieldName
  | 'FLD-NAMES-LIST' (QUOTED_STRING | NUMBER | UNQUOTED)                   # tableFldNamesList
  | 'DB-LINK-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                     # tableDbLinkName
  | MISC (QUOTED_STRING | NUMBER | UNQUOTED)                               # tableMisc
  | 'CATEGORY' (QUOTED_STRING | NUMBER | UNQUOTED)                         # tableCategory
  | 'IS-PARTITIONED'                         # tableIsPartitioned
  | 'BUFFER-POOL' (QUOTED_STRING | NUMBER | UNQUOTED)                      # tableBufferPool
  | 'ENCRYPTION' (QUOTED_STRING | NUMBER | UNQUOTED)                       # encryption
  | 'CIPHER-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                      # cipherName
  | 'TABLE-TRIGGER' QUOTED_STRING ('OVERRIDE' | 'NO-OVERRIDE') 'PROCEDURE' QUOTED_STRING 'CRC' QUOTED_STRING # tableTrigger
  ;

updateTable:
  'UPDATE' 'TABLE' QUOTED_STRING tableOption*;

dropTable:
  'DROP' 'TABLE' QUOTED_STRING;

addField:
  'ADD' 'FIELD' QUOTED_STRING 'OF' QUOTED_STRING 'AS' UNQUOTED fieldOption*;

updateField:
  'UPDATE' 'FIELD' QUOTED_STRING 'OF' QUOTED_STRING ('AS' UNQUOTED)? fieldOption*;

renameField:
  'RENAME' 'FIELD' QUOTED_STRING 'OF' QUOTED_STRING 'TO' QUOTED_STRING;

fieldOption:
    'DESCRIPTION' QUOTED_STRING              # fieldDescription
  | 'FORMAT' QUOTED_STRING                   # fieldFormat
  | 'FORMAT-SA' QUOTED_STRING                # fieldFormatSA
  | 'INITIAL' (QUOTED_STRING | UNQUOTED)     # fieldInitial
  | 'INITIAL-SA' QUOTED_STRING               # fieldInitialSA
  | 'LABEL' QUOTED_STRING                    # fieldLabel
  | 'LABEL-SA' QUOTED_STRING                 # fieldLabelSA
  | 'POSITION' NUMBER                        # fieldPosition
  | 'LOB-AREA' QUOTED_STRING                 # fieldLobArea
  | 'LOB-BYTES' NUMBER                       # fieldLobBytes
  | 'LOB-SIZE' (QUOTED_STRING | NUMBER | UNQUOTED)                         # fieldLobSize
  | 'MAX-WIDTH' NUMBER                       # fieldMaxWidth
  | 'SQL-WIDTH' NUMBER                       # fieldSqlWith
  | 'CLOB-CODEPAGE' QUOTED_STRING            # fieldClobCodepage
  | 'CLOB-COLLATION' QUOTED_STRING           # fieldClobCollation
  | 'CLOB-TYPE' NUMBER                       # fieldClobType
  | 'VIEW-AS' QUOTED_STRING                  # fieldViewAs
  | 'COLUMN-LABEL' QUOTED_STRING             # fieldColumnLabel
  | 'COLUMN-LABEL-SA' QUOTED_STRING          # fieldColumnLabelSA
  | 'CAN-READ' QUOTED_STRING                 # fieldCanRead
  | 'CAN-WRITE' QUOTED_STRING                # fieldCanWrite
  | 'VALEXP' QUOTED_STRING                   # fieldValExp
  | 'VALMSG' QUOTED_STRING                   # fieldValMsg
  | 'VALMSG-SA' QUOTED_STRING                # fieldValMsgSA
  | 'HELP' QUOTED_STRING                     # fieldHelp
  | 'HELP-SA' QUOTED_STRING                  # fieldHelpSA
  | 'EXTENT' NUMBER                          # fieldExtent
  | 'DECIMALS' (QUOTED_STRING | NUMBER | UNQUOTED)                         # fieldDecimals
  | 'LENGTH' NUMBER                          # fieldLength
  | 'ORDER' NUMBER                           # fieldOrder
  | 'MANDATORY'                              # fieldMandatory
  | 'NULL-ALLOWED'                           # fieldNullAllowed
  | 'CASE-SENSITIVE'                         # fieldCaseSensitive
  | 'FOREIGN-POS' (QUOTED_STRING | NUMBER | UNQUOTED)                      # fieldForeignPos
  | 'FOREIGN-SIZE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignSize
  | 'FOREIGN-BITS' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignBits
  | 'FOREIGN-CODE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignCode
  | 'FOREIGN-ID' (QUOTED_STRING | NUMBER | UNQUOTED)                       # fieldForeignId
  | 'FOREIGN-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignName
  | 'FOREIGN-RETRIEVE' (QUOTED_STRING | NUMBER | UNQUOTED)                 # fieldForeignRetrieve
  | 'FOREIGN-SCALE' (QUOTED_STRING | NUMBER | UNQUOTED)                    # fieldForeignScale
  | 'FOREIGN-SPACING' (QUOTED_STRING | NUMBER | UNQUOTED)                  # fieldForeignSpacing
  | 'FOREIGN-TYPE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignType
  | 'FOREIGN-XPOS' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldForeignXpos
  | 'FOREIGN-SEP' (QUOTED_STRING | NUMBER | UNQUOTED)                      # fieldForeignSep
  | 'FOREIGN-ALLOCATED' (QUOTED_STRING | NUMBER | UNQUOTED)                # fieldForeignAllocated
  | 'FOREIGN-MAXIMUM' (QUOTED_STRING | NUMBER | UNQUOTED)                  # fieldForeignMaximum
  | 'DSRVR-PRECISION' (QUOTED_STRING | NUMBER | UNQUOTED)                  # fieldDataserverPrecision
  | 'DSRVR-SCALE' (QUOTED_STRING | NUMBER | UNQUOTED)                      # fieldDataserverScale
  | 'DSRVR-LENGTH' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldDataserverLength
  | 'DSRVR-FLDMISC' (QUOTED_STRING | NUMBER | UNQUOTED)                    # fieldDataserverMisc
  | 'DSRVR-SHADOW' (QUOTED_STRING | NUMBER | UNQUOTED)                     # fieldDataserverShadow
  | 'SHADOW-COL' (QUOTED_STRING | NUMBER | UNQUOTED)                       # fieldShadowCol
  | 'QUOTED-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                      # fieldQuotedName
  | 'MISC-PROPERTIES' (QUOTED_STRING | NUMBER | UNQUOTED)                  # fieldMiscProperties
  | 'SHADOW-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                      # fieldShadowName
  | MISC (QUOTED_STRING | NUMBER | UNQUOTED)                               # fieldMisc
  | 'FIELD-TRIGGER' QUOTED_STRING ('OVERRIDE' | 'NO-OVERRIDE') 'PROCEDURE' QUOTED_STRING 'CRC' QUOTED_STRING # fieldTrigger
  ;

dropField:
  'DROP' 'FIELD' QUOTED_STRING 'OF' QUOTED_STRING;

addIndex:
  'ADD' 'INDEX' QUOTED_STRING 'ON' QUOTED_STRING indexOption*;

indexOption:
    'IS-LOCAL'                               # indexIsLocal
  | 'AREA' QUOTED_STRING                     # indexArea
  | 'UNIQUE'                                 # indexUnique
  | 'INACTIVE'                               # indexInactive
  | 'PRIMARY'                                # indexPrimary
  | 'WORD'                                   # indexWord
  | 'DESCRIPTION' QUOTED_STRING              # indexDescription
  | 'INDEX-NUM' NUMBER                       # indexNumber
  | 'FOREIGN-NAME' (QUOTED_STRING | NUMBER | UNQUOTED)                     # indexForeignName
  | 'FOREIGN-TYPE' (QUOTED_STRING | NUMBER | UNQUOTED)                     # indexForeignType
  | 'RECID-INDEX' (QUOTED_STRING | NUMBER | UNQUOTED)                      # indexRecid
  | 'INDEX-FIELD' QUOTED_STRING ('ASCENDING' | 'DESCENDING') ('ABBREVIATED')? ('UNSORTED')? # indexField
  ;

renameIndex:
  'RENAME' 'INDEX' QUOTED_STRING 'TO' QUOTED_STRING 'ON' QUOTED_STRING;

updateIndex:
  'UPDATE' ('PRIMARY' | 'INACTIVE')? 'INDEX' QUOTED_STRING 'ON' QUOTED_STRING indexOption*;

updateIndexBP:
  'UPDATE' 'INDEX' QUOTED_STRING 'OF' QUOTED_STRING 'BUFFER-POOL' (QUOTED_STRING | NUMBER | UNQUOTED);

dropIndex:
  'DROP' 'INDEX' QUOTED_STRING 'ON' QUOTED_STRING;

addConstraint:
  'ADD' 'CONSTRAINT' QUOTED_STRING 'ON' QUOTED_STRING constraintOption*;

constraintOption:
    'UNIQUE'                                 # constraintUnique
  | 'PRIMARY'                                # constraintPrimary
  | 'PRIMARY-CLUSTERED'                      # constraintPrimaryClustered
  | 'CHECK'                                  # constraintCheck
  | 'DEFAULT'                                # constraintDefault
  | 'CLUSTERED'                              # constraintClustered
  | 'ACTIVE'                                 # constraintActive
  | 'INACTIVE'                               # constraintInactive
  | 'CONSTRAINT-INDEX' QUOTED_STRING         # constraintIndex
  | 'CONSTRAINT-FIELD' QUOTED_STRING         # constraintField
  | 'CONSTRAINT-EXPR' QUOTED_STRING          # constraintExpr
  ;

// Trailer after the final period: PSC, the settings (bufpool=, cpstream= ...), a period and the byte count
footer:
  '.' 'PSC' UNQUOTED* '.' NUMBER;

ANNOTATION_NAME: '@' [a-z] [a-z0-9_.-]*;
MISC: 'MISC' [0-9]+;
QUOTED_STRING: '"' (~'"' | '""')* '"';
NUMBER: '-'? [0-9]+ ('.' [0-9]+)?;
UNQUOTED: ~[ \t\r\n"().,=@] ~[ \t\r\n"]*;
WS: [ \t\r\n\u000C]+ -> skip;
