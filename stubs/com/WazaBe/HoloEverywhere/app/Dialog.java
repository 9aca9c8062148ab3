/*
 * Stand-in for HoloEverywhere's Dialog (the library is not served): the platform's dialog.
 */
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {
	public Dialog(Context context) {
		super(context);
	}
}
