/*
 * Compile-time constants shared across the tunnel: a version number, four one-byte message type
 * codes, request limits and timeouts, a segment length and a session key name.
 */
package ro.galrifen.httptunnel;

public interface Constants {
	public static final int VERSION = 1;

	public final static byte MESSAGE_TYPE_OPEN = 0;

	public final static byte MESSAGE_TYPE_CLOSE = 1;

	public final static byte MESSAGE_TYPE_DATA = 2;

	public final static byte MESSAGE_TYPE_PENDING = 3;

	public final static int MAX_PENDING_REQUESTS = 6;
	
	public final static int PEND_REQUEST_TIMEOUT = 20;

	public final static int DATA_SEGMENT_LENGTH = 4*1024;

	public final static String TUNNEL_SESSIONID = "TunnelSessionId";

	public final static boolean DEBUG = false;

}
