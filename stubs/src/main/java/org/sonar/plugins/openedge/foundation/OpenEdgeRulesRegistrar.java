// Stand-in for the OpenEdge plug-in's side of the rule registration and of the analysis: it makes
// each registered rule with its parameters, parses each ABL file and each .df file of the project
// and runs the rules on them.
package org.sonar.plugins.openedge.foundation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.quavirex.core.schema.IDatabase;
import org.quavirex.core.schema.Schema;
import org.quavirex.refactor.RefactorSession;
import org.quavirex.refactor.settings.ProparseSettings;
import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.api.CheckRegistration;
import org.sonar.plugins.openedge.api.LicenseRegistration.License;
import org.sonar.plugins.openedge.api.checks.OpenEdgeCheck;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.checks.OpenEdgeProparseCheck;

import eu.dalderix.antlr.database.DumpFileGrammarLexer;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

public class OpenEdgeRulesRegistrar implements CheckRegistration.Registrar {
  public static final String REPOSITORY = "rsswrules";
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenEdgeRulesRegistrar.class);

  private final SensorContext context;
  private final License license;
  private final List<OpenEdgeProparseCheck> parserChecks = new ArrayList<>();
  private final List<OpenEdgeDumpFileCheck> dumpFileChecks = new ArrayList<>();

  /**
   * @param license License of the rules, null without one
   */
  public OpenEdgeRulesRegistrar(SensorContext context, License license) {
    this.context = context;
    this.license = license;
  }

  @Override
  public void registerParserCheck(Class<? extends OpenEdgeProparseCheck> check) {
    parserChecks.add(create(check));
  }

  @Override
  public void registerDumpFileCheck(Class<? extends OpenEdgeDumpFileCheck> check) {
    dumpFileChecks.add(create(check));
  }

  /**
   * A rule with the parameters of the quality profile, settings named RuleClass.field; a parameter
   * that the settings leave out has its default value.
   */
  private <T extends OpenEdgeCheck> T create(Class<T> clz) {
    try {
      T check = clz.getDeclaredConstructor().newInstance();
      for (Field field : clz.getFields()) {
        RuleProperty property = field.getAnnotation(RuleProperty.class);
        String value = property == null ? null
            : context.config().get(clz.getSimpleName() + "." + field.getName()).orElse(property.defaultValue());
        if (value != null && !value.isEmpty()) {
          if (field.getType() == int.class) {
            field.setInt(check, Integer.parseInt(value));
          } else if (field.getType() == boolean.class) {
            field.setBoolean(check, Boolean.parseBoolean(value));
          } else {
            field.set(check, value);
          }
        }
      }
      check.setContext(RuleKey.of(REPOSITORY, clz.getSimpleName()), context, license);
      check.initialize();
      return check;
    } catch (ReflectiveOperationException caught) {
      throw new IllegalStateException("Unable to create rule " + clz.getName(), caught);
    }
  }

  public List<OpenEdgeProparseCheck> getParserChecks() {
    return parserChecks;
  }

  public List<OpenEdgeDumpFileCheck> getDumpFileChecks() {
    return dumpFileChecks;
  }

  /**
   * Runs the parser rules on each ABL file except include files, and the dump-file rules on each
   * .df file.
   */
  public void analyze() {
    FileSystem fs = context.fileSystem();
    List<IDatabase> databases = new ArrayList<>();
    for (InputFile df : fs.inputFiles(fs.predicates().hasLanguage("oedb"))) {
      DumpFileGrammarParser.DumpContext tree = parseDumpFile(df);
      for (OpenEdgeDumpFileCheck check : dumpFileChecks) {
        try {
          check.execute(df, tree);
        } catch (RuntimeException caught) {
          LOGGER.error("Rule {} failed on {}", check.getRuleKey(), df, caught);
        }
      }
      try {
        databases.add(Schema.readDumpFile(Paths.get(df.uri()), df.charset()));
      } catch (IOException caught) {
        throw new UncheckedIOException(caught);
      }
    }
    // The PROPATH: folders relative to the project, the project folder when it is not set
    List<String> propath = new ArrayList<>();
    for (String entry : context.config().getStringArray("sonar.oe.propath")) {
      propath.add(fs.baseDir().toPath().resolve(entry.trim()).toAbsolutePath().toString());
    }
    RefactorSession session = new RefactorSession(new ProparseSettings(propath.isEmpty() ? fs.baseDir().getAbsolutePath()
        : String.join(",", propath)), new Schema(databases.toArray(new IDatabase[0])), fs.encoding());
    // The type information of the project's classes, as the compiled classes give it: twice, so that
    // a parent class is known whatever the order of the files
    for (int pass = 0; pass < 2; pass++) {
      for (InputFile file : fs.inputFiles(fs.predicates().hasExtension("cls"))) {
        try {
          Path path = Paths.get(file.uri());
          new ParseUnit(file.contents(), path, relativePath(path), session).parse();
        } catch (IOException | RuntimeException caught) {
          // Reported by the analysis of the file
        }
      }
    }
    for (InputFile file : fs.inputFiles(fs.predicates().hasLanguage("oe"))) {
      if (!file.filename().toLowerCase().endsWith(".i")) {
        analyze(file, session);
      }
    }
  }

  private void analyze(InputFile file, RefactorSession session) {
    ParseUnit unit;
    try {
      Path path = Paths.get(file.uri());
      unit = new ParseUnit(file.contents(), path, relativePath(path), session);
      unit.parse();
    } catch (IOException | RuntimeException caught) {
      LOGGER.error("Unable to parse {}: {}", file, caught.getMessage());
      return;
    }
    for (OpenEdgeProparseCheck check : parserChecks) {
      try {
        check.analyze(file, unit);
      } catch (RuntimeException caught) {
        LOGGER.error("Rule {} failed on {}", check.getRuleKey(), file, caught);
      }
    }
  }

  private String relativePath(Path path) {
    return context.fileSystem().baseDir().toPath().toAbsolutePath().relativize(path).toString().replace('\\', '/');
  }

  private static DumpFileGrammarParser.DumpContext parseDumpFile(InputFile df) {
    try {
      return new DumpFileGrammarParser(new CommonTokenStream(new DumpFileGrammarLexer(CharStreams.fromString(df.contents())))).dump();
    } catch (IOException caught) {
      throw new UncheckedIOException(caught);
    }
  }
}
