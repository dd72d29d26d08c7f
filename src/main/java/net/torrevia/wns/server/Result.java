/*
 * Wraps the WNS response headers of one accepted send together with the context object given to
 * Sender.send; Sender's ResponseHandler creates it only for 200 and 204 replies.
 */
package net.torrevia.wns.server;

import net.torrevia.wns.server.internal.WnsResponseHeader;

public class Result {
  private final Object context;
  private final WnsResponseHeader header;

  /**
   * Package-private, so results come only from Sender.
   */
  Result(final Object context, final WnsResponseHeader header) {
    this.context = context;
    this.header = header;
  }

  public String getMessageId() {
    return this.header.msgID;
  }

  public String getStatus() {
    return this.header.status;
  }

  public String getError() {
    return this.header.errorDescription;
  }

  public String getDeviceStatus() {
    return this.header.deviceConnectionStatus;
  }

  public String getDebugTrace() {
    return this.header.debugTrace;
  }

  /**
   * Success means the X-WNS-Status value is exactly received; a channelthrottled reply still
   * arrives as a Result but reports false here.
   */
  public boolean isSuccess() {
    return this.header.status.equals("received");
  }

  public boolean isThrottled() {
    return this.header.status.equals("channelthrottled");
  }

  public Object getContext() {
    return this.context;
  }

  @Override
  public String toString()
  {
    return "X-WNS-Debug-Trace: " + this.header.debugTrace +
        "\n X-WNS-DeviceConnectionStatus: " + this.header.deviceConnectionStatus +
        "\n X-WNS-Error-Description: " + this.header.errorDescription +
        "\n X-WNS-Msg-ID: " + this.header.msgID +
        "\n X-WNS-Status: " + this.header.status;
  }
}
