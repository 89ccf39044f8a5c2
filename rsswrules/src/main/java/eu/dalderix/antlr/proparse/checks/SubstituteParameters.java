/*
 * Checks SUBSTITUTE calls whose first argument is a string constant against the markers &1 to &9
 * inside it. The escape && is masked first, and any unescaped &0 is reported. The single digit
 * after each & is scanned to get the highest marker. That value is compared with the number of
 * commas among the call's children, which is the count of the remaining arguments. With no marker,
 * the call is reported as unnecessary. With matching counts and reportMissingParameters set, gaps
 * in the numbering are reported through hasSubstitutionParameter.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.INFO, name = "Invalid number of parameters in SUBSTITUTE statement", tags = {"bug"})
@SqaleConstantRemediation("5min")
public class SubstituteParameters extends AbstractCommercialRule {
    // Enables the gap report, which runs only when the argument count is not reported as wrong.
    @RuleProperty(
        description = "Report missing substitution parameters",
        defaultValue = "false")
    public boolean reportMissingParameters = false;

    /*
     * Return if str has substitution parameter ("&" followed by i), not preceded by another "&"
     */
    private static boolean hasSubstitutionParameter(String str, int i) {
        // The search matches by prefix, so "&1" is also found at the start of "&10". The method
        // returns on the first occurrence that is not preceded by '&'.
        String substitutionParam = "&" + Integer.toString(i);
        while (true) {
            int idx = str.indexOf(substitutionParam, 0);
            if (idx == -1)
                return false;
            else if (idx == 0 || str.charAt(idx - 1) != '&')
                return true;

            // Drops everything up to and including the matched '&', so the next indexOf finds a
            // later occurrence. For example, with "&&1&1" the first hit at 1 is escaped, the
            // remainder becomes "1&1", and the hit there counts.
            str = str.substring(idx + 1);
        }
    }

    @Override
    public void execute(InputFile inputFile, Object parseUnitObj) {
        ParseUnit unit = (ParseUnit) parseUnitObj;
        for (JPNode nameNode : unit.getTopNode().query(ABLNodeType.SUBSTITUTE)) {
            // The format string is the first child of the first PARAMETER_ITEM; only a
            // CONSTANT_REF wrapping a QSTRING is analysed below.
            JPNode strNode = nameNode.getDirectChildren(ABLNodeType.PARAMETER_ITEM).get(0).getFirstChild();

            // Check only if first parameter is a constant string
            if (strNode.getNodeType() != ABLNodeType.CONSTANT_REF || strNode.getFirstChild().getNodeType() != ABLNodeType.QSTRING)
                continue;

            // Get string
            String str = strNode.getFirstChild().getText();

            // Replace && by unicode character
            String strToAnalyse = str.replace("&&", "££");

            // Report compilation warning if &0 exists in string
            if (hasSubstitutionParameter(strToAnalyse, 0))
                reportIssue(inputFile, strNode.getFirstChild(), "&0 is not valid in SUBSTITUTE string", true);

            // Get highest substitution parameter number in string
            int nbSubstitutionParams = -1;
            // Only the single character after each '&' is read as a digit, so "&12" counts as 1.
            // For example, "Hello &1 and &3" gives a highest marker of 3.
            int idx = strToAnalyse.indexOf('&', 0);
            while (idx >= 0) {
                int num = Character.digit(strToAnalyse.charAt(idx + 1), 10);
                if (idx < strToAnalyse.length() - 1 && num >= 0)
                    nbSubstitutionParams = (num > nbSubstitutionParams) ? num : nbSubstitutionParams;

                idx = strToAnalyse.indexOf('&', idx + 1);
            }

            // Count number of comma between parameters
            int nbParams = 0;
            // Commas separate the format string from each later argument. SUBSTITUTE("&1 &2", a,
            // b) has 2 commas, so 2 arguments are counted.
            for (int i = 0; i < nameNode.getDirectChildren().size(); i ++)
                if (nameNode.getDirectChildren().get(i).getNodeType() == ABLNodeType.COMMA)
                    nbParams++;

            // Check number of substitution parameters
            if (nbSubstitutionParams == -1) {
                // No digit followed any '&', so the string needs no substitution at all.
                reportIssue(inputFile, nameNode, "Remove unnecessary SUBSTITUTE function call", true);
            } else if (nbSubstitutionParams > 0 && nbSubstitutionParams != nbParams) {
                // The count check is skipped when the highest marker is 0, so a string containing
                // only &0 falls through to the gap check, whose loop then runs zero times.
                reportIssue(inputFile, strNode.getFirstChild(), String.format("%d parameter(s) expected by SUBSTITUTE function, but %d provided", nbSubstitutionParams, nbParams), true);
            } else if (reportMissingParameters) {
                // Report absent substitution parameters
                List<Integer> absentSubstitutionParam = new ArrayList<Integer>();
                // Lists each number from 1 up to the highest marker that never appears unescaped.
                // For example, "&1 &3" with three arguments reports &2.
                for (int i = 1; i <= nbSubstitutionParams; i++) {
                    if (!hasSubstitutionParameter(strToAnalyse, i))
                        absentSubstitutionParam.add(i);
                }

                if (!absentSubstitutionParam.isEmpty()) {
                    // Joins the gaps as "&2, &4" to form the message prefix.
                    String messageParam = absentSubstitutionParam.stream().map(integer -> "&" + Integer.toString(integer)).collect(Collectors.joining(", "));
                    reportIssue(inputFile, nameNode, messageParam + " absent in SUBSTITUTE string", true);
                }
            }
        }
    }
}
