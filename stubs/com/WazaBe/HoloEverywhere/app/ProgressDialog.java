/*
 * Stand-in for HoloEverywhere's ProgressDialog (the library is not served): the platform's
 * progress dialog.
 */
package com.WazaBe.HoloEverywhere.app;

import android.content.Context;

@SuppressWarnings("deprecation")
public class ProgressDialog extends android.app.ProgressDialog {
	public ProgressDialog(Context context) {
		super(context);
	}
}
