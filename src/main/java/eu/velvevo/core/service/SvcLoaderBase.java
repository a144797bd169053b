/*
 * Reads one XML service source with SAX, acting as its own handler. loadService resets the
 * per-source fields, parses, and returns whatever fCurrentService holds at the end, or null if
 * nothing set it. startElement counts each element and passes it to xStartElement, which
 * subclasses override to build the service.
 */
package eu.velvevo.core.service;

import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit une source XML de service et déclare le service dans l'univers.
 */
public abstract class SvcLoaderBase extends DefaultHandler {

  protected Map<String, SvcBase> fUniverse;

  protected SvcBase fCurrentService;

  protected Path fCurrentSrcNode;

  protected int fCountElt;

  public SvcBase loadService(Map<String, SvcBase> pUniverse, Path pSrc) throws Exception {
    fUniverse = pUniverse;
    fCurrentSrcNode = pSrc;
    fCurrentService = null;
    fCountElt = 0;
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    vFactory.newSAXParser().parse(pSrc.toFile(), this);
    return fCurrentService;
  }

  public Path getCurrentSrcNode() {
    return fCurrentSrcNode;
  }

  /**
   * fCountElt is never decremented, so this is true only from the root's start until the next
   * element starts.
   */
  protected boolean isRootElt() {
    return fCountElt == 1;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    fCountElt++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAttributes);
    } catch (Exception e) {
      // SAXExceptions pass through unchanged, and any other exception is wrapped, so the parse
      // stops either way.
      throw e instanceof SAXException ? (SAXException) e : new SAXException(e);
    }
  }

  /**
   * Nested elements: nothing to do here.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return true;
  }
}
