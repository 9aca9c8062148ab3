/*
 * Stand-in for HoloEverywhere's TimePicker (the library is not served): the platform's time
 * picker, for layouts.
 */
package com.WazaBe.HoloEverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TimePicker extends android.widget.TimePicker {
	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
