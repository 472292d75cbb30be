// Stand-in for the Umeng feedback SDK: opens nothing.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
