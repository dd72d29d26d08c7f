/*
 * Fails a send future when the notification endpoint answers 401 Unauthorized.
 */
package net.torrevia.wns.server;

public class AuthenticationFailedException extends Exception {

}
