package org.mitatix.jigle;

/**
 * What WiGLE asks of the program that hosts it.
 */
public interface JiGLEControl
{
	/**
	 * Logs in to WiGLE.net with the user's credentials, when there are any.
	 */
	public void doLogin();
	
	/**
	 * Ends the program with the given exit code.
	 */
	public void shutdown(int code);
}
