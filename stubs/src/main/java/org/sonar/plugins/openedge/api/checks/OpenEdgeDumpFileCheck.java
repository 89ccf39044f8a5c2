// Stand-in for the OpenEdge plug-in's base class of the rules that read .df schema dump files.
package org.sonar.plugins.openedge.api.checks;

import org.sonar.api.batch.fs.InputFile;

import eu.dalderix.antlr.database.DumpFileGrammarParser;

public abstract class OpenEdgeDumpFileCheck extends OpenEdgeCheck {

  /**
   * Called for each .df file of the project with its parse tree.
   */
  public abstract void execute(InputFile file, DumpFileGrammarParser.DumpContext tree);
}
