/*
 * Reads the five X-WNS response headers into public fields once, when constructed, so later code
 * reads plain strings rather than the response.
 */
package net.torrevia.wns.server.internal;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The X-WNS headers of one response; a field is null where its header is absent.
 */
public class WnsResponseHeader {
  public String msgID;
  public String status;
  public String errorDescription;
  public String deviceConnectionStatus;
  public String debugTrace;

  public WnsResponseHeader(final HttpResponse response) {
    this.msgID = value(response, "X-WNS-Msg-ID");
    this.status = value(response, "X-WNS-Status");
    this.errorDescription = value(response, "X-WNS-Error-Description");
    this.deviceConnectionStatus = value(response, "X-WNS-DeviceConnectionStatus");
    this.debugTrace = value(response, "X-WNS-Debug-Trace");
  }

  /**
   * Takes the first header of that name, which HttpCore matches without regard to case; any
   * repeated header of the same name is ignored.
   */
  private static String value(final HttpResponse response, final String name) {
    Header header = response.getFirstHeader(name);
    return header == null ? null : header.getValue();
  }
}
