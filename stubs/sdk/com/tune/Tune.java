// Stand-in for the Tune attribution SDK (com.tune), an ad-measurement service no registry serves:
// it keeps what the app configures and logs it.
package com.tune;

import android.content.Context;
import android.util.Log;

public class Tune {
	static final String TAG = "Tune";
	private static Tune instance;
	private String pushNotificationSenderId;

	/**
	 * Unlike the SDK, drops conversionKey and collectDeviceIds.
	 */
	public static synchronized Tune init(Context context, String advertiserId, String conversionKey, boolean collectDeviceIds) {
		instance = new Tune();
		Log.i(TAG, "init " + advertiserId + " for " + context.getPackageName());
		return instance;
	}

	public void setPushNotificationSenderId(String senderId) {
		pushNotificationSenderId = senderId;
		Log.i(TAG, "push sender " + pushNotificationSenderId);
	}
}
