/*
 * Serves development files from a dev core directory through Jetty's ResourceHandler by mapping
 * two URL forms onto project folders. Paths like /@kind@/code/file become a project name and a
 * relative path. For every kind except res, the compiled copy under ~bin is tried before the
 * source copy. Paths under /~static/ are looked up in a fixed list of project folders.
 * setDevCorePath must run before requests arrive, because getResource resolves everything against
 * fDevCorePath. For .js files under /@ and for everything under /~static/, handle adds an output
 * interceptor that buffers the whole body and rewrites it before sending.
 */
package eu.velvevo.chain.dev;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpOutput;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WuiDevHandler extends ResourceHandler {

  static final String URL_FILTER = "/@";
  static final Pattern URL_RE = Pattern.compile("^/@(.+?)@/(.+?)/(.+)$");
  /**
   * Codes in this list take the "WuiA_" prefix instead of "Wui_", unless the kind is qa.
   */
  static final List<String> WUIA_PROJECTS = new ArrayList<>(List.of("client", "desktop"));

  static final String RES_KIND = "res";
  static final String TST_KIND = "qa";
  static final String OUT_DIR = "~bin";

  static final String OLDWEB_URL_FILTER = "/~static/";
  static final List<String> OLDWEB_PROJECTS = new ArrayList<>(List.of("Web_Commons", "Web_Desk", "Web_Site", "Web_Store"));

  protected Path fDevCorePath;

  @Override
  public Resource getResource(String pPath) {
    if (pPath.startsWith(URL_FILTER)) {
      Matcher vUrlMatcher = URL_RE.matcher(pPath);
      if (!vUrlMatcher.matches())
        return null;
      String vKind = vUrlMatcher.group(1);
      String vProjectCode = vUrlMatcher.group(2);
      String vFile = vUrlMatcher.group(3);

      String vProjectName;
      Path vProjectRelPath;
      if (vKind.equals(RES_KIND)) {
        // The code is used as is, with no capital: "/@res@/app/x.css" maps to WuiR_app/dist/x.css.
        vProjectName = "WuiR_" + vProjectCode;
        vProjectRelPath = Path.of("dist", vFile);
      } else {
        String vProjectType;
        if (vKind.equals(TST_KIND)) {
          vProjectType = "Tst_";
        } else if (WUIA_PROJECTS.contains(vProjectCode)) {
          vProjectType = "WuiA_";
        } else {
          vProjectType = "Wui_";
        }
        // Example: "/@js@/client/main.js" gives "WuiA_Client" and js/client/main.js, so the first
        // candidate is <core>/WuiA_Client/~bin/js/client/main.js.
        vProjectName = vProjectType + vProjectCode.substring(0, 1).toUpperCase() + vProjectCode.substring(1);
        vProjectRelPath = Path.of(vKind, vProjectCode, vFile);

        // ressource compilée ?
        File vEsmTargetPath = fDevCorePath.resolve(vProjectName).resolve(OUT_DIR).resolve(vProjectRelPath).toFile();
        Resource vEsmTargetRes = Resource.newResource(vEsmTargetPath);
        // A file is returned only if it exists and its path begins with fDevCorePath; otherwise
        // the lookup moves on.
        if (vEsmTargetRes.exists() && vEsmTargetPath.toPath().startsWith(fDevCorePath))
          return vEsmTargetRes;
      }

      // ressource de base ?
      File vTargetPath = fDevCorePath.resolve(vProjectName).resolve(vProjectRelPath).toFile();
      Resource vTargetRes = Resource.newResource(vTargetPath);
      if (vTargetRes.exists() && vTargetPath.toPath().startsWith(fDevCorePath))
        return vTargetRes;

    } else if (pPath.startsWith(OLDWEB_URL_FILTER)) {
      String vProjectRelPath = pPath.substring(OLDWEB_URL_FILTER.length());

      // Projects are tried in list order, and the first existing file wins.
      for (String vOldWebProjectName : OLDWEB_PROJECTS) {
        File vOldWebTargetPath = fDevCorePath.resolve(vOldWebProjectName).resolve(vProjectRelPath).toFile();
        Resource vOldWebTargetRes = Resource.newResource(vOldWebTargetPath);
        if (vOldWebTargetRes.exists() && vOldWebTargetPath.toPath().startsWith(fDevCorePath))
          return vOldWebTargetRes;
      }
    }

    // Null here means no project file exists for this path inside the dev core.
    return null;
  }

  @Override
  public void handle(String pTarget, Request pBaseRequest, HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException {
    if (pBaseRequest.isHandled())
      return;

    String vPath = pBaseRequest.getPathInfo();
    // && binds tighter than ||, so the .js test applies only to /@ paths, while every /~static/
    // path gets the interceptor.
    if (vPath.startsWith(URL_FILTER) && vPath.endsWith(".js") || vPath.startsWith(OLDWEB_URL_FILTER)) {
      HttpOutput vOut = pBaseRequest.getResponse().getHttpOutput();
      // The new interceptor wraps the current one, so the body passes through it before reaching
      // the rest of the chain.
      vOut.setInterceptor(new RemoveObjCharInterceptor(pBaseRequest.getHttpChannel(), vOut.getInterceptor()));
    }

    super.handle(pTarget, pBaseRequest, pRequest, pResponse);
  }

  public void setDevCorePath(String pPath) {
    fDevCorePath = Path.of(pPath);
    // The same directory also becomes the handler's base resource.
    super.setBaseResource(Resource.newResource(fDevCorePath));
  }

  /**
   * Collects every chunk of a response body, decodes the whole body as UTF-8, rewrites markers and
   * forwards the result as one final write.
   */
  public static class RemoveObjCharInterceptor implements HttpOutput.Interceptor {

    protected final HttpChannel fChannel;
    protected final HttpOutput.Interceptor fNext;
    protected final ByteArrayOutputStream fBuffer = new ByteArrayOutputStream();
    static final Pattern OBJ_CHAR_RE = Pattern.compile("(￼|\\\\uFFFC)(;|\\?.+?;)?");
    static final Pattern OLDWEB_CONF_RE = Pattern.compile("￼§conf;(skin|lib|back)\\.url￼");

    public RemoveObjCharInterceptor(HttpChannel pChannel, HttpOutput.Interceptor pNext) {
      fChannel = pChannel;
      fNext = pNext;
    }

    @Override
    public void write(ByteBuffer pData, boolean pComplete, Callback pCallback) {
      // Chunks are kept until the last one, so that no character or marker is split between two.
      byte[] vChunk = new byte[pData.remaining()];
      pData.get(vChunk);
      fBuffer.write(vChunk, 0, vChunk.length);
      // Non-final chunks are acknowledged at once without being forwarded.
      if (!pComplete) {
        pCallback.succeeded();
        return;
      }
      byte[] vBody = fBuffer.toByteArray();
      String vData;
      try {
        vData = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(vBody)).toString();
      } catch (CharacterCodingException e) {
        // Not UTF-8 text (an image, a font): sent unchanged.
        fNext.write(ByteBuffer.wrap(vBody), true, pCallback);
        return;
      }

      // This must run before the removal below, which would otherwise strip the leading marker and
      // break this pattern; "￼§conf;skin.url￼" becomes "/~static/skin".
      vData = OLDWEB_CONF_RE.matcher(vData).replaceAll("/~static/$1");
      vData = OBJ_CHAR_RE.matcher(vData).replaceAll("");

      // reset content-length
      fChannel.getResponse().setContentLength(-1);
      fNext.write(ByteBuffer.wrap(vData.getBytes(StandardCharsets.UTF_8)), pComplete, pCallback);
    }

    @Override
    public HttpOutput.Interceptor getNextInterceptor() {
      return fNext;
    }

    @Override
    public boolean isOptimizedForDirectBuffers() {
      return false;
    }
  }

}
