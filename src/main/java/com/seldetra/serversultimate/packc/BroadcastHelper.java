package com.seldetra.serversultimate.packc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Lets the host app send the service's commands by broadcast, on "<this package>.command", with
 * the same extras as a start intent.
 */
public class BroadcastHelper {
	Service service;
	IntentListener listener;

	public interface IntentListener {
		void onIntent(Intent intent);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listener != null)
				listener.onIntent(intent);
		}
	};

	public BroadcastHelper(Service service) {
		this.service = service;
	}

	public void setListener(IntentListener listener) {
		this.listener = listener;
	}

	public void register() {
		service.registerReceiver(receiver, new IntentFilter(service.getPackageName() + ".command"));
	}

	public void unregister() {
		service.unregisterReceiver(receiver);
	}
}
