package com.seldetra.serversultimate.packc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

/**
 * Logs a server's lines to Log and sends each to the host app as a broadcast on
 * "<host package>.status", with the extras data_type, server_uniqueid, data_message and data_ip.
 * data_type is "log", "error", "critical" or a state ("starting", "started", "stopping",
 * "stopped", "restarting", "restarted"). The server classes call each group under several names.
 */
public class ServerLogger {
	/** While true, the stop and start states of a restart go out as plain log lines. One flag for
	 *  all loggers, since the parts of a combined server log through loggers of their own. */
	public static boolean restarting = false;

	Context context;
	DataSaveSettings settings;
	DataSaveServers servers;
	String tag;

	public ServerLogger(Context context, DataSaveSettings settings, DataSaveServers servers, String tag) {
		this.context = context;
		this.settings = settings;
		this.servers = servers;
		this.tag = tag;
	}

	/** info **/
	public void logInfo(String message, String ip) {
		send("log", message, ip);
	}
	public void info(String message, String ip) {
		logInfo(message, ip);
	}
	public void log(String message, Object ip) {
		logInfo(message, ip == null ? null : ip.toString());
	}
	public void sendStatus(String message, Object ip) {
		log(message, ip);
	}

	/** error **/
	public void logError(String message, String ip) {
		send("error", message, ip);
	}
	public void error(String message, String ip) {
		logError(message, ip);
	}
	public void sendError(String message, String ip) {
		logError(message, ip);
	}

	/** fatal, sent after the server was stopped **/
	public void logFatal(String message, String ip) {
		send("critical", message, ip);
	}
	public void logCritical(String message, String ip) {
		logFatal(message, ip);
	}
	public void critical(String message, String ip) {
		logFatal(message, ip);
	}
	public void reportError(String message, String ip) {
		logFatal(message, ip);
	}
	public void logOutput(String message, String ip) {
		logFatal(message, ip);
	}

	/** state: an empty state is an info line **/
	public void logState(String message, String state) {
		if (state == null || state.equals("") || (restarting && (state.equals("stopping") || state.equals("stopped") || state.equals("starting") || state.equals("started"))))
			logInfo(message, null);
		else
			send(state, message, null);
	}
	public void logStatus(String message, String state) {
		logState(message, state);
	}
	public void status(String message, String state) {
		logState(message, state);
	}
	public void log(String message, String state) {
		logState(message, state);
	}
	public void sendStatus(String message, String state) {
		logState(message, state);
	}

	void send(String type, String message, String ip) {
		if (type.equals("error") || type.equals("critical"))
			Log.e(tag, message);
		else
			Log.i(tag, type + ": " + message);
		if (context == null || settings == null)
			return;
		try {
			Intent intent = new Intent(settings.general_packagename + ".status");
			intent.putExtra("data_type", type);
			intent.putExtra("server_uniqueid", servers == null ? null : servers.general_uniqueid);
			intent.putExtra("data_message", message);
			intent.putExtra("data_ip", ip);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(tag, "broadcast failed", e);
		}
	}
}
