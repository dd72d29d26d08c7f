package net.torrevia.wns.server;

/**
 * Set on a token or send future when the endpoint fails in a way worth retrying; both retry
 * executors retry on it.
 */
public class ServerFailedException extends Exception {

  /**
   * Only the message is kept; no status code travels with it.
   */
  public ServerFailedException(final String message) {
    super(message);
  }
}
