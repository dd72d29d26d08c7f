package net.torrevia.wns.server.messages.elements;

/**
 * The token endpoint's 200 JSON; Sender reads only the access token and ignores the rest.
 */
public class WnsOAuthToken {
  /**
   * The snake-case name matches the JSON key access_token.
   */
  public String access_token;
}
