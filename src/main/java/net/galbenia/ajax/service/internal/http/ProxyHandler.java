/*
 * Keeps one static, process-wide flag that each setter call overwrites.
 */
package net.galbenia.ajax.service.internal.http;

public class ProxyHandler {

	private static boolean directProxyMode;

	public static void setDirectProxyMode(boolean direct) {
		directProxyMode = direct;
	}

}
