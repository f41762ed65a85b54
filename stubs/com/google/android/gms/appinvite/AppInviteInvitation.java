/*
 * Stand-in, not Google's code: app invites are a Google sign-in service, and the served
 * play-services-appinvite can't share a class path with analytics 8.4.0. It only builds the
 * invite Intent, carrying what the caller gave; nothing is sent.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

	public static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

	public static class IntentBuilder {

		private final Intent intent = new Intent(ACTION);

		public IntentBuilder(CharSequence title) {
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}

		/**
		 * Accepts a message of any length, whereas the Play services builder rejects one longer
		 * than 100 characters.
		 */
		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra(Intent.EXTRA_TEXT, message);
			return this;
		}

		public IntentBuilder setCustomImage(Uri image) {
			intent.putExtra(Intent.EXTRA_STREAM, image);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence text) {
			intent.putExtra("callToActionText", text);
			return this;
		}

		public Intent build() {
			return new Intent(intent);
		}
	}
}
