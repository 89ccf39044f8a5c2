// Stand-in for the ABL parser library's root node of a parse unit.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;

public class ProgramRootNode extends StatementBlockNode {

  public ProgramRootNode() {
    super(ABLNodeType.PROGRAM_ROOT, null);
  }

  @Override
  public int getColumn() {
    return 0;
  }
}
