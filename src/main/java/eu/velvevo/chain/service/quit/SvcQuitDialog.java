/*
 * Turns a request's action code into a call on SvcQuit: KeepAlive resets the auto-stop countdown,
 * and Quit, which is also the default action, stops the server from a separate thread. Any other
 * code does nothing.
 */
package eu.velvevo.chain.service.quit;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import javax.servlet.http.HttpServletResponse;

public class SvcQuitDialog extends SvcDialogBase {
  public static final String CDACTION_QUIT = "Quit";
  @SafeCdAction
  public static final String CDACTION_KEEPALIVE = "KeepAlive";

  public static Object sPageResultat = new HttpRespSimpleStatus(HttpServletResponse.SC_OK);

  public SvcQuitDialog(SvcQuit pService) {
    super(pService);
  }

  @Override
  public final Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Every dialog answers with the same shared HTTP 200 status object, whatever action ran.
    return sPageResultat;
  }

  @Override
  protected final String getDefaultCdAction() {
    return CDACTION_QUIT;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (CDACTION_KEEPALIVE.equals(getCdAction())) {
      ((SvcQuit) fService).keepAlive();
    } else {
      if (CDACTION_QUIT.equals(getCdAction())) {
        ((SvcQuit) fService).quitApp();
      }
    }
    return this;
  }
}
