package org.sonar.plugins.openedge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.plugins.openedge.foundation.OpenEdgeRulesRegistrar;

/**
 * Runs an analysis the way the host does: a project folder with its files, the rules that
 * RiversideChecksRegistration registers, and the issues they report.
 */
public final class Analysis {
  private Analysis() {
  }

  /**
   * A project with these files (name, content, name, content ...): .df files are schema dumps,
   * .xref files compiler output, all others ABL source.
   */
  public static SensorContextTester project(Map<String, String> settings, String... files) throws IOException {
    Path dir = Files.createTempDirectory("project");
    SensorContextTester context = SensorContextTester.create(dir);
    settings.forEach(context.settings()::setProperty);
    for (int zz = 0; zz < files.length; zz += 2) {
      Path file = dir.resolve(files[zz]);
      Files.createDirectories(file.getParent());
      Files.writeString(file, files[zz + 1]);
      if (!files[zz].endsWith(".xref")) {
        context.fileSystem().add(TestInputFileBuilder.create("", dir.toFile(), file.toFile())
            .setLanguage(files[zz].endsWith(".df") ? "oedb" : "oe").setCharset(StandardCharsets.UTF_8)
            .setContents(files[zz + 1]).build());
      }
    }
    return context;
  }

  /**
   * Issues of one rule, as "file:line:message".
   */
  public static List<String> issues(Class<?> rule, Map<String, String> settings, String... files) throws IOException {
    return analyze(settings, files).allIssues().stream().filter(i -> i.ruleKey().rule().equals(rule.getSimpleName())).map(Analysis::format)
        .sorted(Comparator.comparing((String s) -> s.substring(0, s.indexOf(':')))
            .thenComparingInt(s -> Integer.parseInt(s.split(":")[1])))
        .collect(Collectors.toList());
  }

  /**
   * The analysis of a project by the rules that RiversideChecksRegistration registers.
   */
  public static SensorContextTester analyze(Map<String, String> settings, String... files) throws IOException {
    SensorContextTester context = project(settings, files);
    OpenEdgeRulesRegistrar registrar = new OpenEdgeRulesRegistrar(context, null);
    new RiversideChecksRegistration().register(registrar);
    registrar.analyze();
    return context;
  }

  public static List<String> issues(Class<?> rule, String... files) throws IOException {
    return issues(rule, Map.of(), files);
  }

  /**
   * Asserts the issues of one rule on a project (file names and contents).
   */
  public static void check(Class<?> rule, List<String> expected, String... files) throws IOException {
    assertEquals(expected, issues(rule, files));
  }

  /**
   * A compiler's XREF file of the main file with these references (type, object, line, context, detail ...).
   */
  public static String xref(Object... refs) {
    StringBuilder sb = new StringBuilder("<Cross-reference><Source File-num=\"1\">");
    for (int zz = 0; zz < refs.length; zz += 5) {
      sb.append("<Reference Reference-type=\"").append(refs[zz]).append("\" Object-identifier=\"").append(refs[zz + 1])
          .append("\"><Line-num>").append(refs[zz + 2]).append("</Line-num><Object-context>").append(refs[zz + 3])
          .append("</Object-context><Detail>").append(refs[zz + 4]).append("</Detail></Reference>");
    }
    return sb.append("</Source></Cross-reference>").toString();
  }

  private static String format(Issue issue) {
    String file = issue.primaryLocation().inputComponent().toString();
    int line = issue.primaryLocation().textRange() == null ? 0 : issue.primaryLocation().textRange().start().line();
    return file.substring(file.lastIndexOf('/') + 1) + ":" + line + ":" + issue.primaryLocation().message();
  }
}
