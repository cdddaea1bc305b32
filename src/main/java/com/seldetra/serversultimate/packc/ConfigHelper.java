package com.seldetra.serversultimate.packc;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * A server's surroundings: which shell tools to use, the address of the interface it binds to,
 * and the wake and Wi-Fi locks that keep it serving while the screen is off. The server classes
 * call the same step under several names; each group has one body.
 */
public class ConfigHelper {
	Context context;
	DataSaveSettings settings;
	DataSaveServers servers;
	ServerLogger logger;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;

	public ConfigHelper(Context context, DataSaveSettings settings, DataSaveServers servers, ServerLogger logger) {
		this.context = context;
		this.settings = settings;
		this.servers = servers;
		this.logger = logger;
	}

	/** the system's own ps, grep, kill and killall, found on the PATH **/
	public DataOther getDataOther() {
		return new DataOther();
	}
	public DataOther getExecInfo() { return getDataOther(); }
	public DataOther getOtherData() { return getDataOther(); }
	public DataOther getExecData() { return getDataOther(); }
	public DataOther readExecInfo() { return getDataOther(); }

	/** first IPv4 address of the interface named by general_bindtointerface **/
	public String getBindAddress() {
		try {
			NetworkInterface ni = NetworkInterface.getByName(servers.general_bindtointerface);
			if (ni != null) {
				for (Enumeration<InetAddress> e = ni.getInetAddresses(); e.hasMoreElements(); ) {
					InetAddress address = e.nextElement();
					if (address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
		}
		logger.logError("No IPv4 address found for interface " + servers.general_bindtointerface + ", using 127.0.0.1.", "");
		return "127.0.0.1";
	}

	/** start: hold the locks; repeated calls keep the ones held **/
	public void startHelpers() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "packc:" + servers.general_uniqueid);
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		} catch (Exception e) {
		}
		try {
			if (wifiLock == null) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "packc:" + servers.general_uniqueid);
				wifiLock.setReferenceCounted(false);
			}
			wifiLock.acquire();
		} catch (Exception e) {
		}
	}
	public void notifyStarted() { startHelpers(); }
	public void startMonitoring() { startHelpers(); }
	public void startLogging() { startHelpers(); }
	public void onStarted() { startHelpers(); }
	public void onListening() { startHelpers(); }
	public void startStatusTasks() { startHelpers(); }
	public void startStatusWatch() { startHelpers(); }
	public void reportStarted() { startHelpers(); }
	public void prepare() { startHelpers(); }
	public void start() { startHelpers(); }

	/** stop: release the locks **/
	public void stopHelpers() {
		try {
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
		}
		try {
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		} catch (Exception e) {
		}
	}
	public void notifyStopped() { stopHelpers(); }
	public void stopMonitoring() { stopHelpers(); }
	public void stopLogging() { stopHelpers(); }
	public void onStopping() { stopHelpers(); }
	public void onStopped() { stopHelpers(); }
	public void stopStatusTasks() { stopHelpers(); }
	public void stopStatusWatch() { stopHelpers(); }
	public void reportStopped() { stopHelpers(); }
	public void stopListeners() { stopHelpers(); }
	public void cleanup() { stopHelpers(); }
}
