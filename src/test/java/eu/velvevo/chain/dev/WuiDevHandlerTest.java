/*
 * Checks the dev handler over HTTP. Each test starts the program on a fresh temporary dev core,
 * writes files into it, and compares what a GET returns, and the server is stopped after each
 * test.
 */
package eu.velvevo.chain.dev;

import static eu.velvevo.chain.jetty.TestServer.getBytes;
import static eu.velvevo.chain.jetty.TestServer.send;
import static eu.velvevo.chain.jetty.TestServer.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.chain.jetty.InitAppScBean;
import eu.velvevo.chain.jetty.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WuiDevHandlerTest {

  @TempDir
  Path fDevCore;

  @BeforeEach
  void start() throws Exception {
    TestServer.start(fDevCore);
  }

  @AfterEach
  void stop() throws Exception {
    InitAppScBean.getServer().stop();
  }

  String get(String pPath) throws Exception {
    return send("GET", pPath).body();
  }

  @Test
  void mapsEachKind() throws Exception {
    write(fDevCore.resolve("WuiR_foo/dist/r.txt"), "res");
    write(fDevCore.resolve("Tst_Foo/qa/foo/t.txt"), "qa");
    write(fDevCore.resolve("WuiA_Client/ui/client/a.txt"), "wuia");
    write(fDevCore.resolve("Wui_Editor/ui/editor/e.txt"), "wui");
    write(fDevCore.resolve("Wui_Editor/ui/editor/b.txt"), "source");
    write(fDevCore.resolve("Wui_Editor/~bin/ui/editor/b.txt"), "bin");
    // /@res@/foo/ maps to the dist folder of WuiR_foo.
    assertEquals("res", get("/@res@/foo/r.txt"));
    // The name after @qa@ is the folder under qa, foo here, not the project's name Tst_Foo.
    assertEquals("qa", get("/@qa@/foo/t.txt"));
    assertEquals("wuia", get("/@ui@/client/a.txt"));
    assertEquals("wui", get("/@ui@/editor/e.txt"));
    // The same path exists under ~bin and in the source tree, and the ~bin copy is the one served.
    assertEquals("bin", get("/@ui@/editor/b.txt"));
  }

  @Test
  void oldWebFirstProjectWins() throws Exception {
    write(fDevCore.resolve("Web_Commons/a.txt"), "commons");
    write(fDevCore.resolve("Web_Desk/a.txt"), "desk");
    write(fDevCore.resolve("Web_Site/b.txt"), "site");
    // a.txt exists in both Web_Commons and Web_Desk and the Web_Commons copy is expected, while
    // b.txt, found only in Web_Site, is still served.
    assertEquals("commons", get("/~static/a.txt"));
    assertEquals("site", get("/~static/b.txt"));
  }

  @Test
  void filtersObjCharsOfJsOnly() throws Exception {
    String vText = "a\uFFFCb\uFFFC;c\uFFFC?x=1;d\\uFFFCe \uFFFC§conf;skin.url\uFFFC";
    write(fDevCore.resolve("Wui_Editor/ui/editor/x.js"), vText);
    write(fDevCore.resolve("Wui_Editor/ui/editor/x.txt"), vText);
    assertEquals("abcde /~static/skin", get("/@ui@/editor/x.js"));
    // The .txt file with the same text comes back unchanged.
    assertEquals(vText, get("/@ui@/editor/x.txt"));
  }

  @Test
  void keepsBinaryAndSplitCharsOfStatic() throws Exception {
    // Larger than the output buffer: written in chunks that split characters and markers.
    write(fDevCore.resolve("Web_Commons/big.js"), "é\uFFFC".repeat(20000));
    byte[] vImage = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, 0, (byte) 0xE9};
    Files.write(fDevCore.resolve("Web_Commons/i.png"), vImage);
    // The 20000 é survive the chunking with every marker removed, so the .js filter also applies
    // under ~static.
    assertEquals("é".repeat(20000), get("/~static/big.js"));
    // The image bytes come back identical.
    assertArrayEquals(vImage, getBytes("/~static/i.png"));
  }

  @Test
  void answers404() throws Exception {
    write(fDevCore.resolve("Wui_Editor/ui/editor/x.js"), "x");
    // Without the second @, the existing x.js is not served, and a missing file also gets 404.
    assertEquals(404, send("GET", "/@ui/editor/x.js").statusCode());
    assertEquals(404, send("GET", "/@ui@/editor/y.js").statusCode());
    // A file outside the dev core, such as this project's pom.xml, is not served.
    Path vPom = Path.of("pom.xml").toAbsolutePath();
    assertEquals(404, send("GET", "/~static/" + vPom).statusCode());
    // Here an absolute path sits between the @ signs.
    assertEquals(404, send("GET", "/@" + vPom.getParent().getParent() + "@/" + vPom.getParent().getFileName() + "/pom.xml").statusCode());
  }
}
