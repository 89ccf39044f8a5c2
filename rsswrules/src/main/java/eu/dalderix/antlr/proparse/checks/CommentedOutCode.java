/*
 * Detects comments in the main source file that hold ABL code and reports them for removal.
 * execute walks the parse tree with a callback that examines each node's hidden comment tokens,
 * leaving out the comments attached to method, constructor, destructor and DEFINE EVENT nodes and
 * anything from include files. Each candidate line goes through a throwaway lexer and parser
 * sharing one RefactorSession with an empty schema; a line counts as code when it parses without
 * error, does not start with IMPORT or FORMAT, and yields at least minTokens nodes.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.io.ByteSource;
import com.progress.xref.CrossReference;
import com.progress.xref.EmptyCrossReference;

import java.nio.charset.StandardCharsets;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ICallback;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.core.schema.IDatabase;
import org.quavirex.core.schema.Schema;
import org.quavirex.proparse.ABLLexer;
import org.quavirex.proparse.JPNodeVisitor;
import org.quavirex.proparse.antlr4.Proparse;
import org.quavirex.refactor.RefactorSession;
import org.quavirex.refactor.settings.ProparseSettings;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;

@Rule(
  priority = Priority.MAJOR,
  name = "Sections of code should not be \"commented out\"",
  tags = {"rssw"})
@ExcludeFromProfile
public class CommentedOutCode extends AbstractCommercialRule {
  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    ParseHiddenTokensWalker walker = new ParseHiddenTokensWalker(this, file);
    pu.getTopNode().walk(walker);
  }

  /**
   * Minimal number of tokens in statement.
   */
  @RuleProperty(
    description = "Minimum number of tokens in statement",
    defaultValue = "6")
  public int minTokens = 6;

  /**
   * Ignore single line comments (//).
   */
  @RuleProperty(
    description = "Ignore single line comments",
    defaultValue = "false")
  public boolean ignoreSingleLineComments = false;

  /**
   * Ignore Javadoc comments (/**).
   */
  @RuleProperty(
    description = "Ignore Javadoc (/**) comments",
    defaultValue = "false")
  public boolean ignoreJavadocComments = false;

  // Shared by every parsesAsCode call; the schema holds no database, and UTF_16 matches the
  // encoding used to turn each comment line into bytes.
  final RefactorSession session = new RefactorSession(new ProparseSettings(""), new Schema(new IDatabase[0]), StandardCharsets.UTF_16);
  final CrossReference crossReference = new EmptyCrossReference();

  private static class ParseHiddenTokensWalker implements ICallback {

    private final InputFile file;

    /**
     * Line of the last // comment that parsed as code, -1 before any; lets a run of adjacent code
     * lines produce a single issue.
     */
    private int lastCommentLine;

    private CommentedOutCode rule;

    public ParseHiddenTokensWalker(CommentedOutCode rule, InputFile file) {
      this.rule = rule;
      lastCommentLine = -1;
      this.file = file;
    }

    @Override
    public boolean visitNode(JPNode node) {
      // Skip methods, constructors and destructors
      boolean isMethod = ((node.getNodeType() == ABLNodeType.METHOD) || (node.getNodeType() == ABLNodeType.CONSTRUCTOR)
        || (node.getNodeType() == ABLNodeType.DESTRUCTOR));

      // Also filter out the DEFINE EVENT statement
      boolean isEvent = ((node.getNodeType() == ABLNodeType.DEFINE) && (node.isIStatement()) && (node.asIStatement().getNodeType2() == ABLNodeType.EVENT));

      // Avoid following references to include files
      if (isMethod || isEvent || (node.getFileIndex() > 0)) {
        return true;
      }

      for (ProToken hidden : node.getHiddenTokens()) {
        if (hidden.getNodeType() != ABLNodeType.COMMENT) {
          continue;
        }

        // Skip comments coming from include files
        if (hidden.getFileIndex() > 0) {
          continue;
        }

        // Skip comments on the first line
        if (hidden.getLine() == 1) {
          continue;
        }

        // Once a comment is reported or deliberately ignored, processed ends the scan of this
        // node's remaining comments; a // code line that only continues a run leaves it false.
        boolean processed = false;
        String trimmedComment = hidden.getText().trim();
        if (trimmedComment.startsWith("//")) {
          if (rule.ignoreSingleLineComments) {
            processed = true;
          } else {
            if (parsesAsCode(trimmedComment.substring(2).trim())) {
              if (hidden.getLine() > (lastCommentLine + 1)) {
                rule.reportIssue(file, hidden.getLine(), "This block of commented-out lines of code should be removed.");
                processed = true;
              }
              lastCommentLine = hidden.getLine();
            }
          }
        } else if (trimmedComment.startsWith("/**")) {
          if (rule.ignoreJavadocComments) {
            processed = true;
          } else {
            processed = checkBlockComment(hidden, trimmedComment);
          }
        } else {
          processed = checkBlockComment(hidden, trimmedComment);
        }
        if (processed) {
          break;
        }
      }

      return true;
    }

    @Override
    public Object getResult() {
      return null;
    }

    private boolean checkBlockComment(ProToken hidden, String text) {
      if (text.length() < 5) {
        return false;
      }

      // Extract the comment without the /* & */
      String txt = text.substring(2, text.length() - 2);
      String lines[] = txt.trim().split("\r\n?|\n");
      for (int i = 0; i < lines.length; i++) {
        // At least 1 column for the code and 2 for *
        if (lines[i].length() <= 3) {
          continue;
        }
        String l;
        // Leading asterisks of decorated block comments are dropped, so " * DISPLAY x." is parsed
        // as "DISPLAY x.".
        if (lines[i].trim().startsWith("*")) {
          l = lines[i].trim().substring(1).trim();
        } else {
          l = lines[i].trim();
        }
        boolean res = parsesAsCode(l);
        if (res) {
          // One issue per block comment, at its first line, as soon as any one line parses as
          // code.
          rule.reportIssue(file, hidden.getLine(), "This block of commented-out lines of code should be removed.");
          return true;
        }
      }
      return false;
    }

    private boolean parsesAsCode(String text) {
      try {
        ABLLexer lexer = new ABLLexer(rule.session, StandardCharsets.UTF_16, ByteSource.wrap(text.getBytes(StandardCharsets.UTF_16)),
          "unnamed", true);
        Proparse parser = new Proparse(new CommonTokenStream(lexer));
        parser.initialize(rule.session, rule.crossReference);

        parser.removeErrorListeners();
        // SLL prediction with BailErrorStrategy makes the first syntax error throw
        // ParseCancellationException, a RuntimeException caught below, so prose fails at once
        // instead of being recovered into a partial tree.
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        parser.setErrorHandler(new BailErrorStrategy());

        Proparse.CodeBlockContext ref = parser.codeBlock();

        JPNode root = new JPNodeVisitor(parser.getParserSupport(), (BufferedTokenStream) parser.getInputStream()).visit(ref).build(parser
          .getParserSupport());
        if (root.getFirstChild() == null) {
          // Nothing here
          return false;
        }

        // A comment starting with IMPORT or FORMAT is rejected even if it parses.
        if ((root.getFirstChild().getNodeType() == ABLNodeType.IMPORT) || (root.getFirstChild().getNodeType() == ABLNodeType.FORMAT)) {
          return false;
        }

        // With the default minTokens of 6, a parsed statement whose naturalSize is 5 is treated as
        // prose and ignored.
        if (root.naturalSize() >= rule.minTokens) {
          return true;
        }

        return false;
      } catch (RuntimeException ex) {
        return false;
      }
    }
  }
}
