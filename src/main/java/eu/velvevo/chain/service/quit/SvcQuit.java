package eu.velvevo.chain.service.quit;

import eu.velvevo.chain.jetty.InitAppScBean;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import org.eclipse.jetty.server.Server;

/**
 * Service permmettant de lancer un arrêt de l'application web.
 */
public class SvcQuit extends SvcBase {

  /**
   * Gestion de l'arrêt automatisé de l'app si elle n'a pas été accédée depuis un certain temps.
   */
  protected XAutoKiller fAutoKiller = null;

  /**
   * Quits the app once three cycles pass without a reset. With 30 000 ms, that is 90 to 120 s
   * after the last keepAlive.
   */
  protected class XAutoKiller implements Runnable {
    protected long fTimeSleep = 30 * 1000;
    protected int fCountCycle = 0;

    @Override
    public void run() {
      boolean vOk = true;
      while (true) {
        if (vOk) {
          // Shares the lock with resetCountCycle, so a reset cannot interleave with an increment.
          synchronized (this) {
            if (fCountCycle < 3) {
              fCountCycle++;
            } else {
              quitApp();
              return;
            }
          }
        }
        try {
          Thread.sleep(fTimeSleep);
          vOk = true;
        } catch (Throwable e) {
          // An interrupted sleep does not count as a cycle.
          vOk = false;
        }
      }
    }

    public synchronized void resetCountCycle() {
      fCountCycle = 0;
    }
  }

  @Override
  public final ISvcDialog newDialog() {
    return new SvcQuitDialog(this);
  }

  /**
   * Cette méthode provoque l'arrêt de l'application web qui héberge le service.
   * Les actions sont réalisées par un thread externe.
   */
  public void quitApp() {
    try {
      final Server vServer = InitAppScBean.getServer();
      if (vServer != null) {
        // The server is stopped from a separate thread, so the caller, possibly a request on that
        // server, returns without waiting.
        new Thread() {
          @Override
          public void run() {
            try {
              vServer.stop();
            } catch (Exception e) {
              LogMgr.publishException(e, "Stopping web server failed.");
            }
          }
        }.start();
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
  }

  public void keepAlive() {
    XAutoKiller vAutoKiller = fAutoKiller;
    if (vAutoKiller != null) {
      vAutoKiller.resetCountCycle();
    }
  }

  /**
   * À appeler via le loader pour configurer l'arrêt automatique.
   *
   * @param pTime
   *          temps entre les checks
   */
  public void setCycleAutoKill(long pTime) {
    // A time of zero or less is ignored. Only the first positive call starts a thread; later calls
    // change just the sleep time.
    if (pTime > 0) {
      if (fAutoKiller == null) {
        fAutoKiller = new XAutoKiller();
        fAutoKiller.fTimeSleep = pTime;
        Thread vThread = new Thread(fAutoKiller, "ScenariAutoKill");
        // Daemon, so this thread never keeps the JVM alive.
        vThread.setDaemon(true);
        vThread.start();
      } else {
        fAutoKiller.fTimeSleep = pTime;
      }
    }
  }
}
