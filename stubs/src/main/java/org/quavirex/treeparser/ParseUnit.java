// Stand-in for the ABL parser library's parse unit: one source file lexed, parsed, turned into a
// JPNode tree and run through the tree parser, with the XREF file found beside the source.
package org.quavirex.treeparser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.quavirex.core.nodetypes.ProgramRootNode;
import org.quavirex.macrolevel.IncludeRef;
import org.quavirex.macrolevel.MacroRef;
import org.quavirex.proparse.ABLLexer;
import org.quavirex.proparse.JPNodeVisitor;
import org.quavirex.proparse.ParserSupport;
import org.quavirex.proparse.antlr4.Proparse;
import org.quavirex.refactor.RefactorSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.io.ByteSource;
import com.progress.xref.CrossReference;
import com.progress.xref.EmptyCrossReference;

import eu.dalderix.pct.elements.ITypeInfo;

public class ParseUnit {
  private static final Logger LOGGER = LoggerFactory.getLogger(ParseUnit.class);

  private final String text;
  private final Path file;
  private final String relativeName;
  private final RefactorSession session;
  private ProgramRootNode topNode;
  private TreeParserRootSymbolScope rootScope;
  private IncludeRef macroGraph;
  private MacroRef[] macroSourceArray;
  private final List<String> includeFileNames = new ArrayList<>();
  private ParserSupport support;
  private ITypeInfo typeInfo;
  private boolean[] editableLines;

  /**
   * @param text Source text
   * @param file Absolute path of the source, where include files and the XREF file are looked up
   * @param relativeName Path of the source relative to the project
   */
  public ParseUnit(String text, Path file, String relativeName, RefactorSession session) {
    this.text = text;
    this.file = file;
    this.relativeName = relativeName;
    this.session = session;
  }

  /**
   * Lexes, parses and runs the tree parser; a syntax error throws ParseCancellationException.
   */
  public void parse() {
    Charset charset = session.getCharset();
    ABLLexer lexer = new ABLLexer(session, charset, ByteSource.wrap(text.getBytes(charset)), file.toString(), false);
    Proparse parser = new Proparse(new CommonTokenStream(lexer));
    parser.initialize(session, readCrossReference());
    parser.removeErrorListeners();
    parser.addErrorListener(new BaseErrorListener() {
      @Override
      public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int col, String msg,
          RecognitionException ex) {
        throw new ParseCancellationException(relativeName + ":" + line + ":" + col + " " + msg);
      }
    });
    Proparse.CodeBlockContext tree = parser.codeBlock();
    support = parser.getParserSupport();
    topNode = (ProgramRootNode) new JPNodeVisitor(support, (CommonTokenStream) parser.getInputStream()).visit(tree).build(
        support);
    macroGraph = lexer.getMacroGraph();
    macroSourceArray = lexer.getMacroSourceArray();
    Path base = Paths.get(file.toString().substring(0, file.toString().length() - relativeName.length()));
    for (String name : lexer.getFileNames()) {
      includeFileNames.add(includeFileNames.isEmpty() ? relativeName : base.relativize(Paths.get(name)).toString().replace('\\', '/'));
    }
    TreeParser treeParser = new TreeParser(this);
    rootScope = treeParser.run(topNode);
    typeInfo = treeParser.getTypeInfo();
    if (typeInfo != null) {
      session.addTypeInfo(typeInfo);
    }
    editableLines = AppBuilderSections.editableLines(text);
  }

  private CrossReference readCrossReference() {
    Path xref = Paths.get(file.toString() + ".xref");
    try {
      return Files.isRegularFile(xref) ? CrossReference.read(xref) : new EmptyCrossReference();
    } catch (IOException caught) {
      LOGGER.warn("Unable to read {}, {} is analyzed without XREF: {}", xref, relativeName, caught.getMessage());
      return new EmptyCrossReference();
    }
  }

  public ProgramRootNode getTopNode() {
    return topNode;
  }

  public TreeParserRootSymbolScope getRootScope() {
    return rootScope;
  }

  public RefactorSession getSession() {
    return session;
  }

  public ParserSupport getSupport() {
    return support;
  }

  /**
   * Type information of the class that this unit defines, null for a procedure.
   */
  public ITypeInfo getTypeInfo() {
    return typeInfo;
  }

  public boolean isClass() {
    return rootScope.isClass();
  }

  public boolean isInterface() {
    return rootScope.isInterface();
  }

  /**
   * Path relative to the project of the file with that index (0: the main file).
   */
  public String getIncludeFileName(int index) {
    return includeFileNames.get(index);
  }

  public IncludeRef getMacroGraph() {
    return macroGraph;
  }

  /**
   * The main file and each include file, by file index.
   */
  public MacroRef[] getMacroSourceArray() {
    return macroSourceArray;
  }

  /**
   * Code written by the AppBuilder (.w files).
   */
  public boolean isAppBuilderCode() {
    return editableLines != null;
  }

  /**
   * Whether a line can be changed by hand in the AppBuilder; always true outside AppBuilder code.
   */
  public boolean isInEditableSection(int fileIndex, int line) {
    return (editableLines == null) || (fileIndex != 0) || (line >= editableLines.length) || editableLines[line];
  }
}
