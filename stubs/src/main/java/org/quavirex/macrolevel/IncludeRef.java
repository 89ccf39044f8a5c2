// Stand-in for the ABL parser library's include reference, with its arguments and the preprocessor events of the included file.
package org.quavirex.macrolevel;

import java.util.ArrayList;
import java.util.List;

public class IncludeRef extends MacroRef implements MacroEvent {
  public final List<MacroEvent> macroEventList = new ArrayList<>();
  private final List<MacroDef> args = new ArrayList<>();
  private final String fileRefName;
  private final MacroPosition position;
  private int fileIndex;

  /**
   * @param fileRefName File name as written in the reference
   * @param position Where the reference stands
   */
  public IncludeRef(String fileRefName, MacroPosition position) {
    this.fileRefName = fileRefName;
    this.position = position;
  }

  public void addArg(MacroDef arg) {
    args.add(arg);
  }

  public List<MacroDef> getArgs() {
    return args;
  }

  /**
   * The argument, 1 to numArgs().
   */
  public MacroDef getArgNumber(int num) {
    return args.get(num - 1);
  }

  public int numArgs() {
    return args.size();
  }

  public String getFileRefName() {
    return fileRefName;
  }

  public MacroPosition getPosition() {
    return position;
  }

  public int getLine() {
    return position.getLine();
  }

  /**
   * Index of the included file, 0 for the main file.
   */
  public int getFileIndex() {
    return fileIndex;
  }

  public void setFileIndex(int fileIndex) {
    this.fileIndex = fileIndex;
  }
}
