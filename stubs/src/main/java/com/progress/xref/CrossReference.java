// Stand-in for the compiler's XREF model: the XML cross-reference file that the OpenEdge compiler
// writes for a source file, kept as a DOM document.
package com.progress.xref;

import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CrossReference {
  private final Document document;

  public CrossReference(Document document) {
    this.document = document;
  }

  /**
   * Null for an empty cross-reference.
   */
  public Document getDocument() {
    return document;
  }

  public static CrossReference read(Path file) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return new CrossReference(factory.newDocumentBuilder().parse(file.toFile()));
    } catch (ParserConfigurationException | SAXException caught) {
      throw new IOException("Invalid XREF file " + file, caught);
    }
  }
}
