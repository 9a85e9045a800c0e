package com.telmevio.greygalaxy;

/**
 * App wide constants and setting defaults.
 */
public final class Consts {
	//default for the saved enable_debug setting
	public static final boolean debugLoggingEnabledDef = false;
	
	//key shared with the backend for the login data, used when Util.decrypt is given no key
	public static final String defaultEncryptionKey = "greygalaxy-mobile-client";
}
