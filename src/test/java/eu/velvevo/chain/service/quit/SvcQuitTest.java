/*
 * Drives the quit service through the running program. Each test starts the server with inline
 * service sources, checks it over HTTP or through the service's fields, and stops it afterwards.
 */
package eu.velvevo.chain.service.quit;

import static eu.velvevo.chain.jetty.TestServer.send;
import static eu.velvevo.chain.jetty.TestServer.waitStopped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.chain.jetty.InitAppScBean;
import eu.velvevo.chain.jetty.TestServer;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SvcQuitTest {

  @TempDir
  Path fDevCore;

  @AfterEach
  void stop() throws Exception {
    InitAppScBean.getServer().stop();
  }

  @Test
  void keepAliveByGetQuitByPostOnly() throws Exception {
    TestServer.start(fDevCore, "<service code='quit'/>");
    assertEquals(200, send("GET", "/s/quit?cdaction=KeepAlive").statusCode());
    // Without cdaction the default action is not safe, so a GET is refused with 405 and the server
    // keeps running.
    assertEquals(405, send("GET", "/s/quit").statusCode());
    assertTrue(InitAppScBean.getServer().isRunning());
    assertEquals(200, send("POST", "/s/quit").statusCode());
    // The POST got its 200 before the server went down.
    assertTrue(waitStopped());
  }

  @Test
  void autoKillStopsServer() throws Exception {
    TestServer.start(fDevCore, "<service code='quit' cycleAutoKill='100'/>");
    // No request is made: a cycleAutoKill of 100 alone stops the server.
    assertTrue(waitStopped());
  }

  @Test
  void keepAliveResetsCount() throws Exception {
    TestServer.start(fDevCore, "<service code='quit' cycleAutoKill='3600000'/>");
    SvcQuit.XAutoKiller vKiller = ((SvcQuit) InitAppScBean.getUniverse().get("quit")).fAutoKiller;
    for (int i = 0; i < 100 && vKiller.fCountCycle == 0; i++)
      Thread.sleep(50);
    // Waits up to 5 s for the first counted cycle, then expects a KeepAlive to bring the count
    // back to 0.
    assertEquals(1, vKiller.fCountCycle);
    assertEquals(200, send("GET", "/s/quit?cdaction=KeepAlive").statusCode());
    assertEquals(0, vKiller.fCountCycle);
  }

  @Test
  void loaderLogsBadSources() throws Exception {
    TestServer.start(fDevCore, "<service cycleAutoKill='100'/>", "<service code='quit' cycleAutoKill='abc'/>");
    // The source without a code is not declared, while the quit source with a non-numeric
    // cycleAutoKill is kept but gets no auto-killer, and startup still completes.
    assertEquals(Set.of("quit"), InitAppScBean.getUniverse().keySet());
    assertNull(((SvcQuit) InitAppScBean.getUniverse().get("quit")).fAutoKiller);
    // An undeclared code falls through every handler to a 404.
    assertEquals(404, send("GET", "/s/other?cdaction=KeepAlive").statusCode());
  }
}
