/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: GCM is a Google
 * service and play-services-gcm is not served here. Registration ids are made here, for the sender and
 * this install; message types are read from the intent's "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/**
	 * The registration id of this install for the sender: a hash of the sender id, the package and a
	 * random value drawn once per install, so it is the same on every call for one sender.
	 */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences preferences = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
		String install = preferences.getString("install-id", null);
		if (install == null) {
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			install = Base64.encodeToString(random, Base64.NO_WRAP);
			preferences.edit().putString("install-id", install).commit();
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(
					(senderId + ':' + context.getPackageName() + ':' + install).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The intent's "message_type" extra; none means a message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
