/*
 * Stand-in, not Google's code: the AdWords conversion-tracking SDK is an ad service that no
 * registry here serves. It only logs that usage reporting was asked for; nothing is sent.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		Log.d("AdWordsStandIn", "automated usage reporting enabled for " + conversionId);
	}
}
