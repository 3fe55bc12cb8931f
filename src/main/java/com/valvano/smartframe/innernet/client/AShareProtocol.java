/*
 * Protocol constants: port, remote photo cache size, service type, message length limit and the
 * content-length header name.
 */
package com.valvano.smartframe.innernet.client;

public final class AShareProtocol {
	public static final int PORT = 8860;

	public static final int CACHE_SIZE = 3;
	public static final String TYPE = "com.valvano.smartFrame";

	static final int MAX_MSG_LEN = 65536;

	static final String ContentLength = "ContLen";
}
