/*
 * Service base: makes dialogs and registers itself under a code, replacing any service already
 * there.
 */
package eu.velvevo.core.service;

import java.util.Map;

public abstract class SvcBase {

  public abstract ISvcDialog newDialog();

  /**
   * Déclare ce service dans l'univers sous le code donné.
   */
  public SvcBase declareInUniverse(Map<String, SvcBase> pUniverse, String pCode) {
    pUniverse.put(pCode, this);
    return this;
  }
}
