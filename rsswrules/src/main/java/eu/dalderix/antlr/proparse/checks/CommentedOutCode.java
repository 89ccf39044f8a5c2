package eu.dalderix.antlr.proparse.checks;

import com.progress.xref.CrossReference;
import com.progress.xref.EmptyCrossReference;

import java.nio.charset.StandardCharsets;

import org.quavirex.core.schema.IDatabase;
import org.quavirex.core.schema.Schema;
import org.quavirex.refactor.RefactorSession;
import org.quavirex.refactor.settings.ProparseSettings;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;

/**
 * Reports comments whose content parses as an ABL code block with at least minTokens tokens.
 */
@Rule(
  priority = Priority.MAJOR,
  name = "Sections of code should not be \"commented out\"",
  tags = {"rssw"})
@ExcludeFromProfile
public class CommentedOutCode extends AbstractCommercialRule {
  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    // A new walker is created per file, so tracking of consecutive // lines starts over for each
    // file.
    CommentedOutCode$ParseHiddenTokensWalker walker = new CommentedOutCode$ParseHiddenTokensWalker(this, file);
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

  // Shared parsing session with empty settings and an empty schema. Its UTF-16 charset must match
  // the encoding the walker uses for comment text.
  final RefactorSession session = new RefactorSession(new ProparseSettings(""), new Schema(new IDatabase[0]), StandardCharsets.UTF_16);
  // Comment snippets are parsed against an empty cross-reference.
  final CrossReference crossReference = new EmptyCrossReference();
}
