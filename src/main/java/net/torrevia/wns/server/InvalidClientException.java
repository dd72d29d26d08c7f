/*
 * Fails an auth future when the token endpoint answers 400 with error invalid_client.
 */
package net.torrevia.wns.server;

public class InvalidClientException extends Exception {

}
