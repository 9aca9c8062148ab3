/*
 * Stand-in for HoloEverywhere's ListView (the library is not served): the platform's list view.
 */
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;

public class ListView extends android.widget.ListView {
	public ListView(Context context) {
		super(context);
	}
}
