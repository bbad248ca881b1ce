// Stand-in for the ad SDK's AdRequest (the SDK is not served here): carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		/**
		 * Carries no targeting or extras, unlike the SDK's request.
		 */
		public AdRequest build() { return new AdRequest(); }
	}
}
