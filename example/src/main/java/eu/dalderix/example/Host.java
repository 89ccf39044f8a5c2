/*
 * Runs three command-line modes around the rules plug-in. analyze loads a folder's ABL and .df
 * files into SonarQube's test sensor context, runs the scanner-side sensors and registered checks,
 * then prints the issues sorted by file and line and the collected warnings. server builds the
 * server-side extensions, starts them, calls four web service actions on each controller and runs
 * the post-analysis tasks, while a loopback HTTP listener set as proxy prints each outgoing
 * request. profile parses a profiler output file and prints its module names and the summed line
 * time. analyze and server both obtain their extensions from extensions(), which builds each
 * extension class by constructor injection from the components passed in.
 */
package eu.dalderix.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarProduct;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.Phase;
import org.sonar.api.ce.ComputeEngineSide;
import org.sonar.api.scanner.ScannerSide;
import org.sonar.api.server.ServerSide;
import org.sonar.api.utils.AnnotationUtils;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.internal.DefaultSensorDescriptor;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.ce.posttask.CeTask;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.PostProjectAnalysisTaskTester;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.notifications.AnalysisWarnings;
import org.sonar.api.platform.Server;
import org.sonar.api.platform.ServerStartHandler;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.Version;
import org.sonar.plugins.openedge.RiversideRulesPlugin;
import org.sonar.plugins.openedge.api.CheckRegistration;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;
import org.sonar.plugins.openedge.foundation.OpenEdgeRulesRegistrar;
import org.sonar.server.ws.LocalServer;

import eu.dalderix.antlr.profiler.ProfilerGrammarBaseVisitor;
import eu.dalderix.antlr.profiler.ProfilerGrammarLexer;
import eu.dalderix.antlr.profiler.ProfilerGrammarParser;

/**
 * The host's part: what SonarQube and the OpenEdge plug-in do with the rules plug-in.
 * <ul>
 * <li>analyze FOLDER: analysis of a project folder, then its issues and analysis warnings</li>
 * <li>server: server start, the web service actions and the post-analysis record</li>
 * <li>profile FILE: modules and line times of a profiler output file</li>
 * </ul>
 */
public final class Host {
  /**
   * The suffix is matched case-sensitively after the last dot, so a file named A.P is not
   * analysed; .df files are checked separately because they get another language.
   */
  private static final List<String> ABL = Arrays.asList(".p", ".w", ".cls", ".i");

  private Host() {
  }

  public static void main(String[] args) throws Exception {
    // Each mode needs its exact argument count; anything else falls through to the usage message.
    if (args.length == 2 && "analyze".equals(args[0])) {
      analyze(Paths.get(args[1]).toAbsolutePath().normalize());
    } else if (args.length == 1 && "server".equals(args[0])) {
      server();
    } else if (args.length == 2 && "profile".equals(args[0])) {
      profile(Paths.get(args[1]));
    } else {
      System.err.println("Usage: analyze FOLDER | server | profile FILE");
    }
  }

  /**
   * Defines the plug-in against a 9.9 Community runtime for the given side and keeps only the
   * extensions annotated for it: ScannerSide for the scanner, ServerSide or ComputeEngineSide
   * otherwise. Each kept extension must be a Class object whose constructor parameters can all be
   * met by the given components.
   */
  private static List<Object> extensions(SonarQubeSide side, Object... components) throws ReflectiveOperationException {
    Plugin.Context pluginContext = new PluginContextImpl.Builder()
        .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), side, SonarEdition.COMMUNITY)).build();
    new RiversideRulesPlugin().define(pluginContext);
    List<Object> list = new ArrayList<>();
    List<Class<? extends Annotation>> sides = side == SonarQubeSide.SCANNER ? List.of(ScannerSide.class)
        : List.of(ServerSide.class, ComputeEngineSide.class);
    for (Object ext : pluginContext.getExtensions()) {
      if (sides.stream().noneMatch(s -> AnnotationUtils.getAnnotation(ext, s) != null)) {
        continue;
      }
      // Constructor injection: each parameter gets the component of its type
      Constructor<?> constructor = ((Class<?>) ext).getConstructors()[0];
      // Each parameter gets the first component that is an instance of its type, e.g. a
      // constructor taking Server and AnalysisWarnings gets the server and the warnings lambda;
      // with no match, orElseThrow aborts the whole run.
      Object[] params = Arrays.stream(constructor.getParameterTypes())
          .map(type -> Arrays.stream(components).filter(type::isInstance).findFirst().orElseThrow()).toArray();
      list.add(constructor.newInstance(params));
    }
    return list;
  }

  private static void analyze(Path dir) throws Exception {
    // The tester is rooted at the folder, and input files are later registered relative to it.
    SensorContextTester context = SensorContextTester.create(dir);
    Properties props = new Properties();
    Path propsFile = dir.resolve("sonar-project.properties");
    if (Files.exists(propsFile)) {
      // In ISO-8859-1 with Unicode escapes, as Java reads a properties file
      try (InputStream in = Files.newInputStream(propsFile)) {
        props.load(in);
      }
    }
    // Properties are copied into the settings before the encoding is read, so a
    // sonar.sourceEncoding set in the file takes effect.
    props.forEach((key, value) -> context.settings().setProperty((String) key, (String) value));
    // The project's encoding, as SonarQube reads it; a byte that is not valid in it is replaced, a byte-order mark dropped
    Charset charset = Charset.forName(context.config().get("sonar.sourceEncoding").orElse("UTF-8"));
    context.fileSystem().setEncoding(charset);
    try (Stream<Path> files = Files.walk(dir)) {
      // Collecting the sorted paths first fixes the order in which files are added and lets the
      // walk stream close in the try block.
      for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        String name = file.getFileName().toString();
        // A name without a dot gets an empty suffix; for a.b.p the suffix is .p.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        if (ABL.contains(ext) || ".df".equals(ext)) {
          // The .df files get language key oedb and all ABL files key oe; the module key is empty
          // and the relative path is computed against the folder.
          context.fileSystem().add(TestInputFileBuilder.create("", dir.toFile(), file.toFile())
              .setLanguage(".df".equals(ext) ? "oedb" : "oe").setCharset(charset)
              .setContents(new String(Files.readAllBytes(file), charset).replaceFirst("^\uFEFF", "")).build());
        }
      }
    }
    OpenEdgeComponents components = new OpenEdgeComponents(context.config());
    // The server ID comes from sonar.core.id when the project sets it.
    Server server = LocalServer.platform(context.config().get("sonar.core.id").orElse("example-server"), "9.9");
    Set<String> warnings = new LinkedHashSet<>();
    // Each warning the extensions raise goes into a LinkedHashSet, which keeps first-seen order
    // and drops repeats.
    AnalysisWarnings analysisWarnings = warnings::add;
    // Scanner-side constructors can only ask for these three components.
    List<Object> extensions = extensions(SonarQubeSide.SCANNER, components, server, analysisWarnings);

    // PRE sensors run before the rule analysis, and DEFAULT and POST sensors after it; runSensors
    // filters by phase, so this order is the only place the phases are sequenced.
    runSensors(extensions, context, Phase.Name.PRE);
    // The OpenEdge plug-in's analysis: the rules of each registration, on each ABL and .df file
    OpenEdgeRulesRegistrar registrar = new OpenEdgeRulesRegistrar(context,
        components.getLicense(SonarProduct.SONARQUBE, server.getId(), "rssw-oe-main"));
    for (Object ext : extensions) {
      if (ext instanceof CheckRegistration) {
        ((CheckRegistration) ext).register(registrar);
      }
    }
    registrar.analyze();
    runSensors(extensions, context, Phase.Name.DEFAULT);
    runSensors(extensions, context, Phase.Name.POST);

    context.allIssues().stream()
        .map(issue -> issue.primaryLocation().inputComponent() + ":"
            + (issue.primaryLocation().textRange() == null ? 0 : issue.primaryLocation().textRange().start().line()) + " ["
            + issue.ruleKey().rule() + "] " + issue.primaryLocation().message())
        .sorted(Comparator.comparing((String s) -> s.substring(0, s.indexOf(':')))
            .thenComparingInt(s -> Integer.parseInt(s.substring(s.indexOf(':') + 1, s.indexOf(' ')))))
        .forEach(System.out::println);
    System.out.println(context.allIssues().size() + " issues");
    // Warnings are printed after the issue list, in the order they were first raised.
    warnings.forEach(w -> System.out.println("Warning: " + w));
  }

  /**
   * Runs the sensors of one phase; a sensor class without a Phase annotation counts as DEFAULT,
   * and a sensor whose descriptor sets a configuration predicate only runs when it accepts the
   * current settings.
   */
  private static void runSensors(List<Object> extensions, SensorContextTester context, Phase.Name phase) {
    for (Object ext : extensions) {
      Phase annotation = ext.getClass().getAnnotation(Phase.class);
      if (ext instanceof Sensor && (annotation == null ? Phase.Name.DEFAULT : annotation.name()) == phase) {
        DefaultSensorDescriptor descriptor = new DefaultSensorDescriptor();
        ((Sensor) ext).describe(descriptor);
        if (descriptor.configurationPredicate() == null || descriptor.configurationPredicate().test(context.config())) {
          ((Sensor) ext).execute(context);
        }
      }
    }
  }

  /**
   * Starts the loopback listener, routes plain HTTP through it as proxy, runs the server side and
   * stops the listener in the finally block even when serverSide throws.
   */
  private static void server() throws Exception {
    // The analytics host name is routed to a local listener, which prints each record
    HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    listener.createContext("/", exchange -> {
      // Requests sent through a proxy carry an absolute URI, so getHost gives the name of the host
      // the record was meant for.
      System.out.println("Analytics record to " + exchange.getRequestURI().getHost() + ": "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
      // Status 204 with length -1 sends no response body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    listener.start();
    // http.proxyHost and http.proxyPort only apply to plain http URLs, and they stay set after the
    // run.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(listener.getAddress().getPort()));

    try {
      serverSide();
    } finally {
      listener.stop(0);
    }
  }

  /**
   * Builds the server-side extensions with the example server and with components whose
   * sonar.core.id matches its ID, then starts handlers and calls web services in one pass and runs
   * post-analysis tasks in a second pass.
   */
  private static void serverSide() throws Exception {
    Server server = LocalServer.platform("example-server", "9.9");
    OpenEdgeComponents components = new OpenEdgeComponents(new MapSettings().setProperty("sonar.core.id", server.getId()).asConfig());
    List<Object> extensions = extensions(SonarQubeSide.SERVER, components, server);
    LocalServer sonarqube = new LocalServer("{\"System\":{\"Server ID\":\"example-server\",\"Version\":\"9.9\"},"
        + "\"Database\":{\"Database\":\"H2\"},\"Plugins\":{\"openedge\":\"stand-in\",\"rsswrules\":\"1.0.0\"}}");
    sonarqube.addProject("sales", 1200, "oe=900;oedb=100;js=200");
    sonarqube.addProject("billing", 300, "oe=300");

    for (Object ext : extensions) {
      // The else-if means an extension that is both a start handler and a web service only gets
      // onServerStart.
      if (ext instanceof ServerStartHandler) {
        ((ServerStartHandler) ext).onServerStart(server);
      } else if (ext instanceof WebService) {
        // Each web service defines its controllers into a fresh context, so controllers from
        // different services are never mixed.
        WebService.Context context = new WebService.Context();
        ((WebService) ext).define(context);
        for (WebService.Controller controller : context.controllers()) {
          // The four actions are called in a fixed order on every controller, and call
          // dereferences each one, so a controller must define all four.
          call(controller.action("licenses"), sonarqube.request());
          call(controller.action("submit"), sonarqube.request("license", "bm90LWEta2V5.c2lnbmF0dXJl"));
          call(controller.action("serverinfo"), sonarqube.request());
          call(controller.action("uninstall"), sonarqube.request());
        }
      }
    }
    // The post-analysis tasks run only after every start handler and web service call has
    // finished.
    for (Object ext : extensions) {
      if (ext instanceof PostProjectAnalysisTask) {
        // Simulates a successful analysis of project sales, with the scanner property
        // sonar.oe.ncloc set to 1000.
        PostProjectAnalysisTaskTester.of((PostProjectAnalysisTask) ext)
            .withCeTask(PostProjectAnalysisTaskTester.newCeTaskBuilder().setId("task").setStatus(CeTask.Status.SUCCESS).build())
            .withProject(PostProjectAnalysisTaskTester.newProjectBuilder().setUuid("uuid").setKey("sales").setName("Sales").build())
            .withScannerContext(PostProjectAnalysisTaskTester.newScannerContextBuilder().addProperties(Map.of("sonar.oe.ncloc", "1000")).build())
            .at(new Date()).withAnalysisUuid("analysis").execute();
      }
    }
  }

  /**
   * Runs the action's handler synchronously into a fresh answer and prints the action path with
   * the resulting status and body.
   */
  private static void call(WebService.Action action, org.sonar.api.server.ws.Request request) throws Exception {
    LocalServer.Answer answer = new LocalServer.Answer();
    action.handler().handle(request, answer);
    System.out.println(action.path() + " -> " + answer.getStatus() + " " + answer.getBody());
  }

  /**
   * Swaps the default console error listener for one that prints file:line:col and the message;
   * parsing then goes on with ANTLR's default recovery, so the visitor walks whatever tree was
   * built.
   */
  private static void profile(Path file) throws IOException {
    ProfilerGrammarParser parser = new ProfilerGrammarParser(new CommonTokenStream(new ProfilerGrammarLexer(CharStreams.fromPath(file))));
    parser.removeErrorListeners();
    parser.addErrorListener(new BaseErrorListener() {
      @Override
      public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int col, String msg, RecognitionException ex) {
        System.err.println(file + ":" + line + ":" + col + " " + msg);
      }
    });
    // A one-element array lets the anonymous visitor add to a total that a captured local variable
    // could not hold.
    double[] lineTime = {0};
    List<String> modules = new ArrayList<>();
    parser.profiler().accept(new ProfilerGrammarBaseVisitor<Void>() {
      @Override
      public Void visitModuleDataLine(ProfilerGrammarParser.ModuleDataLineContext ctx) {
        // Module names are printed as their token text, including quotes.
        modules.add(ctx.name.getText());
        return null;
      }

      @Override
      public Void visitLineSummaryLine(ProfilerGrammarParser.LineSummaryLineContext ctx) {
        // A row that lacks its time is skipped; its syntax error is printed
        lineTime[0] += ctx.actualTime == null ? 0 : Double.parseDouble(ctx.actualTime.getText());
        return null;
      }
    });
    System.out.println(modules.size() + " modules: " + String.join(", ", modules));
    // The total is printed with six decimals, e.g. 0.00182 as 0.001820.
    System.out.printf("Time spent in lines: %.6f s%n", lineTime[0]);
  }
}
