/*
 * Reads the root element of a service declaration. Its code attribute declares a new SvcQuit in
 * the universe under that code, and an optional cycleAutoKill attribute sets the sleep time in
 * milliseconds between auto-stop checks. Nested elements go to the base loader.
 */
package eu.velvevo.chain.service.quit;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcQuitLoader extends SvcLoaderBase{
  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      if (vCode != null) {
        try {
          fCurrentService = new SvcQuit().declareInUniverse(fUniverse, vCode);
        } catch (Exception e) {
          LogMgr.publishException(e, "Le chargement du service '" + vCode + "' a échoué lors de la lecture de la source '" + getCurrentSrcNode() + "'.");
        }
      } else {
        LogMgr.publishException("Un tag '" + pLocalName + "' du document source [" + getCurrentSrcNode() + "] n'a pas pas d'attribut 'code'.");
      }

      String vCycleAutoKill = pAttributes.getValue("cycleAutoKill");
      if (vCycleAutoKill != null) {
        // Parse errors and any exception from this call are logged, not rethrown, so loading goes
        // on; values of zero or less leave auto-stop unchanged.
        try {
          ((SvcQuit) fCurrentService).setCycleAutoKill(Long.parseLong(vCycleAutoKill));
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
