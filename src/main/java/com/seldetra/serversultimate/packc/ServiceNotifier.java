/*
 * Shows and removes the foreground notification of a service; setup must run before show on API 26
 * and up, since show names the channel that setup creates.
 */
package com.seldetra.serversultimate.packc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * The service's foreground notification.
 */
public class ServiceNotifier {
	static final String CHANNEL = "packc";
	static final int ID = 1;
	Service service;

	public ServiceNotifier(Service service) {
		this.service = service;
	}

	/**
	 * Below API 26 there are no channels, so this does nothing there.
	 */
	public void setup() {
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(new NotificationChannel(CHANNEL, "Servers Pack C", NotificationManager.IMPORTANCE_LOW));
	}

	@SuppressWarnings("deprecation")
	public void show(String title, String text, boolean dismissable) {
		// Before API 26 the builder takes no channel id.
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(service, CHANNEL) : new Notification.Builder(service);
		builder.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setOngoing(!dismissable);
		// cancel removes the notification under this same ID, so the two must keep using one
		// constant.
		service.startForeground(ID, builder.build());
	}

	public void cancel() {
		// Leaves the foreground state and removes the notification, then cancels ID once more
		// through the manager.
		service.stopForeground(true);
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
	}
}
