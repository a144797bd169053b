/*
 * Starts the dev Jetty server in this JVM: main reads the port, the dev core path and any service
 * sources, fills a code-to-service universe, puts the dev handler and SvcHandler under a
 * statistics handler, and returns once the server has started. Server and universe are static, so
 * tests and services reach them through the getters, and both are null until main runs. SvcHandler
 * makes one dialog per request, refuses non-POST requests whose action is not safe, and copies the
 * dialog's status onto the response.
 */
package eu.velvevo.chain.jetty;

import eu.velvevo.chain.dev.WuiDevHandler;
import eu.velvevo.chain.service.quit.SvcQuitLoader;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.StatisticsHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Démarre le serveur de dev : <port> <devCorePath> [serviceSource.xml ...].
 */
public class InitAppScBean {

  /**
   * The part of the target after this prefix is the service code: /s/quit looks up "quit".
   */
  static final String SVC_URL_FILTER = "/s/";

  protected static Server sServer;

  protected static Map<String, SvcBase> sUniverse;

  public static Server getServer() {
    return sServer;
  }

  public static Map<String, SvcBase> getUniverse() {
    return sUniverse;
  }

  public static void main(String[] pArgs) throws Exception {
    // The server is known before the services load, so that an auto-kill firing early finds it.
    sServer = new Server(Integer.parseInt(pArgs[0]));
    sUniverse = new HashMap<>();
    // Arguments from index 2 on are service sources, each read by a new loader into the same map.
    for (int i = 2; i < pArgs.length; i++)
      new SvcQuitLoader().loadService(sUniverse, Path.of(pArgs[i]));

    WuiDevHandler vDevHandler = new WuiDevHandler();
    vDevHandler.setDevCorePath(pArgs[1]);
    // A stop waits for the requests in progress, so that a POST /s/quit still gets its answer.
    StatisticsHandler vStatsHandler = new StatisticsHandler();
    // The dev handler is asked first, and a request that neither handler marks handled falls
    // through to Jetty's 404.
    vStatsHandler.setHandler(new HandlerList(vDevHandler, new SvcHandler(sUniverse)));
    sServer.setHandler(vStatsHandler);
    // A stop waits at most 1000 ms for the requests in progress.
    sServer.setStopTimeout(1000);
    // Jetty's threads keep the JVM alive until the server stops.
    sServer.start();
  }

  /**
   * Answers /s/<code> with the dialog of the service declared under that code.
   */
  public static class SvcHandler extends AbstractHandler {

    protected final Map<String, SvcBase> fUniverse;

    public SvcHandler(Map<String, SvcBase> pUniverse) {
      fUniverse = pUniverse;
    }

    @Override
    public void handle(String pTarget, Request pBaseRequest, HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException {
      // A target outside /s/, or a code with no service, gives null.
      SvcBase vService = pTarget.startsWith(SVC_URL_FILTER) ? fUniverse.get(pTarget.substring(SVC_URL_FILTER.length())) : null;
      if (vService == null)
        return;
      pBaseRequest.setHandled(true);

      // Each request gets its own dialog, so the action of one request never reaches another.
      ISvcDialog vDialog = vService.newDialog();
      vDialog.setCdAction(pRequest.getParameter("cdaction"));
      try {
        if (!HttpMethod.POST.is(pRequest.getMethod()) && !vDialog.isSafeCdAction()) {
          pResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
        vDialog.executeDialog();
      } catch (Exception e) {
        throw new ServletException(e);
      }
      // The dialog's result must be an HttpRespSimpleStatus, asked for with no frame.
      pResponse.setStatus(((HttpRespSimpleStatus) vDialog.getDialogResult(null, null)).getStatus());
      // The answer is sent now: a stop, such as the one a quit starts, waits only for this handler.
      pBaseRequest.getResponse().closeOutput();
    }
  }
}
