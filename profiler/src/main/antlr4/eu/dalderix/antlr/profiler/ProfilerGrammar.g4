// Output file of the OpenEdge profiler: sections that each end with a line holding a single period.
grammar ProfilerGrammar;

profiler:
  description moduleData callTreeData lineSummary tracingData coverageData coverageData2 statisticsData userData EOF;

description:
  version=NUMBER date=DATE desc=STRING time=TIME author=STRING jsonData? NL DOT NL;

jsonData:
  JSON;

moduleData:
  moduleDataLine* DOT NL;

moduleDataLine:
  id=NUMBER name=STRING debugListingFile=STRING crc=NUMBER (NUMBER | STRING)* NL;

callTreeData:
  callTreeDataLine* DOT NL;

callTreeDataLine:
  callerId=NUMBER callerLineNum=NUMBER calleeId=NUMBER callCount=NUMBER NL;

lineSummary:
  lineSummaryLine* DOT NL;

lineSummaryLine:
  moduleId=NUMBER lineNumber=NUMBER execCount=NUMBER actualTime=NUMBER cumulativeTime=NUMBER NL;

tracingData:
  tracingDataLine* DOT NL;

tracingDataLine:
  moduleId=NUMBER lineNumber=NUMBER execTime=NUMBER timestamp=NUMBER NL;

coverageData:
  coverageSection* DOT NL;

coverageSection:
  moduleId=NUMBER name=STRING lineCount=NUMBER NL coverage_section_line* DOT NL;

coverage_section_line:
  lineNumber=NUMBER NL;

coverageData2:
  coverageSection2Line* DOT NL;

coverageSection2Line:
  (NUMBER | STRING)+ NL;

statisticsData:
  stats1Data stats2Data stats3Data stats4Data;

stats1Data:
  stats1Line* DOT NL;

stats2Data:
  stats2Line* DOT NL;

stats3Data:
  stats3Line* DOT NL;

stats4Data:
  stats4Line* DOT NL;

stats1Line:
  (NUMBER | STRING)+ NL;

stats2Line:
  (NUMBER | STRING)+ NL;

stats3Line:
  (NUMBER | STRING)+ NL;

stats4Line:
  (NUMBER | STRING)+ NL;

userData:
  userDataLine* DOT (NL | EOF);

userDataLine:
  time=NUMBER data=STRING NL;

DATE: [0-9] [0-9] '/' [0-9] [0-9] '/' [0-9] [0-9] [0-9] [0-9];
TIME: [0-9] [0-9] ':' [0-9] [0-9] ':' [0-9] [0-9];
NUMBER: '-'? [0-9]+ ('.' [0-9]+)? ([eE] [-+]? [0-9]+)?;
STRING: '"' (~'"' | '""')* '"';
JSON: '{' ~[\r\n]* '}';
DOT: '.';
NL: '\r'? '\n' ([ \t]* '\r'? '\n')*;
WS: [ \t]+ -> skip;
