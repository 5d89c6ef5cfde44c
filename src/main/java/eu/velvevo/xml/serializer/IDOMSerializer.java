/*
 * Contract for writing a whole DOM Document somewhere.
 */
package eu.velvevo.xml.serializer;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Sérialise un document DOM.
 */
public interface IDOMSerializer
{

  void serialize(Document pDocument) throws IOException;
}
