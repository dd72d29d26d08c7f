/*
 * Fails a send future on 410 Gone, carrying the context object the caller passed to Sender.send,
 * or null.
 */
package net.torrevia.wns.server;

public class ChannelExpiredException extends Exception {
  private Object context;

  public ChannelExpiredException() {}

  public ChannelExpiredException(final Object requestContext) {
    this.context = requestContext;
  }

  public Object getContext() {
    return this.context;
  }
}
