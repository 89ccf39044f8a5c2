/*
 * Runs each schema-dump rule over one shared .df text through Analysis.issues and compares the
 * exact "file:line:message" list that rule reports. Every test reads the same fixture, so the
 * expected line numbers are positions of ADD statements in it. Two tests also pass rule settings,
 * to show that a rule which reports nothing under its defaults does report once a property is set.
 */
package eu.dalderix.database.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

class DumpFileChecksTest {
  private static final String DF = String.join("\n",
      "ADD SEQUENCE \"next_cust\"",
      "  INITIAL 0",
      "",
      "ADD TABLE \"Customer\"",
      "  AREA \"Schema Area\"",
      "",
      "ADD FIELD \"Name\" OF \"Customer\" AS character",
      "  FORMAT \"x(30)\"",
      "  MAX-WIDTH 60",
      "",
      "ADD FIELD \"Phone\" OF \"Customer\" AS character",
      "  FORMAT \"x(20)\"",
      "  MAX-WIDTH 80",
      "  EXTENT 3",
      "",
      "ADD INDEX \"Name\" ON \"Customer\"",
      "  AREA \"Schema Area\"",
      "  INDEX-FIELD \"Name\" ASCENDING",
      "",
      "ADD INDEX \"Phone\" ON \"Customer\"",
      "  AREA \"Index Area\"",
      "  INDEX-FIELD \"Phone\" ASCENDING",
      "",
      "ADD TABLE \"Order\"",
      "  AREA \"Data Area\"",
      "",
      ".",
      "PSC",
      "cpstream=UTF-8",
      ".",
      "0000000512",
      "");

  @Test
  void defaultArea() throws Exception {
    // Only objects placed in "Schema Area" are reported: table Customer and index Name. Index
    // Phone (Index Area) and table Order (Data Area) are not.
    assertEquals(List.of("db.df:4:Table Customer is in the Schema Area", "db.df:16:Index Name of table Customer is in the Schema Area"),
        Analysis.issues(DefaultArea.class, "db.df", DF));
  }

  @Test
  void defaultSqlWidth() throws Exception {
    // Name has format x(30) and MAX-WIDTH 60, twice the 30 characters of its format, and is
    // reported. Phone, with x(20) and MAX-WIDTH 80, is not.
    assertEquals(List.of("db.df:7:Field Name of table Customer keeps the default SQL width 60"),
        Analysis.issues(DefaultSqlWidthAnalyzer.class, "db.df", DF));
  }

  @Test
  void extents() throws Exception {
    assertEquals(List.of("db.df:11:Field Phone of table Customer has 3 extents"), Analysis.issues(ExtentsAnalyzer.class, "db.df", DF));
    // A rule that fails on a file that the grammar can't fully read stops neither the others nor the analysis
    String broken = DF.replace("MAX-WIDTH 60", "MAX-WIDTH");
    assertEquals(List.of("db.df:11:Field Phone of table Customer has 3 extents"), Analysis.issues(ExtentsAnalyzer.class, "db.df", broken));
  }

  @Test
  void noIndexes() throws Exception {
    assertEquals(List.of("db.df:24:Table Order has no index"), Analysis.issues(NoIndexes.class, "db.df", DF));
  }

  @Test
  void objectNaming() throws Exception {
    // With this pattern only next_cust fails, as it starts in lower case and holds an underscore;
    // Customer, Order, Name and Phone all match.
    assertEquals(List.of("db.df:1:Sequence name next_cust doesn't match naming conventions"),
        Analysis.issues(ObjectNaming.class, Map.of("ObjectNaming.format", "^[A-Z][A-Za-z0-9]*$"), "db.df", DF));
    // Without the property the rule reports nothing on this dump.
    assertEquals(List.of(), Analysis.issues(ObjectNaming.class, "db.df", DF));
  }

  @Test
  void tooManyIndexes() throws Exception {
    // A limit of 1 flags Customer, which has indexes Name and Phone, at its ADD TABLE line; Order
    // has none. Under the default limit the same dump gives no issue.
    assertEquals(List.of("db.df:4:Table Customer has 2 indexes, more than 1"),
        Analysis.issues(TooManyIndexes.class, Map.of("TooManyIndexes.maxIndexes", "1"), "db.df", DF));
    assertEquals(List.of(), Analysis.issues(TooManyIndexes.class, "db.df", DF));
  }
}
