/*
 * Its name() is passed as the request method string, so every constant must be a valid HTTP method
 * name.
 */
package net.ixrivan.fensator.network;

/**
 * HTTP method of an HttpRequest.
 */
public enum HttpMethod {
	GET
}
