// Stand-in for the ABL parser library's parser support: what the parser and the tree builder share.
package org.quavirex.proparse;

import org.quavirex.proparse.support.IProparseEnvironment;
import org.quavirex.refactor.RefactorSession;

import com.progress.xref.CrossReference;

public class ParserSupport {
  private final RefactorSession session;
  private final CrossReference xref;

  public ParserSupport(RefactorSession session, CrossReference xref) {
    this.session = session;
    this.xref = xref;
  }

  public IProparseEnvironment getProparseSession() {
    return session;
  }

  public CrossReference getCrossReference() {
    return xref;
  }
}
