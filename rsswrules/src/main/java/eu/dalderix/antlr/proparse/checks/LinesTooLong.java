/*
 * Reports source lines longer than maximumLineLength. Lines inside code blocks carrying a no-issue
 * annotation, and lines outside the editable section, are exempt. execute first gathers the line
 * ranges of the annotated blocks. It then reads the file contents line by line and checks each
 * long line against those ranges.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.ExcludeFromSonarLint;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@ExcludeFromSonarLint
@ExcludeFromProfile
@Rule(priority = Priority.INFO, name = "Lines should not be too long", tags = {"rssw", "convention"})
@SqaleConstantRemediation("15min")
public class LinesTooLong extends AbstractCommercialRule {

	// Inclusive range of line numbers, start to end, inside which long lines are not reported.
	static class CodeSection {
		final int start;
		final int end;
		
		public CodeSection(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
	
	@RuleProperty(
	    description = "The maximum authorized line length",
	    defaultValue = "120")
	public int maximumLineLength = 120;
	
	// When true, a long line is not reported if everything past the limit is whitespace.
	@RuleProperty(
	    description = "Don't report issue when only spaces in excess",
	    defaultValue = "false")
	public boolean noIssueWithSpaces = false;
	
	@Override
	public void execute(InputFile inputfile, Object source) {
		final ParseUnit parseUnit = (ParseUnit) source;
		final List<CodeSection> codeSections = new ArrayList<>();
		
		// A block is recorded only if its first natural child and last descendant both lie in file
		// index 0, so blocks from other file indexes exempt no lines here; a block matching two
		// annotations is added twice, giving the same range twice.
		for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.CODE_BLOCK)) {
			for (String key : getNoIssueAnnotations()) {
				if (node.hasAnnotation(key)) {
					final JPNode first = node.firstNaturalChild();
					final JPNode last = node.getLastDescendant();
					
					if ((first != null && last != null) && first.getFileIndex() == 0 && last.getFileIndex() == 0)
					    codeSections.add(new CodeSection(first.getLine(), last.getLine()));
				}
			}
		}
		
		try {
			CharSource.wrap(inputfile.contents()).readLines(new LineProcessor<Object> () {
				// Starts at 1 and is compared directly with the node line numbers stored in each
				// CodeSection.
				private int lineNumber = 1;
				
				@Override
				public boolean processLine(String line) {
					boolean foundCodeSection = false;
					Iterator<CodeSection> it = codeSections.iterator();
					while(!foundCodeSection && it.hasNext()) {
						CodeSection section = it.next();
						// Stops at the first section starting after the current line; this
						// shortcut assumes the sections are in ascending start order.
						if (section.start > lineNumber)
							break;
						
						if (section.start <= lineNumber && section.end >= lineNumber)
							foundCodeSection = true;
					}
					
					// With noIssueWithSpaces set, the tail from index maximumLineLength is
					// checked. For example, with the default 120 and a 125-character line,
					// substring(120) covers columns 121 to 125, and the issue is skipped only if
					// that tail is all whitespace.
					if (line.length() > maximumLineLength && (!noIssueWithSpaces || !line.substring(maximumLineLength).trim().isEmpty())) {
						// Editability is asked for file index 0, the same index used to filter the
						// exempt sections.
						if (parseUnit.isInEditableSection(0, lineNumber) && !foundCodeSection)
							reportIssue(inputfile, lineNumber, MessageFormat.format("Line is {0} characters long, exceeding maximum value of {1}", line.length(), maximumLineLength));
					}
					lineNumber += 1;

					// Returning true keeps reading to the end; the null from getResult is not used
					// by execute.
					return true;
				}

				@Override
				public Object getResult() {
					return null;
				}
			});
		} catch (IOException uncaught) {
		}
	}

}
