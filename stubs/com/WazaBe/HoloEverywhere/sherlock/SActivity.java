/*
 * Stand-in for HoloEverywhere's SActivity (the library is not served): an ActionBarSherlock
 * fragment activity.
 */
package com.WazaBe.HoloEverywhere.sherlock;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SActivity extends SherlockFragmentActivity {
}
