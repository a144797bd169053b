/*
 * Runs InitAppScBean.main in this JVM with port 0, reads back the port Jetty bound, and sends
 * requests to it. The port is static, so only one server can run at a time.
 */
package eu.velvevo.chain.jetty;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the program as its users do and speaks HTTP to it.
 */
public class TestServer {

  /**
   * Fixed to HTTP/1.1, so the client makes no attempt to upgrade to HTTP/2.
   */
  static final HttpClient sClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  static int sPort;

  public static void start(Path pDevCore, String... pSources) throws Exception {
    List<String> vArgs = new ArrayList<>(List.of("0", pDevCore.toString()));
    // Each source becomes a file in the dev core, named after its argument index, so the first one
    // is svc2.xml.
    for (String vSource : pSources)
      vArgs.add(write(pDevCore.resolve("svc" + vArgs.size() + ".xml"), vSource).toString());
    InitAppScBean.main(vArgs.toArray(new String[0]));
    // With port 0 the OS picks the port, so the real port is known only after start.
    sPort = ((ServerConnector) InitAppScBean.getServer().getConnectors()[0]).getLocalPort();
  }

  public static HttpResponse<String> send(String pMethod, String pPath) throws Exception {
    URI vUri = URI.create("http://localhost:" + sPort + pPath);
    // Any method is sent with an empty body, and the response body is read as a string.
    return sClient.send(HttpRequest.newBuilder(vUri).method(pMethod, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
  }

  public static byte[] getBytes(String pPath) throws Exception {
    URI vUri = URI.create("http://localhost:" + sPort + pPath);
    return sClient.send(HttpRequest.newBuilder(vUri).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
  }

  public static Path write(Path pFile, String pText) throws Exception {
    Files.createDirectories(pFile.getParent());
    return Files.writeString(pFile, pText);
  }

  /** Waits at most 5 s for the server to stop. */
  public static boolean waitStopped() throws Exception {
    for (int i = 0; i < 100 && !InitAppScBean.getServer().isStopped(); i++)
      Thread.sleep(50);
    return InitAppScBean.getServer().isStopped();
  }
}
