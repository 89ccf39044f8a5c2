package eu.dalderix.antlr.proparse.checks;

import org.apache.commons.lang.StringUtils;
import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ICallback;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;

@Rule(priority = Priority.INFO, name = "Track uses of 'TODO' tags", tags = "rssw")
public class ToDoTracker extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit unit = (ParseUnit) tree;
        for (JPNode node : unit.getTopNode().queryStateHead(ABLNodeType.ANNOTATION)) {
            if ("@TODO".equalsIgnoreCase(node.getText().trim())) {
                reportIssue(file, node, "Complete the task associated to this TODO comment");
            }
        }

        // Parse hidden tokens looking for TODO comments
        ParseHiddenTokensWalker walker = new ParseHiddenTokensWalker(file);
        unit.getTopNode().walk(walker);
    }


    /**
     * Inner non-static class, so visitNode can call the enclosing rule's reportIssue; getResult
     * returns null and visitNode returns true on every path.
     */
    private class ParseHiddenTokensWalker implements ICallback {

        private final InputFile file;


        public ParseHiddenTokensWalker(InputFile file) {
            this.file = file;
        }


        @Override
        public Object getResult() {
            return null;
        }


        @Override
        public boolean visitNode(JPNode node) {
            // Don't go beyond include or class files
            if (node.getFileIndex() > 0) {
                return true;
            }

            // Hidden tokens are followed backwards through getHiddenBefore until null, so each
            // comment in the run before the node is examined, nearest first.
            ProToken tok = node.getHiddenBefore();
            while (tok != null) {
                if (tok.getNodeType() == ABLNodeType.COMMENT) {
                    String text = tok.getText();
                    if (StringUtils.containsIgnoreCase(text, "TODO")) {
                        // Multi-line comment or not?
                        String tab[] = text.split("\r\n?|\n");
                        // Scan all lines looking for TODO and report it
                        for (int i = 0; i < tab.length; i++) {
                            if (StringUtils.containsIgnoreCase(tab[i], "TODO")) {
                                // Verify if this TODO occurence must be reported
                                String line = tab[i];
                                String txt = "TODO";
                                // Position before TODO string, false if TODO is first string
                                boolean before = StringUtils.indexOfIgnoreCase(line, txt) > 0
                                        && Character.isLetter(
                                                line.charAt(StringUtils.indexOfIgnoreCase(line, txt) - 1));
                                // Position after TODO string, false if TODO is at the end of the line
                                boolean after = StringUtils.indexOfIgnoreCase(line, txt)
                                        + txt.length() < line.length()
                                        && Character.isLetter(line.charAt(
                                                StringUtils.indexOfIgnoreCase(line, txt) + txt.length()));
                                if (before || after) {
                                    // Nothing to do, ignore this line
                                } else {
                                    reportIssue(file, tok.getLine() + i,
                                            "Complete the task associated to this TODO comment");
                                }
                            }
                        }
                    }
                }
                tok = tok.getHiddenBefore();
            }

            return true;
        }

    }

}
