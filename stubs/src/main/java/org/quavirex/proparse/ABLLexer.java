// Stand-in for the ABL parser library's lexer and preprocessor: tokens with their hidden comments
// and white space, include files and their arguments, &GLOBAL-DEFINE / &SCOPED-DEFINE names and
// their references, proparse directives; the macro graph records each include and definition.
package org.quavirex.proparse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenFactory;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenFactory;
import org.antlr.v4.runtime.TokenSource;
import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;
import org.quavirex.core.ProgressString;
import org.quavirex.macrolevel.IncludeRef;
import org.quavirex.macrolevel.MacroDef;
import org.quavirex.macrolevel.MacroDefinitionType;
import org.quavirex.macrolevel.MacroPosition;
import org.quavirex.macrolevel.MacroRef;
import org.quavirex.proparse.antlr4.Proparse;
import org.quavirex.refactor.RefactorSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.io.ByteSource;

public class ABLLexer implements TokenSource {
  private static final Logger LOGGER = LoggerFactory.getLogger(ABLLexer.class);
  private static final Map<ABLNodeType, Integer> TOKEN_TYPES = new EnumMap<>(ABLNodeType.class);

  static {
    for (ABLNodeType type : ABLNodeType.values()) {
      int antlrType = -1;
      for (int zz = 1; zz <= Proparse.VOCABULARY.getMaxTokenType(); zz++) {
        if (type.name().equals(Proparse.VOCABULARY.getSymbolicName(zz))) {
          antlrType = zz;
        }
      }
      if (antlrType < 0) {
        antlrType = type.isReserved() ? Proparse.KW : (type.isKeyword() ? Proparse.UKW : Proparse.ID);
      }
      TOKEN_TYPES.put(type, antlrType);
    }
  }

  private static final List<String> OS_OPTIONS = List.of("SILENT", "NO-WAIT", "NO-CONSOLE", "VALUE");
  private static final Set<ABLNodeType> AGGREGATES = EnumSet.of(ABLNodeType.TOTAL, ABLNodeType.COUNT, ABLNodeType.AVERAGE,
      ABLNodeType.MAXIMUM, ABLNodeType.MINIMUM, ABLNodeType.SUBTOTAL, ABLNodeType.SUBCOUNT, ABLNodeType.SUBAVERAGE,
      ABLNodeType.SUBMAXIMUM, ABLNodeType.SUBMINIMUM);

  private final RefactorSession session;
  private final Charset charset;
  private final boolean lexOnly;
  private final List<ProToken> tokens = new ArrayList<>();
  private final Deque<Source> stack = new ArrayDeque<>();
  private final Map<String, String> defines = new HashMap<>();
  // 1 for a global define, 2 for a scoped one, as DEFINED() gives them
  private final Map<String, Integer> defineKinds = new HashMap<>();
  // For each &IF being read: whether one of its branches was taken
  private final Deque<Boolean> conditions = new ArrayDeque<>();
  private final List<String> fileNames = new ArrayList<>();
  private final List<MacroRef> macroSources = new ArrayList<>();
  private final IncludeRef macroGraph;
  private ProToken pendingHidden;
  private int index;
  private TokenFactory<?> factory = CommonTokenFactory.DEFAULT;

  /**
   * @param fileName Absolute path of the file, or a name for text that is not a file
   * @param lexOnly Include references are not read
   */
  public ABLLexer(RefactorSession session, Charset charset, ByteSource src, String fileName, boolean lexOnly) {
    this.session = session;
    this.charset = charset;
    this.lexOnly = lexOnly;
    this.macroGraph = new IncludeRef(fileName, new MacroPosition(0, 0));
    fileNames.add(fileName);
    macroSources.add(macroGraph);
    try {
      stack.push(new Source(src.asCharSource(charset).read(), 0, fileName, false, macroGraph));
    } catch (IOException caught) {
      throw new UncheckedIOException(caught);
    }
    lex();
    markDefinedNames();
    markTypelessTokens();
    ProToken eof = new ProToken(ABLNodeType.PROGRAM_TAIL, "", 0, fileName, lastLine(), 1, false);
    eof.setType(Token.EOF);
    eof.setHiddenBefore(pendingHidden);
    tokens.add(eof);
  }

  public IncludeRef getMacroGraph() {
    return macroGraph;
  }

  public MacroRef[] getMacroSourceArray() {
    return macroSources.toArray(new MacroRef[0]);
  }

  /**
   * File name of each file index.
   */
  public List<String> getFileNames() {
    return fileNames;
  }

  private int lastLine() {
    return tokens.isEmpty() ? 1 : tokens.get(tokens.size() - 1).getEndLine();
  }

  // --- Scanning

  private static final class Source {
    final String text;
    final int fileIndex;
    final String fileName;
    final boolean macro;
    final IncludeRef include;
    int pos;
    int line = 1;
    int col = 1;
    int refLine;
    int refCol;

    Source(String text, int fileIndex, String fileName, boolean macro, IncludeRef include) {
      // A file's byte-order mark is no text
      this.text = text.startsWith("\uFEFF") ? text.substring(1) : text;
      this.fileIndex = fileIndex;
      this.fileName = fileName;
      this.macro = macro;
      this.include = include;
    }

    char peek(int offset) {
      return pos + offset < text.length() ? text.charAt(pos + offset) : '\0';
    }

    String take(int len) {
      String str = text.substring(pos, pos + len);
      for (char c : str.toCharArray()) {
        if (c == '\n') {
          line++;
          col = 1;
        } else {
          col++;
        }
      }
      pos += len;
      return str;
    }
  }

  private void lex() {
    while (!stack.isEmpty()) {
      Source src = stack.peek();
      if (src.pos >= src.text.length()) {
        stack.pop();
        continue;
      }
      int line = src.macro ? src.refLine : src.line;
      int col = src.macro ? src.refCol : src.col;
      char c = src.peek(0);
      int len;
      if (Character.isWhitespace(c)) {
        len = 1;
        while (Character.isWhitespace(src.peek(len))) {
          len++;
        }
        hidden(src, ABLNodeType.WS, src.take(len), line, col);
      } else if (c == '/' && src.peek(1) == '*') {
        hidden(src, ABLNodeType.COMMENT, src.take(commentLength(src)), line, col);
      } else if (c == '/' && src.peek(1) == '/') {
        len = 2;
        while (src.peek(len) != '\n' && src.peek(len) != '\r' && src.peek(len) != '\0') {
          len++;
        }
        hidden(src, ABLNodeType.COMMENT, src.take(len), line, col);
      } else if (c == '{') {
        preprocessorReference(src, line, col);
      } else if (c == '&' && Character.isLetter(src.peek(1))) {
        preprocessorDirective(src, line, col);
      } else if (c == '"' || c == '\'') {
        // The preprocessor reads the references in a string too
        natural(src, ABLNodeType.QSTRING, expandNames(src, src.take(stringLength(src))), line, col);
      } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(src.peek(1)) && !previousIsWord())) {
        len = 1;
        while (Character.isDigit(src.peek(len)) || (src.peek(len) == '.' && Character.isDigit(src.peek(len + 1)))) {
          len++;
        }
        natural(src, ABLNodeType.NUMBER, src.take(len), line, col);
      } else if (c == '.' && !isEnd(src.peek(1)) && atStatementStart()) {
        // A statement commented out with a leading period, up to its own ending period
        len = 1;
        while (src.peek(len) != '\0' && !(src.peek(len) == '.' && isEnd(src.peek(len + 1)))) {
          len++;
        }
        natural(src, ABLNodeType.DOT_COMMENT, src.take(Math.min(len + 1, src.text.length() - src.pos)), line, col);
      } else if (isTypeless(src, c)) {
        len = 1;
        while (!isEnd(src.peek(len)) && !(src.peek(len) == '.' && isEnd(src.peek(len + 1)))) {
          len++;
        }
        natural(src, ABLNodeType.TYPELESS_TOKEN, src.take(len), line, col);
      } else if (isRunTarget(src, c) || isStreamFile(src, c)) {
        len = 1;
        while (!Character.isWhitespace(src.peek(len)) && src.peek(len) != '(' && src.peek(len) != '\0'
            && !(src.peek(len) == '.' && isEnd(src.peek(len + 1)))) {
          len++;
        }
        natural(src, ABLNodeType.FILENAME, src.take(len), line, col);
      } else if (Character.isLetter(c) || c == '_' || (c == '@' && Character.isLetter(src.peek(1)))) {
        len = wordLength(src, 1);
        String word = src.take(len);
        ABLNodeType type = c == '@' ? ABLNodeType.ANNOTATION : null;
        // A name, blanks or comments, then .part glued to the next word: one qualified name, as the compiler reads it
        StringBuilder raw = new StringBuilder(word);
        int gap = gapLength(src);
        while (type == null && gap > 0 && src.peek(gap) == '.' && (Character.isLetter(src.peek(gap + 1)) || src.peek(gap + 1) == '_')
            && (ABLNodeType.getLiteral(word) == null || !ABLNodeType.getLiteral(word).isReserved())) {
          raw.append(src.take(gap));
          String part = src.take(wordLength(src, 1));
          raw.append(part);
          word += part;
          gap = gapLength(src);
        }
        if (type == null) {
          type = word.indexOf('.') >= 0 ? null : ABLNodeType.getLiteral(word);
          type = type == null ? ABLNodeType.ID : type;
        }
        natural(src, type, word, line, col).setRawText(raw.length() > word.length() ? raw.toString() : null);
      } else {
        punctuation(src, c, line, col);
      }
    }
  }

  private static boolean isEnd(char c) {
    return c == '\0' || Character.isWhitespace(c);
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '#' || c == '$' || c == '%' || c == '&';
  }

  private static int wordLength(Source src, int start) {
    int len = start;
    while (isWordChar(src.peek(len)) || (src.peek(len) == '.' && (Character.isLetter(src.peek(len + 1)) || src.peek(len + 1) == '_'))) {
      len++;
    }
    // A package name with all its classes: Progress.Lang.*
    return src.peek(len) == '.' && src.peek(len + 1) == '*' && len > start ? len + 2 : len;
  }

  private boolean atStatementStart() {
    if (tokens.isEmpty()) {
      return true;
    }
    ABLNodeType prev = tokens.get(tokens.size() - 1).getNodeType();
    return prev == ABLNodeType.PERIOD || prev == ABLNodeType.LEXCOLON || prev == ABLNodeType.DOT_COMMENT;
  }

  /**
   * An unquoted argument of OS-COMMAND, DOS, UNIX or OS-CREATE-DIR: a word up to the next white space.
   */
  private boolean isTypeless(Source src, char c) {
    if (c == '"' || c == '\'' || c == '(' || c == '.' || tokens.isEmpty()) {
      return false;
    }
    int depth = 0;
    for (int zz = tokens.size() - 1; zz >= 0; zz--) {
      ABLNodeType type = tokens.get(zz).getNodeType();
      depth += type == ABLNodeType.RIGHTPAREN ? 1 : (type == ABLNodeType.LEFTPAREN ? -1 : 0);
      if (type == ABLNodeType.OSCOMMAND || type == ABLNodeType.DOS || type == ABLNodeType.UNIX || type == ABLNodeType.OSCREATEDIR) {
        // An option, or VALUE(expression); the expression inside the parentheses is no argument
        String word = src.text.substring(src.pos, src.pos + wordLength(src, 0)).toUpperCase(Locale.ROOT);
        return depth == 0 && !(OS_OPTIONS.contains(word) && (!"VALUE".equals(word) || src.peek(word.length()) == '('));
      }
      if (type == ABLNodeType.PERIOD || type == ABLNodeType.LEXCOLON) {
        return false;
      }
    }
    return false;
  }

  private boolean previousIsWord() {
    return !tokens.isEmpty() && pendingHidden == null && tokens.get(tokens.size() - 1).getNodeType() == ABLNodeType.ID;
  }

  private boolean isRunTarget(Source src, char c) {
    return !tokens.isEmpty() && tokens.get(tokens.size() - 1).getNodeType() == ABLNodeType.RUN
        && (Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '.')
        && (src.text.substring(src.pos, src.pos + wordLength(src, 0)).indexOf('.') >= 0 || c == '/'
            || src.peek(wordLength(src, 0)) == '/' || src.peek(wordLength(src, 0)) == '\\'
            // A drive letter
            || (Character.isLetter(c) && src.peek(1) == ':' && (src.peek(2) == '\\' || src.peek(2) == '/')))
        && !src.text.regionMatches(true, src.pos, "VALUE(", 0, 6);
  }

  /**
   * A file name written without quotes after OUTPUT [STREAM s] TO or INPUT [STREAM s] FROM: anything but PRINTER, TERMINAL,
   * VALUE(...) and OS-DIR(...).
   */
  private boolean isStreamFile(Source src, char c) {
    int n = tokens.size();
    ABLNodeType prev = n == 0 ? null : tokens.get(n - 1).getNodeType();
    if ((prev != ABLNodeType.TO && prev != ABLNodeType.FROM) || n < 2
        || !(Character.isLetterOrDigit(c) || c == '_' || c == '/' || c == '\\' || c == '.' || c == '~')) {
      return false;
    }
    ABLNodeType stream = n < 4 ? null : tokens.get(n - 3).getNodeType();
    int io = stream == ABLNodeType.STREAM || stream == ABLNodeType.STREAMHANDLE ? n - 4 : n - 2;
    ABLNodeType word = ABLNodeType.getLiteral(src.text.substring(src.pos, src.pos + wordLength(src, 0)));
    // Not the position of SEEK OUTPUT TO
    return tokens.get(io).getNodeType() == (prev == ABLNodeType.TO ? ABLNodeType.OUTPUT : ABLNodeType.INPUT)
        && (io == 0 || tokens.get(io - 1).getNodeType() != ABLNodeType.SEEK)
        && !EnumSet.of(ABLNodeType.PRINTER, ABLNodeType.TERMINAL, ABLNodeType.VALUE, ABLNodeType.OSDIR).contains(word);
  }

  private static int commentLength(Source src) {
    int depth = 0;
    int len = 0;
    while (src.peek(len) != '\0') {
      if (src.peek(len) == '/' && src.peek(len + 1) == '*') {
        depth++;
        len += 2;
      } else if (src.peek(len) == '*' && src.peek(len + 1) == '/') {
        len += 2;
        if (--depth == 0) {
          return len;
        }
      } else {
        len++;
      }
    }
    return len;
  }

  private static int stringLength(Source src) {
    char quote = src.peek(0);
    int len = 1;
    while (src.peek(len) != '\0') {
      char c = src.peek(len);
      if (c == '~' && src.peek(len + 1) != '\0') {
        len += 2;
      } else if (c == quote && src.peek(len + 1) == quote) {
        len += 2;
      } else if (c == quote) {
        len++;
        break;
      } else {
        len++;
      }
    }
    // Attributes, such as :U or :R(30)
    if (src.peek(len) == ':' && "UuRrLlCcTt".indexOf(src.peek(len + 1)) >= 0 && src.peek(len + 1) != '\0') {
      int attrLen = len + 1;
      while (Character.isLetterOrDigit(src.peek(attrLen))) {
        attrLen++;
      }
      // A length in parentheses; any other parenthesis is not the string's
      int close = attrLen + 1;
      while (Character.isDigit(src.peek(close))) {
        close++;
      }
      len = src.peek(attrLen) == '(' && close > attrLen + 1 && src.peek(close) == ')' ? close + 1 : attrLen;
    }
    return len;
  }

  private void punctuation(Source src, char c, int line, int col) {
    String two = src.pos + 1 < src.text.length() ? src.text.substring(src.pos, src.pos + 2) : "";
    ABLNodeType type;
    int len = 1;
    switch (two) {
      case "<>": type = ABLNodeType.GTORLT; len = 2; break;
      case "<=": type = ABLNodeType.LTOREQUAL; len = 2; break;
      case ">=": type = ABLNodeType.GTOREQUAL; len = 2; break;
      case "::": type = ABLNodeType.DOUBLECOLON; len = 2; break;
      case "+=": type = ABLNodeType.PLUSEQUAL; len = 2; break;
      case "-=": type = ABLNodeType.MINUSEQUAL; len = 2; break;
      case "*=": type = ABLNodeType.STAREQUAL; len = 2; break;
      case "/=": type = ABLNodeType.SLASHEQUAL; len = 2; break;
      default:
        type = single(src, c);
    }
    natural(src, type, src.take(len), line, col);
  }

  private ABLNodeType single(Source src, char c) {
    switch (c) {
      case '(': return ABLNodeType.LEFTPAREN;
      case ')': return ABLNodeType.RIGHTPAREN;
      case '[': return ABLNodeType.LEFTBRACKET;
      case ']': return ABLNodeType.RIGHTBRACKET;
      case ',': return ABLNodeType.COMMA;
      case '=': return ABLNodeType.EQUAL;
      case '<': return ABLNodeType.LEFTANGLE;
      case '>': return ABLNodeType.RIGHTANGLE;
      case '+': return ABLNodeType.PLUS;
      case '-': return ABLNodeType.MINUS;
      case '*': return ABLNodeType.MULTIPLY;
      case '/': return ABLNodeType.SLASH;
      case '?': return ABLNodeType.UNKNOWNVALUE;
      case '.': return ABLNodeType.PERIOD;
      case '}': return ABLNodeType.RIGHTBRACE;
      case ':':
        boolean attached = src.pos > 0 && !Character.isWhitespace(src.text.charAt(src.pos - 1));
        return attached && (Character.isLetter(src.peek(1)) || src.peek(1) == '_') ? ABLNodeType.OBJCOLON
            : ABLNodeType.LEXCOLON;
      default:
        return ABLNodeType.ID;
    }
  }

  private ProToken natural(Source src, ABLNodeType type, String text, int line, int col) {
    ProToken tok = new ProToken(type, text, src.fileIndex, src.fileName, line, col, src.macro);
    tok.setType(TOKEN_TYPES.get(type));
    tok.setHiddenBefore(pendingHidden);
    pendingHidden = null;
    tokens.add(tok);
    return tok;
  }

  /**
   * The blanks, line breaks and comments that follow.
   */
  private static int gapLength(Source src) {
    int len = 0;
    int depth = 0;
    while (src.peek(len) != '\0') {
      char ch = src.peek(len);
      if (ch == '/' && src.peek(len + 1) == '*') {
        depth++;
        len += 2;
      } else if (depth > 0 && ch == '*' && src.peek(len + 1) == '/') {
        depth--;
        len += 2;
      } else if (depth > 0 || Character.isWhitespace(ch)) {
        len++;
      } else {
        break;
      }
    }
    return depth > 0 ? 0 : len;
  }

  private void hidden(Source src, ABLNodeType type, String text, int line, int col) {
    ProToken tok = new ProToken(type, text, src.fileIndex, src.fileName, line, col, src.macro);
    tok.setChannel(Token.HIDDEN_CHANNEL);
    tok.setHiddenBefore(pendingHidden);
    pendingHidden = tok;
  }

  // --- Preprocessor

  private void preprocessorReference(Source src, int line, int col) {
    int start = src.pos;
    int depth = 0;
    int len = 0;
    while (src.peek(len) != '\0') {
      char c = src.peek(len);
      if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0) {
        break;
      } else if (c == '"' || c == '\'') {
        src.pos += len;
        len += stringLength(src) - 1;
        src.pos = start;
      }
      len++;
    }
    String ref = src.take(Math.min(len + 1, src.text.length() - src.pos));
    String content = ref.substring(1, ref.endsWith("}") ? ref.length() - 1 : ref.length()).trim();
    if (content.startsWith("&_proparse_")) {
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, content.substring(11).trim(), line, col);
    } else if (content.startsWith("&")) {
      // A reference in the name is read first
      expand(src, start, preprocessorName(src, expandNames(src, content.substring(1).trim())), line, col);
    } else if (content.equals("*") || (!content.isEmpty() && Character.isDigit(content.charAt(0)))) {
      expand(src, start, includeArgument(src, content), line, col);
    } else if (!content.isEmpty()) {
      include(src, content, line);
    }
  }

  /**
   * The value of {*} (all the arguments) or of a numbered argument.
   */
  private static String includeArgument(Source src, String content) {
    List<MacroDef> args = src.include.getArgs();
    if (content.equals("*")) {
      return String.join(" ", args.stream().map(MacroDef::getValue).toArray(String[]::new));
    }
    int num = Integer.parseInt(content.replaceAll("\\D.*", ""));
    // {0} gives an empty string in this stub, where ABL expands it to the name of the include
    // file.
    return num >= 1 && num <= args.size() ? args.get(num - 1).getValue() : "";
  }

  private String argOrDefine(Source src, String name) {
    for (MacroDef arg : src.include.getArgs()) {
      if (arg.getName().equalsIgnoreCase(name)) {
        return arg.getValue();
      }
    }
    return defines.getOrDefault(name.toLowerCase(Locale.ROOT), "");
  }

  /**
   * The value of the reference at start is read in its place; a word written against the reference joins it.
   */
  private void expand(Source src, int start, String value, int line, int col) {
    String text = value;
    ProToken previous = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    if (start > 0 && isWordChar(src.text.charAt(start - 1)) && pendingHidden == null && previous != null
        && previous.getNodeType() != ABLNodeType.QSTRING) {
      tokens.remove(tokens.size() - 1);
      pendingHidden = previous.getHiddenBefore();
      text = previous.getText() + text;
      line = previous.getLine();
      col = previous.getColumn();
    }
    text += src.take(wordLength(src, 0));
    if (!text.isEmpty()) {
      Source macro = new Source(text, src.fileIndex, src.fileName, true, src.include);
      macro.refLine = line;
      macro.refCol = col;
      stack.push(macro);
    }
  }

  private void include(Source src, String content, int line) {
    List<String> words = splitArgs(content);
    String fileRef = words.get(0).replaceAll("^[\"']|[\"']$", "");
    IncludeRef ref = new IncludeRef(fileRef, new MacroPosition(src.fileIndex, line));
    for (int zz = 1; zz < words.size(); zz++) {
      String word = words.get(zz);
      if (word.startsWith("&")) {
        // Blanks may stand around the equal sign
        if (word.indexOf('=') < 0 && zz + 1 < words.size() && words.get(zz + 1).startsWith("=")) {
          word += words.get(++zz);
        }
        if (word.endsWith("=") && zz + 1 < words.size()) {
          word += words.get(++zz);
        }
        int eq = word.indexOf('=');
        String name = eq < 0 ? word.substring(1) : word.substring(1, eq);
        String value = eq < 0 ? null : unquote(word.substring(eq + 1));
        ref.addArg(new MacroDef(name, MacroDefinitionType.NAMEDARG, value, ref.getPosition()));
      } else {
        ref.addArg(new MacroDef(Integer.toString(ref.numArgs() + 1), MacroDefinitionType.NUMBEREDARG, unquote(word),
            ref.getPosition()));
      }
    }
    src.include.macroEventList.add(ref);
    Path file = lexOnly ? null : findFile(fileRef);
    if (file == null && !lexOnly) {
      // A missing include file is only logged here and reading goes on without it, while the ABL
      // compiler stops with an error.
      LOGGER.warn("Include file {} not found in the PROPATH ({}:{})", fileRef, src.fileName, line);
    } else if (file != null) {
      try {
        String text = new String(Files.readAllBytes(file), charset);
        ref.setFileIndex(fileNames.size());
        fileNames.add(file.toString());
        macroSources.add(ref);
        stack.push(new Source(text, ref.getFileIndex(), file.toString(), false, ref));
      } catch (IOException caught) {
        throw new UncheckedIOException(caught);
      }
    }
  }

  private Path findFile(String fileRef) {
    String name = fileRef.replace('\\', '/');
    for (Path dir : session.getProparseSettings().getPropath()) {
      Path file = resolveIgnoreCase(dir, name);
      if (file != null) {
        return file.toAbsolutePath().normalize();
      }
    }
    return null;
  }

  /**
   * The file of that name in the directory, its case ignored as the compiler does on Windows.
   */
  private static Path resolveIgnoreCase(Path dir, String name) {
    Path current = dir;
    for (String segment : name.split("/")) {
      Path next = current.resolve(segment);
      if (!Files.exists(next)) {
        try (java.util.stream.Stream<Path> entries = Files.isDirectory(current) ? Files.list(current) : java.util.stream.Stream.empty()) {
          next = entries.filter(p -> p.getFileName().toString().equalsIgnoreCase(segment)).findFirst().orElse(null);
        } catch (IOException caught) {
          throw new UncheckedIOException(caught);
        }
      }
      if (next == null) {
        return null;
      }
      current = next;
    }
    return Files.isRegularFile(current) ? current : null;
  }

  private static String unquote(String str) {
    return (str.length() > 1) && (str.charAt(0) == '"' || str.charAt(0) == '\'') ? str.substring(1, str.length() - 1) : str;
  }

  private static List<String> splitArgs(String content) {
    List<String> words = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    char quote = 0;
    for (char c : content.toCharArray()) {
      if (quote != 0) {
        sb.append(c);
        quote = c == quote ? 0 : quote;
      } else if (c == '"' || c == '\'') {
        sb.append(c);
        quote = c;
      } else if (Character.isWhitespace(c)) {
        if (sb.length() > 0) {
          words.add(sb.toString());
          sb.setLength(0);
        }
      } else {
        sb.append(c);
      }
    }
    if (sb.length() > 0) {
      words.add(sb.toString());
    }
    return words;
  }

  private void preprocessorDirective(Source src, int line, int col) {
    int len = wordLength(src, 1);
    String directive = src.text.substring(src.pos, src.pos + len).toUpperCase(Locale.ROOT);
    // The directive runs to the end of the line; a tilde at the end of a line continues it
    int end = len;
    while (src.peek(end) != '\0' && src.peek(end) != '\n') {
      end += src.peek(end) == '~' && src.peek(end + 1) == '\n' ? 2 : (src.peek(end) == '~' && src.peek(end + 1) == '\r' ? 3 : 1);
    }
    if (directive.startsWith("&GLOB") || directive.startsWith("&SCOP")) {
      String text = src.take(end);
      String[] parts = text.substring(len).trim().split("\\s+", 2);
      // References in the value are read here, but for those escaped with a tilde, read where the name is used
      String value = parts.length > 1 ? expandNames(src, parts[1].replaceAll("~\r?\n", "\n").trim()).replace("~{", "{") : "";
      boolean global = directive.startsWith("&GLOB");
      // Global and scoped names share one map in this stub, so a scoped name stays defined after
      // the file that defines it ends; in ABL a &SCOPED-DEFINE name goes out of scope at the end
      // of that file.
      defines.put(parts[0].toLowerCase(Locale.ROOT), value);
      defineKinds.put(parts[0].toLowerCase(Locale.ROOT), global ? 1 : 2);
      src.include.macroEventList.add(new MacroDef(parts[0],
          global ? MacroDefinitionType.GLOBAL : MacroDefinitionType.SCOPED, value, new MacroPosition(src.fileIndex, line)));
      hidden(src, global ? ABLNodeType.GLOBALDEFINE : ABLNodeType.SCOPEDDEFINE, text, line, col);
    } else if (directive.equals("&UNDEFINE")) {
      String text = src.take(end);
      defines.remove(text.substring(len).trim().toLowerCase(Locale.ROOT));
      defineKinds.remove(text.substring(len).trim().toLowerCase(Locale.ROOT));
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, text, line, col);
    } else if (directive.equals("&IF") || directive.equals("&ELSEIF")) {
      int then = src.text.toUpperCase(Locale.ROOT).indexOf("&THEN", src.pos);
      String text = src.take((then < 0 ? src.text.length() : then + 5) - src.pos);
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, text, line, col);
      boolean done = directive.equals("&ELSEIF") && !conditions.isEmpty() && conditions.pop();
      boolean taken = !done && new Condition(src, text.substring(len, text.length() - (then < 0 ? 0 : 5))).isTrue();
      conditions.push(done || taken);
      if (!taken) {
        skipBranch(src, done);
      }
    } else if (directive.equals("&ELSE")) {
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, src.take(len), line, col);
      if (!conditions.isEmpty() && conditions.peek()) {
        skipBranch(src, true);
      }
    } else {
      // &ENDIF, &ANALYZE-SUSPEND, &ANALYZE-RESUME, &MESSAGE ...
      if (directive.equals("&ENDIF") && !conditions.isEmpty()) {
        conditions.pop();
      }
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, src.take(directive.equals("&ENDIF") ? len : end), line, col);
    }
  }

  /**
   * The text of a branch not taken is no code: up to the next &ELSEIF, &ELSE or &ENDIF of the same &IF (up to its
   * &ENDIF when a branch was already taken).
   */
  private void skipBranch(Source src, boolean toEnd) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)&(IF|ELSEIF|ELSE|ENDIF)(?![\\w-])").matcher(src.text);
    int depth = 0;
    int stop = src.text.length();
    for (int from = src.pos; m.find(from); from = m.end()) {
      String word = m.group(1).toUpperCase(Locale.ROOT);
      if ("IF".equals(word)) {
        depth++;
      } else if (depth > 0) {
        depth -= "ENDIF".equals(word) ? 1 : 0;
      } else if ("ENDIF".equals(word) || !toEnd) {
        stop = m.start();
        break;
      }
    }
    int line = src.line;
    int col = src.col;
    if (stop > src.pos) {
      hidden(src, ABLNodeType.PROPARSEDIRECTIVE, src.take(stop - src.pos), line, col);
    }
  }

  /**
   * The expression of &IF or &ELSEIF, after the expansion of {&name}: DEFINED(name), strings and numbers compared,
   * AND, OR, NOT and parentheses.
   */
  private final class Condition {
    private final List<String> words = new ArrayList<>();
    private int next;

    Condition(Source src, String text) {
      String sb = expandNames(src, text);
      // Only +, the comparisons, AND, OR, NOT, DEFINED and parentheses are read in this stub;
      // other operators such as - or * and the functions ABL allows in &IF, such as ENTRY or
      // SUBSTRING, are taken as plain words.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(?:[^\"~]|~.|\"\")*\"|'(?:[^'~]|~.|'')*'|<>|<=|>=|[()=<>+]|[^\\s()=<>+\"']+")
          .matcher(sb);
      while (m.find()) {
        words.add(m.group());
      }
    }

    boolean isTrue() {
      return truth(or());
    }

    private String peek() {
      return next < words.size() ? words.get(next).toUpperCase(Locale.ROOT) : "";
    }

    private Object or() {
      return logical("OR", this::and);
    }

    private Object and() {
      return logical("AND", this::not);
    }

    private Object logical(String op, java.util.function.Supplier<Object> operand) {
      Object value = operand.get();
      while (peek().equals(op)) {
        next++;
        Object right = operand.get();
        value = "OR".equals(op) ? truth(value) || truth(right) : truth(value) && truth(right);
      }
      return value;
    }

    private Object not() {
      if (peek().equals("NOT")) {
        next++;
        return !truth(not());
      }
      Object left = sum();
      String op = peek();
      if (List.of("=", "EQ", "<>", "NE", "<", "LT", "<=", "LE", ">", "GT", ">=", "GE").contains(op)) {
        next++;
        Object right = sum();
        int cmp = left instanceof Double && right instanceof Double ? Double.compare((Double) left, (Double) right)
            : String.valueOf(left).compareToIgnoreCase(String.valueOf(right));
        switch (op) {
          case "=": case "EQ": return cmp == 0;
          case "<>": case "NE": return cmp != 0;
          case "<": case "LT": return cmp < 0;
          case "<=": case "LE": return cmp <= 0;
          case ">": case "GT": return cmp > 0;
          default: return cmp >= 0;
        }
      }
      return left;
    }

    private Object sum() {
      Object value = primary();
      while (peek().equals("+")) {
        next++;
        Object right = primary();
        value = value instanceof Double && right instanceof Double ? (Object) ((Double) value + (Double) right)
            : String.valueOf(value) + right;
      }
      return value;
    }

    private Object primary() {
      String word = next < words.size() ? words.get(next++) : "";
      String upper = word.toUpperCase(Locale.ROOT);
      if (word.equals("(")) {
        Object value = or();
        next++;
        return value;
      } else if (upper.equals("DEFINED") && peek().equals("(")) {
        String name = words.get(next + 1).toLowerCase(Locale.ROOT);
        next += 3;
        // The name of an include argument gives 0 here, as only &GLOBAL-DEFINE and &SCOPED-DEFINE
        // names are counted; ABL's DEFINED gives 3 for a named include argument.
        return (double) defineKinds.getOrDefault(name, 0);
      } else if (upper.equals("TRUE") || upper.equals("YES") || upper.equals("FALSE") || upper.equals("NO")) {
        return upper.equals("TRUE") || upper.equals("YES");
      } else if (upper.equals("PROVERSION") || upper.equals("OPSYS")) {
        return preprocessorName(null, upper);
      } else if (!word.isEmpty() && (word.charAt(0) == '"' || word.charAt(0) == '\'')) {
        return ProgressString.dequote(word);
      }
      try {
        return Double.parseDouble(word);
      } catch (NumberFormatException caught) {
        return word;
      }
    }

    private boolean truth(Object value) {
      return value instanceof Boolean ? (Boolean) value : value instanceof Double ? (Double) value != 0 : !String.valueOf(value).isEmpty();
    }
  }

  /**
   * The text with each {&name}, {n} or {*} reference that no tilde (nor, on UNIX, backslash) escapes replaced by its value.
   */
  private String expandNames(Source src, String text) {
    // A backslash escapes a reference on every platform in this stub, in line with its fixed OPSYS
    // of UNIX; on Windows ABL takes a backslash as a plain character.
    java.util.regex.Matcher ref = java.util.regex.Pattern.compile("(?<![~\\\\])\\{(?:&([^}\\s]+)\\s*|(\\d+|\\*))\\}").matcher(text);
    StringBuffer sb = new StringBuffer();
    while (ref.find()) {
      String value = ref.group(1) != null ? preprocessorName(src, ref.group(1)) : includeArgument(src, ref.group(2));
      ref.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
    }
    ref.appendTail(sb);
    return sb.toString();
  }

  /**
   * A preprocessor name: an include argument, a define, or a built-in name of this session.
   */
  private String preprocessorName(Source src, String name) {
    // These are fixed values in this stub; ABL gives the running session's operating system,
    // window system, batch mode, version and architecture.
    switch (name.toUpperCase(Locale.ROOT)) {
      case "OPSYS": return "UNIX";
      case "WINDOW-SYSTEM": return "TTY";
      case "BATCH-MODE": return "no";
      case "PROVERSION": return "12.8";
      case "PROCESS-ARCHITECTURE": return "64";
      default: return src == null ? "" : argOrDefine(src, name);
    }
  }

  /**
   * A keyword that names a variable, property, parameter, temp-table field, method or function is an identifier there
   * and wherever the name is used (a variable's name followed by a parenthesis stays a function call; a method named after
   * a reserved keyword is called through an object, so the word alone stays the keyword), as is a member named after ::;
   * but for the keywords of an aggregate phrase and DESCENDING in a BY phrase.
   */
  private void markDefinedNames() {
    Set<String> variables = new HashSet<>();
    Set<String> methods = new HashSet<>();
    for (int zz = 1; zz + 1 < tokens.size(); zz++) {
      ABLNodeType type = tokens.get(zz).getNodeType();
      ABLNodeType prev = tokens.get(zz - 1).getNodeType();
      ABLNodeType next = tokens.get(zz + 1).getNodeType();
      String name = tokens.get(zz).getText().toUpperCase(Locale.ROOT);
      if ((next == ABLNodeType.AS || next == ABLNodeType.LIKE) && (prev == ABLNodeType.VARIABLE || prev == ABLNodeType.PARAMETER
          || prev == ABLNodeType.PROPERTY || prev == ABLNodeType.FIELD || prev == ABLNodeType.LEFTPAREN || prev == ABLNodeType.COMMA
          || prev == ABLNodeType.INPUT || prev == ABLNodeType.OUTPUT || prev == ABLNodeType.INPUTOUTPUT)) {
        variables.add(name);
      } else if ((next == ABLNodeType.LEFTPAREN && statementHead(zz) == ABLNodeType.METHOD)
          || (prev == ABLNodeType.FUNCTION && statementHead(zz) == ABLNodeType.FUNCTION)) {
        methods.add(name);
      } else if ((next == ABLNodeType.EQUAL || next == ABLNodeType.COMMA || next == ABLNodeType.PERIOD) && prev != ABLNodeType.EQUAL
          && statementHead(zz) == ABLNodeType.VAR) {
        variables.add(name);
      }
    }
    for (int zz = 0; zz < tokens.size(); zz++) {
      ProToken tok = tokens.get(zz);
      String name = tok.getText().toUpperCase(Locale.ROOT);
      ABLNodeType next = zz + 1 < tokens.size() ? tokens.get(zz + 1).getNodeType() : ABLNodeType.PERIOD;
      boolean call = next == ABLNodeType.LEFTPAREN && !(zz + 2 < tokens.size() && AGGREGATES.contains(tokens.get(zz + 2).getNodeType()));
      // At the start of a statement a keyword stays a keyword unless the name is assigned or is the object of a member
      boolean statement = (zz == 0 || tokens.get(zz - 1).getNodeType() == ABLNodeType.PERIOD || tokens.get(zz - 1).getNodeType() == ABLNodeType.LEXCOLON)
          && !EnumSet.of(ABLNodeType.EQUAL, ABLNodeType.OBJCOLON, ABLNodeType.DOUBLECOLON, ABLNodeType.LEFTBRACKET, ABLNodeType.LEFTPAREN).contains(next);
      if (tok.getNodeType().isKeyword() && (TOKEN_TYPES.get(tok.getNodeType()) == Proparse.KW || TOKEN_TYPES.get(tok.getNodeType()) == Proparse.UKW)
          && !statement && !isOption(zz) && ((methods.contains(name) && !tok.getNodeType().isReserved()) || (variables.contains(name) && !call)
              || (zz > 0 && tokens.get(zz - 1).getNodeType() == ABLNodeType.DOUBLECOLON))) {
        tok.setNodeType(ABLNodeType.ID);
        tok.setType(Proparse.ID);
      }
    }
  }

  /**
   * A keyword used as one: in an aggregate phrase of ACCUMULATE, DISPLAY or ACCUM, or DESCENDING after the expression of a
   * BY phrase.
   */
  private boolean isOption(int index) {
    ABLNodeType type = tokens.get(index).getNodeType();
    ABLNodeType prev = index > 0 ? tokens.get(index - 1).getNodeType() : ABLNodeType.PERIOD;
    if (AGGREGATES.contains(type)) {
      return prev == ABLNodeType.ACCUM || ((prev == ABLNodeType.LEFTPAREN || AGGREGATES.contains(prev))
          && (statementHead(index) == ABLNodeType.ACCUMULATE || statementHead(index) == ABLNodeType.DISPLAY));
    }
    boolean afterExpression = prev == ABLNodeType.ID || prev == ABLNodeType.RIGHTPAREN || prev == ABLNodeType.RIGHTBRACKET;
    for (int zz = index - 1; type == ABLNodeType.DESCENDING && afterExpression && zz > 0 && tokens.get(zz).getNodeType() != ABLNodeType.PERIOD
        && tokens.get(zz).getNodeType() != ABLNodeType.LEXCOLON; zz--) {
      if (tokens.get(zz).getNodeType() == ABLNodeType.BY) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first token of the statement that holds this token.
   */
  private ABLNodeType statementHead(int index) {
    int zz = index;
    while (zz > 0 && tokens.get(zz - 1).getNodeType() != ABLNodeType.PERIOD && tokens.get(zz - 1).getNodeType() != ABLNodeType.LEXCOLON) {
      zz--;
    }
    return tokens.get(zz).getNodeType();
  }

  /**
   * Arguments of a RUN statement written without parentheses are passed at compile time: each one
   * becomes a TYPELESS_TOKEN.
   */
  private void markTypelessTokens() {
    for (int zz = 1; zz < tokens.size(); zz++) {
      if (tokens.get(zz - 1).getNodeType() != ABLNodeType.RUN) {
        continue;
      }
      int depth = 0;
      for (int yy = zz + 1; yy < tokens.size() && tokens.get(yy).getNodeType() != ABLNodeType.PERIOD; yy++) {
        ProToken tok = tokens.get(yy);
        ABLNodeType prev = tokens.get(yy - 1).getNodeType();
        depth += tok.getNodeType() == ABLNodeType.LEFTPAREN ? 1 : (tok.getNodeType() == ABLNodeType.RIGHTPAREN ? -1 : 0);
        if (depth == 0 && (tok.getNodeType() == ABLNodeType.QSTRING || tok.getNodeType() == ABLNodeType.NUMBER
            || tok.getNodeType() == ABLNodeType.ID) && !prev.isKeyword()) {
          ProToken typeless = new ProToken(ABLNodeType.TYPELESS_TOKEN, tok.getText(), tok.getFileIndex(),
              tok.getFileName(), tok.getLine(), tok.getColumn(), tok.isMacroExpansion());
          typeless.setType(TOKEN_TYPES.get(ABLNodeType.TYPELESS_TOKEN));
          typeless.setHiddenBefore(tok.getHiddenBefore());
          tokens.set(yy, typeless);
        }
      }
    }
  }

  // --- TokenSource

  @Override
  public Token nextToken() {
    return tokens.get(Math.min(index++, tokens.size() - 1));
  }

  @Override
  public int getLine() {
    return tokens.get(Math.min(index, tokens.size() - 1)).getLine();
  }

  @Override
  public int getCharPositionInLine() {
    return tokens.get(Math.min(index, tokens.size() - 1)).getCharPositionInLine();
  }

  @Override
  public CharStream getInputStream() {
    return null;
  }

  @Override
  public String getSourceName() {
    return fileNames.get(0);
  }

  @Override
  public void setTokenFactory(TokenFactory<?> factory) {
    this.factory = factory;
  }

  @Override
  public TokenFactory<?> getTokenFactory() {
    return factory;
  }
}
