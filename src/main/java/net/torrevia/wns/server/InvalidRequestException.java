package net.torrevia.wns.server;

/**
 * Set on a send future when the notification endpoint answers 400 Bad Request or 413 Request
 * Entity Too Large.
 */
public class InvalidRequestException extends Exception {

}
