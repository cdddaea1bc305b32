/*
 * Stand-in for the host app (the servers app that starts this pack), and the program's start:
 *   mvn test -Dtest=HostExample -Dservers=<file>[,<file>...] [-Dsteps=...] [-Dvia=...]
 * Each file holds one server's DataSaveServers fields (paths relative to the project root are
 * made absolute). The host sends the pack its intents for every named server, prints each
 * broadcast the pack sends back, and hands the startService intents that Robolectric records
 * (from this host or from the pack's activity) to serviceAll itself, as Android would.
 * Steps (default start,wait:60,stop): start, stop, restart and stopallexit send that intent for
 * each server; wait:N delivers broadcasts for N seconds. -Dvia: service (default), broadcast
 * (the pack's "<package>.command" action) or activity (viewStartedServer).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.packc.serviceAll;
import com.seldetra.serversultimate.packc.viewStartedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
	public static final String HOST = "com.example.host";
	public final Application context = RuntimeEnvironment.getApplication();
	public final List<String> lines = new ArrayList<String>();
	public ServiceController<serviceAll> controller;
	public serviceAll service;
	public DataSaveSettings settings = settings();
	int startId = 0;

	public HostExample() {
		listen(HOST);
	}

	/** prints and keeps the broadcasts that the pack sends to that host package */
	public void listen(String hostPackage) {
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String line = i.getStringExtra("server_uniqueid") + "|" + i.getStringExtra("data_type") + "|" + i.getStringExtra("data_message");
				String ip = i.getStringExtra("data_ip");
				System.out.println(line + (ip == null || ip.equals("") ? "" : " (" + ip + ")"));
				synchronized (lines) {
					lines.add(line);
				}
			}
		}, new IntentFilter(hostPackage + ".status"));
	}

	/** the host's settings: its package name, the pack's version, the notification on */
	public static DataSaveSettings settings() {
		DataSaveSettings s = new DataSaveSettings();
		s.general_packagename = HOST;
		s.settings_showserviceicon_packc = true;
		return s;
	}

	/** sends the pack a command for server s, with the host's server list */
	public void send(String what, String via, DataSaveServers s, List<DataSaveServers> list) {
		Intent extras = extras(what, s, list);
		if (via.equals("broadcast")) {
			if (service == null)
				createService();
			context.sendBroadcast(new Intent(context.getPackageName() + ".command").putExtras(extras));
		} else if (via.equals("activity")) {
			Robolectric.buildActivity(viewStartedServer.class, new Intent(context, viewStartedServer.class).putExtras(extras)).create();
		} else {
			context.startService(new Intent(context, serviceAll.class).putExtras(extras));
		}
		deliver();
	}

	public Intent extras(String what, DataSaveServers s, List<DataSaveServers> list) {
		Intent extras = new Intent();
		extras.putExtra("type", "server");
		extras.putExtra("what", what);
		extras.putExtra("_DataSaveServers", s);
		extras.putExtra("_DataSaveSettings", settings);
		extras.putExtra("_DataSaveServersMini_Array", new ArrayList<DataSaveServersMini>(list));
		return extras;
	}

	public void createService() {
		controller = Robolectric.buildService(serviceAll.class);
		service = controller.create().get();
	}

	/** delivers queued broadcasts and the recorded service starts; ends a service that stopped itself */
	public void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(context).getNextStartedService()) != null) {
			if (service == null)
				createService();
			service.onStartCommand(next, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (service != null && shadowOf(service).isStoppedBySelf()) {
			controller.destroy();
			service = null;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void waitFor(long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			deliver();
			Thread.sleep(100);
		}
	}

	/** a server's fields from a properties file */
	public static DataSaveServers load(File file, File root) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		DataSaveServers s = new DataSaveServers();
		for (String name : p.stringPropertyNames()) {
			Field f = DataSaveServers.class.getField(name);
			String value = p.getProperty(name).trim();
			if (f.getType() == int.class)
				f.setInt(s, Integer.parseInt(value));
			else if (f.getType() == long.class)
				f.setLong(s, Long.parseLong(value));
			else if (f.getType() == boolean.class)
				f.setBoolean(s, Boolean.parseBoolean(value));
			else if ((name.contains("documentroot") || name.contains("customlocation")) && !value.startsWith("/"))
				f.set(s, new File(root, value).getAbsolutePath());
			else
				f.set(s, value);
		}
		return s;
	}

	@Test
	public void run() throws Exception {
		String names = System.getProperty("servers");
		if (names == null)
			throw new IllegalArgumentException("name the server files: -Dservers=<file>[,<file>...]");
		File root = new File(System.getProperty("user.dir"));
		List<DataSaveServers> servers = new ArrayList<DataSaveServers>();
		for (String name : names.split(",")) {
			File file = new File(name.trim());
			servers.add(load(file.isAbsolute() ? file : new File(root, name.trim()), root));
		}
		String via = System.getProperty("via", "service");
		for (String step : System.getProperty("steps", "start,wait:60,stop").split(",")) {
			System.out.println("== " + step);
			if (step.startsWith("wait:"))
				waitFor(Long.parseLong(step.substring(5)));
			else
				for (DataSaveServers s : servers)
					send(step, via, s, servers);
		}
		waitFor(3);
		if (service != null)
			controller.destroy();
	}
}
