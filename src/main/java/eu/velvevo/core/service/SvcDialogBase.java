/*
 * Base service dialog: keeps its service and the request's action, runs the subclass's
 * xExecuteDialog, and finds out by reflection whether the action is safe.
 */
package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;

import java.lang.reflect.Field;

public abstract class SvcDialogBase implements ISvcDialog {

  protected final SvcBase fService;

  protected String fCdAction;

  public SvcDialogBase(SvcBase pService) {
    fService = pService;
  }

  @Override
  public void setCdAction(String pCdAction) {
    fCdAction = pCdAction;
  }

  /**
   * Action of the request, else the dialog's default one.
   */
  public String getCdAction() {
    // A null action, as from a request without cdaction, selects the default one.
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public boolean isSafeCdAction() throws Exception {
    for (Field vField : getClass().getFields()) {
      // Public fields, inherited ones included, count when they carry the annotation and hold a
      // static value equal to the action.
      if (vField.isAnnotationPresent(SafeCdAction.class) && getCdAction().equals(vField.get(null)))
        return true;
    }
    return false;
  }

  @Override
  public IDialog executeDialog() throws Exception {
    return xExecuteDialog();
  }

  protected abstract String getDefaultCdAction();

  protected abstract IDialog xExecuteDialog() throws Exception;
}
