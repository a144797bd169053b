/*
 * Result that carries only an HTTP status, which SvcHandler sets on the response.
 */
package eu.velvevo.core.webdav;

/**
 * Dialog result answered with a bare HTTP status.
 */
public class HttpRespSimpleStatus {

  protected final int fStatus;

  public HttpRespSimpleStatus(int pStatus) {
    fStatus = pStatus;
  }

  public int getStatus() {
    return fStatus;
  }
}
