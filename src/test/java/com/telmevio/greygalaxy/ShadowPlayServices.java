package com.telmevio.greygalaxy;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services are the host's part: this shadow tells MainMenu they are present (0) or gives the
 * error code a test sets.
 */
@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
public class ShadowPlayServices {
	static int result = 0;

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		return result;
	}

	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
		return result;
	}
}
