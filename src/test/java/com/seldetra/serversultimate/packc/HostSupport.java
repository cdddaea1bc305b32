package com.seldetra.serversultimate.packc;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: plays the host app, sending serviceAll its intents and collecting its broadcasts. */
class HostSupport {
	static final String HOST = "com.example.host";
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> lines = new ArrayList<String>();
	final ServiceController<serviceAll> controller = Robolectric.buildService(serviceAll.class);
	serviceAll service;

	HostSupport() {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				synchronized (lines) {
					lines.add(i.getStringExtra("server_uniqueid") + "|" + i.getStringExtra("data_type") + "|" + i.getStringExtra("data_message"));
				}
			}
		}, new IntentFilter(HOST + ".status"));
		service = controller.create().get();
	}

	static DataSaveSettings settings() {
		DataSaveSettings s = new DataSaveSettings();
		s.general_packagename = HOST;
		return s;
	}

	static DataSaveServers server(String type, String id) {
		DataSaveServers s = new DataSaveServers();
		s.general_servertype = type;
		s.general_uniqueid = id;
		s.general_uniqueid_short = id;
		s.general_bindtointerface = "all";
		s.general_backlog = 128;
		for (String p : new String[]{"_caddy_php_type", "_nginx_php_type", "_php_mysql_type"})
			try {
				DataSaveServers.class.getField(p).set(s, "disabled");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		return s;
	}

	void send(String what, DataSaveServers s, DataSaveSettings settings, DataSaveServers... list) {
		ArrayList<DataSaveServersMini> minis = new ArrayList<DataSaveServersMini>();
		for (DataSaveServers m : list.length == 0 ? new DataSaveServers[]{s} : list)
			minis.add(m);
		Intent i = new Intent(context, serviceAll.class);
		i.putExtra("type", "server");
		i.putExtra("what", what);
		i.putExtra("_DataSaveServers", s);
		i.putExtra("_DataSaveSettings", settings);
		i.putExtra("_DataSaveServersMini_Array", minis);
		service.onStartCommand(i, 0, 1);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String joined() {
		synchronized (lines) {
			return String.join("\n", lines);
		}
	}

	boolean has(String id, String type, String messagePart) {
		synchronized (lines) {
			for (String l : lines)
				if (l.startsWith(id + "|" + type + "|") && l.contains(messagePart))
					return true;
		}
		return false;
	}

	/** delivers broadcasts until the condition holds; fails after the timeout */
	void await(long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out; broadcasts:\n" + joined());
	}
}
