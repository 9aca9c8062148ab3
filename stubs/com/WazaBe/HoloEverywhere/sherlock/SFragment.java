/*
 * Stand-in for HoloEverywhere's SFragment (the library is not served): an ActionBarSherlock
 * fragment whose view is made by onCreateView with HoloEverywhere's LayoutInflater.
 */
package com.WazaBe.HoloEverywhere.sherlock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.actionbarsherlock.app.SherlockFragment;

public class SFragment extends SherlockFragment {

	@Override
	public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(new LayoutInflater(inflater), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}
}
