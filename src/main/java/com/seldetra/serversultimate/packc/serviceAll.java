/*
 * An Android service that keeps one ServerDispatcher per server entry, matched by
 * general_uniqueid. It acts on intents that arrive through onStartCommand or through the
 * BroadcastHelper listener. handleIntent checks the settings version, the owning package and the
 * server type, then starts, stops or restarts one entry, or stops everything and exits. The first
 * intent carrying settings makes the service adopt them and marks it started. From then on, a
 * timer that checks every second stops the service once no dispatchers remain.
 */
package com.seldetra.serversultimate.packc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class serviceAll extends Service {
	Timer timer;
	public ServiceNotifier notifier;
	
	/**
	 * Holds at most one dispatcher per unique id, because startServer removes any existing match
	 * before adding.
	 */
	public ArrayList<ServerDispatcher> runners = new ArrayList<ServerDispatcher>();
	public DataSaveSettings settings = new DataSaveSettings();
	/**
	 * Set once by initSettings. It gates both checkIdle and the check on which package owns the
	 * service.
	 */
	public boolean started = false;
	
	
	
	/**
	 * Lists the type strings accepted by handleIntent; any other type is rejected before any
	 * action.
	 */
	String[] supportedTypes = new String[]{
		"caddy1",
		"lighttpd1",
		"nginx1",
		"php1",
		"mysql1",
		"caddyphp1",
		"caddyphpmysql1",
		"lighttpdphp1",
		"lighttpdphpmysql1",
		"nginxphp1",
		"nginxphpmysql1",
	};
	
	/**
	 * Has no methods, so binding only returns this handle.
	 */
	public class LocalBinder extends Binder {
	}
	private final IBinder binder = new LocalBinder();
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	BroadcastHelper broadcastHelper = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastHelper = new BroadcastHelper(this);
		broadcastHelper.register();
		
		new ServiceMonitor(this);
		
		//init notification
		try {	notifier = new ServiceNotifier(this);	} catch(Exception e) { }
		// notifier stays null if its constructor threw; the resulting setup failure is ignored.
		try {	notifier.setup();	} catch(Exception e) { }
		
		//reset runners
		runners = new ArrayList<ServerDispatcher>();
		
		//check if we have permission to read/write
		try {
			if(Build.VERSION.SDK_INT>=21) {
				// Checks both storage permissions for this process. If either is missing, it opens
				// the permission screen, which needs NEW_TASK because a service has no task of its
				// own.
				if(checkPermission("android.permission.READ_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid())!=PackageManager.PERMISSION_GRANTED || checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid())!=PackageManager.PERMISSION_GRANTED) {
					Intent perm = new Intent(this, viewPermissions.class);
					perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(perm);
				}
			}
		} catch (Exception | Error ignores) { }
		
		timer = new Timer();
		// First runs after 5 s and then every 1 s, on the Timer's own thread.
		timer.schedule(new TimerTask() {				
					@Override
					public void run() {
						checkIdle();
						
					}    
				}, 5000, 1000);
		
		//register intent listener
		broadcastHelper.setListener(new BroadcastHelper.IntentListener() {
			@Override
			public void onIntent(Intent i) {
			try {
				
				handleIntent(i, 0, 0);
				
			} catch (Exception e) {
				String test = "ClassBroadcasts err:" + e.getMessage();
			} catch (Error ignores2) { }
		}});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {	stopAll();	} catch(Exception e) { }
		try {	broadcastHelper.unregister();	} catch(Exception e) { }
		try {	runners.clear();	} catch(Exception e) { }
		try {	timer.cancel();	} catch(Exception e) { }
		try {	notifier.cancel();	} catch(Exception e) { }
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			handleIntent(intent, flags, startId);
		} catch(Exception e) {
			String test = "service onStartCommand err:" + e.getMessage();
		}
		// START_STICKY lets the system recreate the service after killing it. On that restart the
		// intent is null, so handleIntent throws and the catch ignores it.
		return START_STICKY;
	}
	
	
	public void refreshForeground() {
		showForegroundNotification();
	}
	public void showForegroundNotification() {
		// Drops any foreground state first, then shows the notification only when the adopted
		// settings ask for it.
		try {	stopForeground(true); } catch(Exception e) { }
		
		if(settings!=null && settings.settings_showserviceicon_packc)
			try { notifier.show("Servers Pack C", "Running...", false); } catch(Exception e) { }
		
	}
	
	public void startServer(DataSaveServers servers, ArrayList<DataSaveServersMini> serverList) {
		//try and stop server first
		for(Iterator<ServerDispatcher> it = runners.iterator(); it.hasNext(); ) {
			ServerDispatcher s = it.next();
			if(s.servers.general_uniqueid.equals(servers.general_uniqueid)) {
				if(s.isRunning()) s.kill();
				it.remove();
			}
		}
		
		ServerDispatcher sd = new ServerDispatcher(this, settings, servers, serverList);
		// The result of start is not checked; the dispatcher is added either way.
		sd.start();
		runners.add(sd);
	}
	
	public void restartServer(DataSaveServers servers) {
		for(Iterator<ServerDispatcher> it = runners.iterator(); it.hasNext(); ) {
			ServerDispatcher s = it.next();
			// Restarts only the first running match. A stopped or unknown entry is left alone and
			// no error is sent.
			if(s.servers.general_uniqueid.equals(servers.general_uniqueid) && s.isRunning()) {
				s.restart();
				break;
			}
		}
	}
	
	public void stopServer(DataSaveServers servers) {
		boolean removed = false;
		for(Iterator<ServerDispatcher> it = runners.iterator(); it.hasNext(); ) {
			ServerDispatcher s = it.next();
			if(s.servers.general_uniqueid.equals(servers.general_uniqueid)) {
				if(s.isRunning()) {
					s.kill();
					removed = true;
				}
				it.remove();
			}
		}
		// removed becomes true only when a running dispatcher was stopped. Otherwise an error is
		// sent, together with a "stopped" status, so the requester still receives a final state.
		if(!removed) {
			ServerLogger logger = new ServerLogger(this, settings, servers, "serviceAll");
			logger.sendError("Error, the version was not started.","");
			logger.sendStatus("","stopped");
		}
	}
	
	public void stopAll() {
		for(Iterator<ServerDispatcher> it = runners.iterator(); it.hasNext(); ) {
			ServerDispatcher s = it.next();
			if(s.isRunning()) s.kill();
		}
		runners.clear();
	}
	
	public void checkIdle() {
		// Fills a default service package name before the idle test.
		if(settings.general_packagename_service==null) settings.general_packagename_service = "com.seldetra.serversultimate";
		
		// Stops only after settings were adopted, so the service never stops itself before its
		// first intent. After that, an empty list cancels the timer and stops the service, for
		// example once the last entry has been stopped.
		if(started && settings!=null && runners.size()==0) {
			stopAll();
			try {	timer.cancel();	} catch(Exception e) { }
			try {	stopSelf();	} catch(Exception e) { }
		}
		
	}
	
	
	public void handleIntent(Intent data, int y, int z) throws Exception {
		Bundle extras = data.getExtras();
		
		String view = extras.getString("type");
		String what = extras.getString("what");
		
		DataSaveServers servers = (DataSaveServers) extras.getSerializable("_DataSaveServers");
		DataSaveSettings l_settings = (DataSaveSettings) extras.getSerializable("_DataSaveSettings");
		
		ArrayList<DataSaveServersMini> serverList = null;
		try {	serverList = (ArrayList<DataSaveServersMini>) extras.getSerializable("_DataSaveServersMini_Array");	} catch(Exception e) { }
		
		// Compared with the service's own settings. Before adoption these are a fresh
		// DataSaveSettings, so the sender's _version must match that default.
		if(l_settings!=null && (l_settings._version!=settings._version)) {
			ServerLogger logger = new ServerLogger(this, l_settings, servers, "serviceAll");
			logger.sendError("Error, the version of the servers package and the app don't match, please update.","");
			logger.sendStatus("","stopped");
			return;
		}
		
		//take over the settings if not started yet
		initSettings(l_settings);
		
		// Once settings are adopted, requests from a different package name are refused, so a
		// single app drives the service.
		if(started && l_settings!=null && !l_settings.general_packagename.equals(settings.general_packagename)) {
			ServerLogger logger = new ServerLogger(this, l_settings, servers, "serviceAll");
			logger.sendError("Error, the servers package has already been started by another servers app, please close all server apps.","");
			logger.sendStatus("","stopped");
			return;
		}
		
		//check if this element is supported, if not, send error and quit
		if(!Arrays.asList(supportedTypes).contains(servers.general_servertype)) {
			ServerLogger logger = new ServerLogger(this, l_settings, servers, "serviceAll");
			logger.sendError("Error, the servers package doesn't seem to support the servers type, please update.","");
			logger.sendStatus("","stopped");
			return;
		}
		
		// An unmatched view or what does nothing.
		if(view!=null && view.equals("server") && what.equals("start")) {
			startServer(servers, serverList);
		} else if(view!=null && view.equals("server") && what.equals("stop")) {
			stopServer(servers);
		} else if(view!=null && view.equals("server") && what.equals("restart")) {
			restartServer(servers);
		} else if(view!=null && view.equals("server") && what.equals("stopallexit")) {
			stopAll();
			stopSelf();
		}
		
	}
	
	/**
	 * Only the first non-null settings are adopted. Later intents' settings are used just for the
	 * version and package checks.
	 */
	public void initSettings(DataSaveSettings l_settings) {
		if(started) return;
		if(l_settings==null) return;
		
		settings = l_settings;
		started = true;
		
		refreshForeground();
	}
	
}
