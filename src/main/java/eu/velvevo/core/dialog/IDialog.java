/*
 * A dialog is executed first, and then asked for its result.
 */
package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.IExecFrame;

public interface IDialog {

  IDialog executeDialog() throws Exception;

  Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame);
}
