/*
 * Stand-in for HoloEverywhere's LayoutInflater (the library is not served): it hands inflation on
 * to the platform's inflater.
 */
package com.WazaBe.HoloEverywhere;

import android.view.View;
import android.view.ViewGroup;

public class LayoutInflater {
	private final android.view.LayoutInflater inflater;

	public LayoutInflater(android.view.LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
		return inflater.inflate(resource, root, attachToRoot);
	}
}
