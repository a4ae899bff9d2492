/*
 * Adapts a NotificationCompat.Builder to the transfer notification: each setter forwards to the
 * wrapped builder and returns this for chaining, and build() turns what was set into a
 * Notification. Two setters add logic of their own, decoding an image path into the large icon and
 * turning a Progress into a 0–100 bar.
 */
package com.gallavio.android.widget.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.gallavio.util.Progress;

/**
 * Wraps NotificationCompat.Builder to add some utility methods.
 *
 */
public class NotificationBuilderWrapper {

	/**
	 * Setters mutate this builder in place, so everything set, including appended actions, carries
	 * into every later build().
	 */
	private final NotificationCompat.Builder builder;

	private NotificationBuilderWrapper(NotificationCompat.Builder builder) {
		this.builder = builder;
	}

	public static NotificationBuilderWrapper of(NotificationCompat.Builder builder) {
		return new NotificationBuilderWrapper(builder);
	}

	public NotificationBuilderWrapper setIndeterminateProgress() {
		builder.setProgress(100, 0, true);
		return this;
	}

	public NotificationBuilderWrapper setContentText(String text) {
		builder.setContentText(text);
		return this;
	}

	public NotificationBuilderWrapper setContentTitle(String title) {
		builder.setContentTitle(title);
		return this;
	}

	public NotificationBuilderWrapper setSubText(String subText) {
		builder.setSubText(subText);
		return this;
	}

	public NotificationBuilderWrapper setLargeIconFromPath(String path) {
		if (path != null) {
			// decodeFile yields null for a missing or undecodable file, leaving the notification
			// without a large icon.
			Bitmap bm = BitmapFactory.decodeFile(path);
			builder.setLargeIcon(bm);
		} else {
			builder.setLargeIcon((Bitmap) null);
		}
		return this;
	}

	public NotificationBuilderWrapper setProgress(Progress progress) {
		if (progress != null) {
			// A percent of 42 fills 42 of 100 steps; a null Progress gives the same indeterminate
			// bar as setIndeterminateProgress.
			builder.setProgress(100, progress.getPercent(), false);
		} else {
			builder.setProgress(100, 0, true);
		}
		return this;
	}

	public NotificationBuilderWrapper setSmallIcon(int r) {
		builder.setSmallIcon(r);
		return this;
	}

	public NotificationBuilderWrapper setDeleteIntent(PendingIntent intent) {
		builder.setDeleteIntent(intent);
		return this;
	}

	public NotificationBuilderWrapper setContentIntent(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public NotificationBuilderWrapper setOngoing(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}

	public NotificationBuilderWrapper addAction(NotificationCompat.Action action) {
		builder.addAction(action);
		return this;
	}

	public Notification build() {
		return builder.build();
	}
}
