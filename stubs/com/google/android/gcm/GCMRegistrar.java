/*
 * Stand-in for the GCM client library's GCMRegistrar (not served; the push service can't be had):
 * keeps the registration state in the app's preferences, and register plays the push service by
 * handing a new registration id to the app's GCMIntentService through GCMBroadcastReceiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Every device this stand-in runs on has the push service, so there is nothing to refuse.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when the app declares no receiver for pushes.
	 */
	public static void checkManifest(Context context) {
		Intent push = new Intent(INTENT_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(push, 0).isEmpty())
			throw new IllegalStateException("No receiver for " + INTENT_RECEIVE + " in the manifest");
	}

	public static void register(Context context, String... senderIds) {
		Intent registration = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
		registration.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(registration);
	}

	/**
	 * Returns "" until a registration id has been handed to the app.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId)
				.putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
