// Stand-in for the ABL parser library's schema: the databases of a project, read from their .df files.
package org.quavirex.core.schema;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarLexer;
import eu.dalderix.antlr.database.DumpFileGrammarParser;
import eu.dalderix.pct.elements.DataType;

public class Schema {
  private static final Logger LOGGER = LoggerFactory.getLogger(Schema.class);
  private final List<IDatabase> databases;

  public Schema(IDatabase... databases) {
    this.databases = Arrays.asList(databases);
  }

  /**
   * A database named like the .df file, with the tables, fields and indexes that the file adds; a
   * statement that can't be read is logged and left out. A byte-order mark is skipped.
   */
  public static Database readDumpFile(Path dumpFile, Charset charset) throws IOException {
    String fileName = dumpFile.getFileName().toString();
    Database db = new Database(fileName.substring(0, fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.')));
    DumpFileGrammarParser parser = new DumpFileGrammarParser(
        new CommonTokenStream(new DumpFileGrammarLexer(CharStreams.fromString(
            new String(Files.readAllBytes(dumpFile), charset).replaceFirst("^\uFEFF", ""), dumpFile.toString()))));
    parser.dump().accept(new DumpFileGrammarBaseVisitor<Void>() {
      private Table.Index index;

      @Override
      public Void visitDump_type(DumpFileGrammarParser.Dump_typeContext ctx) {
        try {
          return visitChildren(ctx);
        } catch (RuntimeException caught) {
          LOGGER.error("{}:{} can't be read into the schema: {}", dumpFile, ctx.getStart().getLine(), caught.toString());
          return null;
        }
      }

      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        db.tables.add(new Table(unquote(ctx.QUOTED_STRING().getText()), ITable.DB_TABLE, db, false));
        return null;
      }

      @Override
      public Void visitAddField(DumpFileGrammarParser.AddFieldContext ctx) {
        Table table = db.lookupTable(unquote(ctx.QUOTED_STRING(1).getText()));
        if (table != null) {
          table.addField(unquote(ctx.QUOTED_STRING(0).getText()), DataType.get(ctx.UNQUOTED().getText()));
        }
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        Table table = db.lookupTable(unquote(ctx.QUOTED_STRING(1).getText()));
        index = null;
        if (table != null) {
          boolean unique = ctx.indexOption().stream().anyMatch(DumpFileGrammarParser.IndexUniqueContext.class::isInstance);
          index = table.addIndex(unquote(ctx.QUOTED_STRING(0).getText()), unique);
        }
        return visitChildren(ctx);
      }

      @Override
      public Void visitIndexField(DumpFileGrammarParser.IndexFieldContext ctx) {
        if (index != null) {
          index.addField(unquote(ctx.QUOTED_STRING().getText()));
        }
        return null;
      }
    });
    return db;
  }

  static String unquote(String str) {
    return str.substring(1, str.length() - 1).replace("\"\"", "\"");
  }

  /**
   * A database table by name, optionally qualified with the database name; a unique abbreviation of
   * the table name is accepted, as the compiler does.
   */
  public ITable lookupTable(String name) {
    int dot = name.indexOf('.');
    String dbName = dot > 0 ? name.substring(0, dot) : null;
    String tableName = name.substring(dot + 1);
    ITable found = null;
    for (IDatabase db : databases) {
      if ((db instanceof Database) && (dbName == null || dbName.equalsIgnoreCase(db.getName()))) {
        Table t = ((Database) db).lookupTable(tableName);
        if (t != null && t.getName().equalsIgnoreCase(tableName)) {
          return t;
        }
        found = found == null ? t : found;
      }
    }
    return found;
  }

  public static class Database implements IDatabase {
    private final String name;
    private final List<Table> tables = new ArrayList<>();

    public Database(String name) {
      this.name = name;
      // The metaschema table that every database has
      tables.add(new Table("_db", ITable.DB_TABLE, this, false));
    }

    @Override
    public String getName() {
      return name;
    }

    Table lookupTable(String tableName) {
      String lower = tableName.toLowerCase(Locale.ROOT);
      // When several tables start with the name, the last one is taken in this stub, while ABL
      // rejects an ambiguous abbreviation of a table name.
      Table prefixed = null;
      for (Table t : tables) {
        if (t.getName().equalsIgnoreCase(tableName)) {
          return t;
        }
        if (t.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
          prefixed = t;
        }
      }
      return prefixed;
    }
  }
}
