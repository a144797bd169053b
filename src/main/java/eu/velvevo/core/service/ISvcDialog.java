/*
 * Service dialog: its action is set before the safety check and the execution.
 */
package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;

public interface ISvcDialog extends IDialog {

  void setCdAction(String pCdAction);

  /**
   * True when the dialog's action is marked @SafeCdAction.
   */
  boolean isSafeCdAction() throws Exception;
}
