package net.torrevia.wns.server.messages.elements;

/**
 * The token endpoint's 400 JSON, for example {"error":"invalid_client"}.
 */
public class WNSOAuthError {
  /**
   * SenderTest expects "invalid_client" to fail auth with InvalidClientException.
   */
  public String error;
}
