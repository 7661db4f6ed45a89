/*
 * Routes each incoming push intent to the static listener that setListener installed or, when none
 * is set, to a status-bar notification. On the notification path, extractPayloadFromIntent first
 * turns the intent's string extras into a RemoteNotificationPayload. A launch intent then carries
 * that payload as JSON under EXTRA_PAYLOAD, the channel is created and the notification is posted.
 * The listener field is static, so it applies to every receiver instance the system creates for a
 * broadcast.
 */
package com.ralnevan.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;

import org.json.JSONObject;

/**
 * Receives C2DM messages: each goes to the listener, or without one to the status bar.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
	public static final String EXTRA_PAYLOAD = "com.ralnevan.android.payload";
	private static final String CHANNEL_ID = "ralnevan";
	/**
	 * Each of these extras is copied into the JSON under the same name; an absent extra is put as
	 * null, which JSONObject.put treats as removing the key.
	 */
	private static final String[] PAYLOAD_KEYS = { "message", "collapseKey", "style", "sound", "iconUrl" };

	private static RemoteNotification.RemoteNotificationListener listener = null;

	public static void setListener(RemoteNotification.RemoteNotificationListener remoteListener) {
		listener = remoteListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			listener.handleReceive(context, intent);
		} else {
			displayStatusBarNotification(context, intent);
		}
	}

	/**
	 * The payload of a message, read from its extras under the payload's JSON keys; null when the
	 * intent carries no message.
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		// The check comes before any JSON work, so an intent without a message yields null and
		// displayStatusBarNotification shows nothing.
		if (intent.getStringExtra("message") == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			for (String key : PAYLOAD_KEYS) {
				json.put(key, intent.getStringExtra(key));
			}
			String extras = intent.getStringExtra("extras");
			if (extras != null) {
				json.put("extras", new JSONObject(extras));
			}
			return new RemoteNotificationPayload(json);
		} catch (Exception e) {
			// If any step fails, for instance an extras string that is not valid JSON, the payload
			// falls back to the bare message text.
			return new RemoteNotificationPayload(intent.getStringExtra("message"));
		}
	}

	/**
	 * Shows the message under the app's label; opening it starts the app with the payload.
	 */
	public static void displayStatusBarNotification(Context context, Intent intent) {
		RemoteNotificationPayload payload = extractPayloadFromIntent(intent);
		if (payload == null) {
			return;
		}
		// The collapse key's hash is both the notification id and the PendingIntent request code,
		// so a later message with the same collapse key replaces the earlier notification together
		// with its intent.
		int id = payload.getCollapseKey().hashCode();
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(EXTRA_PAYLOAD, payload.toJsonObject().toString());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// Creating a channel whose id already exists does not fail, so this runs on every message.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT));
		// FLAG_UPDATE_CURRENT lets a newer payload replace the extras of a pending intent with the
		// same request code; FLAG_IMMUTABLE keeps the receiver of the intent from filling it in.
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(label)
				.setContentText(payload.getMessage())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager.notify(id, notification);
	}
}
