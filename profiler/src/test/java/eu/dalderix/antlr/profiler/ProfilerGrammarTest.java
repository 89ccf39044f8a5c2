/*
 * Parses a sample profiler output with the generated parser and checks, through a visitor, the
 * description, module lines, call-tree edges and coverage sections it reaches, plus the summed
 * line times. A second test expects a short malformed text to abort the parse. The helper installs
 * the bail strategy, so any syntax error throws ParseCancellationException instead of being
 * recovered from.
 */
package eu.dalderix.antlr.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.junit.jupiter.api.Test;

class ProfilerGrammarTest {

  private static ProfilerGrammarParser parser(String text) {
    ProfilerGrammarParser parser = new ProfilerGrammarParser(new CommonTokenStream(new ProfilerGrammarLexer(CharStreams.fromString(text))));
    // Without bailing, the malformed-input test would get a recovered tree rather than an
    // exception.
    parser.setErrorHandler(new BailErrorStrategy());
    return parser;
  }

  @Test
  void visitorCollectsModulesCallsLinesAndCoverage() throws Exception {
    List<String> seen = new ArrayList<>();
    // A one-element array, so the anonymous visitor can accumulate into it.
    double[] time = {0};
    parser(new String(getClass().getResourceAsStream("/sample.prof").readAllBytes())).profiler().accept(new ProfilerGrammarBaseVisitor<Void>() {
      @Override
      public Void visitDescription(ProfilerGrammarParser.DescriptionContext ctx) {
        // Records the description label with the raw text of its JSON data.
        seen.add("description " + ctx.desc.getText() + " " + ctx.jsonData().getText());
        return null;
      }

      @Override
      public Void visitModuleDataLine(ProfilerGrammarParser.ModuleDataLineContext ctx) {
        // The expected list shows the first module with id 1 and an empty quoted name.
        seen.add("module " + ctx.id.getText() + " " + ctx.name.getText());
        return null;
      }

      @Override
      public Void visitCallTreeDataLine(ProfilerGrammarParser.CallTreeDataLineContext ctx) {
        // Each call-tree line is recorded as a caller > callee edge by module id.
        seen.add("call " + ctx.callerId.getText() + " > " + ctx.calleeId.getText());
        return null;
      }

      @Override
      public Void visitLineSummaryLine(ProfilerGrammarParser.LineSummaryLineContext ctx) {
        // There is no null check, because the bail strategy throws before any line with a syntax
        // error could be visited.
        time[0] += Double.parseDouble(ctx.actualTime.getText());
        return null;
      }

      @Override
      public Void visitCoverageSection(ProfilerGrammarParser.CoverageSectionContext ctx) {
        // Records each section's quoted name and its number of coverage lines, 2 for orders.p and
        // 1 for calc orders.p.
        seen.add("coverage " + ctx.name.getText() + " " + ctx.coverage_section_line().size());
        return null;
      }
    });
    // Names keep their quotes, and a name with a space stays a single token.
    assertEquals(List.of("description \"Nightly batch\" {\"StmtCnt\":12}", "module 1 \"\"", "module 2 \"orders.p\"",
        "module 3 \"calc orders.p\"", "call 1 > 2", "call 2 > 3", "coverage \"orders.p\" 2", "coverage \"calc orders.p\" 1"), seen);
    // The 1e-9 tolerance absorbs rounding from summing decimal values as doubles.
    assertEquals(0.00182, time[0], 1e-9);
  }

  @Test
  void malformedFileIsASyntaxError() {
    // This two-line text is not a complete profile, so profiler() throws while parsing.
    assertThrows(ParseCancellationException.class, () -> parser("3 12/17/2026 \"x\" 10:15:00 \"ops\"\n1 \"a.p\"\n").profiler());
  }
}
