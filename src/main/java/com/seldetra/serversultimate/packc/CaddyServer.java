/*
 * Runs one Caddy web server instance as a shell child process and manages its start, stop and
 * restart. start2 launches a worker thread that unpacks bundled archives into per-server folders
 * under the app data directory, installs optional PHP add-ons, builds a config file from a
 * template through buildConfig, then starts the binary through runCommands and idles until running
 * turns false. getPhpConfig and getMysqlConfig work out which sibling PHP and MySQL servers from
 * miniServers to wire in. findPid parses ps output into killCommand, which stop later runs. The
 * running flag is the shared signal between stop and the worker thread.
 */
package com.seldetra.serversultimate.packc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.seldetra.serversultimate.R;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServersMini;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class CaddyServer {
	/**
	 * Worker thread created anew by each start2 call; it does setup and launch, then waits until
	 * running is cleared.
	 */
	Thread thread;
	/**
	 * Tag passed to ServerLogger in the constructor to mark this component's log entries.
	 */
	String threadClassName = "ClassThreadCaddy";

	public Context context;
	public ServerLogger logger;
	public ConfigHelper manager;
	public ArrayList<DataSaveServersMini> miniServers;
	public DataSaveServers serverData;
	public DataSaveSettings settings;
	/**
	 * Set true at the start of start2 and false by stop. The worker checks it between setup steps
	 * and returns early once it is false, and handleLogLine uses it to pick error or info level.
	 */
	public boolean running = false;

	String execFilename;
	/**
	 * execPath is prefixed to the shell commands in stop and findPid. It stays empty until the
	 * worker thread reads it from DataOther, so a stop before that point runs the bare command.
	 */
	String execPath = "", dataRoot = "";
	/**
	 * Every directory string ends with File.separator, so file names are appended directly;
	 * serverDir is the per-instance folder named by the short unique id.
	 */
	String caddyRoot = "", caddyBaseDir = "", caddyServersDir = "", serverDir = "";
	String phpRoot = "", phpBaseDir = "", phpServersDir = "", phpServerDir = "";
	String mysqlRoot = "", mysqlServerDir = "", mysqlServersDir = "";
	/**
	 * Starts from the saved setting and is forced true by start2 when port forwarding is active;
	 * runCommands, stop and findPid use it to decide whether to go through su.
	 */
	boolean useRoot = false;
	/**
	 * File names inside the base directories, reassigned by start2 from the device ABI.
	 * caddyBinary also feeds the killall fallback and the grep pattern in findPid.
	 */
	String caddyBinary = "caddy-arm";
	String phpBinary = "php-arm";

	/**
	 * Command stop runs to end Caddy: "kill <pid>" once findPid succeeds, otherwise "killall" plus
	 * the binary name.
	 */
	String killCommand = "";
	String pid = "";
	/**
	 * Reset by each start2 and set true only after helpers and log tailing are running.
	 */
	boolean listening = false;

	/**
	 * Path of the config file written during start; it is substituted into the start command.
	 */
	String configPath = "";
	/**
	 * Empty for server type caddy1 and "Caddy - " for any other type; it is prepended to every
	 * message this class logs.
	 */
	String logPrefix = "";

	/**
	 * Created only when extensive access logging is enabled; stop halts it under the same setting.
	 */
	FileTailer logTailer = null;

	/**
	 * Only stores the inputs and derives paths; nothing is created on disk or started until start2
	 * runs.
	 */
	public CaddyServer(Context c, DataSaveSettings s, DataSaveServers dss, ArrayList<DataSaveServersMini> mini) {
		context = c;
		serverData = dss;
		settings = s;
		miniServers = mini;

		logger = new ServerLogger(context, settings, serverData, threadClassName);
		manager = new ConfigHelper(context, settings, serverData, logger);

		useRoot = serverData._caddy_useroot;

		// getFilesDir().getParent() is the app's private data directory, and every root below is
		// built from it.
		dataRoot = context.getFilesDir().getParent() + File.separator;
		caddyRoot = context.getFilesDir().getParent() + File.separator + "caddy" + File.separator;
		caddyBaseDir = caddyRoot + "base" + File.separator;
		caddyServersDir = caddyRoot + "servers" + File.separator;
		serverDir = caddyServersDir + serverData.general_uniqueid_short + File.separator;

		phpRoot = context.getFilesDir().getParent() + File.separator + "php" + File.separator;
		phpBaseDir = phpRoot + "base" + File.separator;
		phpServersDir = phpRoot + "servers" + File.separator;
		phpServerDir = phpServersDir + serverData.general_uniqueid_short + File.separator;

		mysqlRoot = context.getFilesDir().getParent() + File.separator + "mysql" + File.separator;
		String mysqlBaseDir = mysqlRoot + "base" + File.separator;
		mysqlServersDir = mysqlRoot + "servers" + File.separator;
		mysqlServerDir = mysqlServersDir + serverData.general_uniqueid_short + File.separator;

		if (!serverData.general_servertype.equals("caddy1"))
			logPrefix = "Caddy - ";
	}

	/**Main methods**/
	public void handleError(String cause, String log) {
		// Stops first so the worker loop and the process end, then records the cause as fatal.
		stop();
		logger.logFatal(logPrefix + cause, log);
	}

	/**
	 * Cleans one line from the tailed access log and passes it to the logger. Every Exception and
	 * Error is caught, so a malformed line never reaches the caller.
	 */
	public void handleLogLine(String cause, String log) {
		try {
			if (cause == null || cause.trim().equals(""))
				return;

			cause = cause.trim();
			// Install paths are stripped from the innermost outward. serverDir lies inside
			// caddyServersDir, caddyBaseDir and caddyServersDir lie inside caddyRoot, and
			// caddyRoot lies inside dataRoot. Removing an outer path first would leave parts of
			// the inner ones in the message.
			if (cause.contains(serverDir)) {
				cause = cause.replaceAll(serverDir, "");
			}

			if (cause.contains(caddyServersDir)) {
				cause = cause.replaceAll(caddyServersDir, "");
			}

			if (cause.contains(caddyBaseDir)) {
				cause = cause.replaceAll(caddyBaseDir, "");
			}

			if (cause.contains(caddyRoot)) {
				cause = cause.replaceAll(caddyRoot, "");
			}

			if (cause.contains(dataRoot)) {
				cause = cause.replaceAll(dataRoot, "");
			}

			String user = null;
			if (cause.contains(" ")) {
				String[] temp = cause.split(" ", 2);
				if (temp.length > 1) {
					user = temp[0];
				}
			}

			// Everything up to the timestamp's closing bracket is dropped and the quote is
			// restored, so the example above becomes `"GET / HTTP/1.1" 200`.
			if (cause.contains("] \"")) {
				String[] temp = cause.split("] \"", 2);
				if (temp.length > 1) {
					cause = "\"" + temp[1];
				}
			}

			// Lines that arrive after stop are logged as errors; lines that arrive while running
			// are logged as info.
			if (!running)
				logger.logError(logPrefix + cause, user);
			else
				logger.logInfo(logPrefix + cause, user);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Regenerates serverDir/caddyconf.conf from the template on every call. Permissions are
	 * widened before the write so an existing 644 file can be overwritten, then set back to 644.
	 */
	public String writeConfigFile() throws Exception {
		String configData = buildConfig();
		FileUtil.chmod(serverDir + "caddyconf.conf", "777");

		FileUtil.writeFile(serverDir + "caddyconf.conf", configData);
		FileUtil.chmod(serverDir + "caddyconf.conf", "644");

		return serverDir + "caddyconf.conf";
	}

	/**
	 * Unlike writeConfigFile, an existing file at the custom path is left untouched and its path
	 * is returned. Only a missing file is generated from the template.
	 */
	public String writeCustomConfigFile() throws Exception {
		File tmpFile = new File(serverData._caddy_customlocationconfig_data);
		if (tmpFile.exists())
			return serverData._caddy_customlocationconfig_data;

		String configData = buildConfig();
		FileUtil.writeFile(serverData._caddy_customlocationconfig_data, configData);
		FileUtil.chmod(serverData._caddy_customlocationconfig_data, "777");

		return serverData._caddy_customlocationconfig_data;
	}

	/**
	 * Fills the template's placeholders in a fixed order. The add-on blocks are inserted before
	 * %caddyphpcgidata%, %caddydirlisting% and %caddybindaddress% are replaced, because those
	 * blocks themselves contain these placeholders. This needs the template that start2 extracts
	 * into the base directory.
	 */
	public String buildConfig() throws Exception {
		logger.logInfo(logPrefix + "Creating Caddy configuration file.", null);

		String configData = FileUtil.readFile(caddyBaseDir + "conforig/caddyconf.conf");

		String tmpData = configData.replace("%caddylocationroot%", serverData._caddy_documentroot);

		if (serverData._caddy_customlocationlogfile_access_enable)
			tmpData = tmpData.replace("%caddylocationlogaccess%", serverData._caddy_customlocationlogfile_access_data);
		else
			tmpData = tmpData.replace("%caddylocationlogaccess%", serverDir + "log/caddy.log");

		// The forwarded port is used when forwarding is on and nonzero; configPort then anchors
		// the add-on ports below.
		int configPort = 0;
		if (serverData.general_ports_portforwarding && serverData.general_port1_portforwarding != 0) {
			tmpData = tmpData.replace("%caddyport%", "" + serverData.general_port1_portforwarding);
			configPort = serverData.general_port1_portforwarding;
		} else {
			tmpData = tmpData.replace("%caddyport%", "" + serverData.general_port1);
			configPort = serverData.general_port1;
		}


		// With PHP disabled both placeholders become empty, so no FastCGI line and no add-on sites
		// are emitted.
		if (serverData._caddy_php_type.equals("disabled")) {
			tmpData = tmpData.replace("%caddyphpcgidata%", "");
			tmpData = tmpData.replace("%replacealias%", "");

		} else {
			PhpConfig phpConfig = getPhpConfig();

			// A failed lookup is only logged. The config is still written, using PhpConfig's
			// default host and port.
			if (!phpConfig.connected)
				logger.logError(logPrefix + "No PHP CGI server found, please check your settings.", "");

			String tmpReplacingAlias = "";

			// Add-on sites listen on configPort plus 2000 plus a fixed offset: with port 8080,
			// phpMyAdmin gets 10081, phpSysInfo 10082, the file manager 10083 and the noVNC client
			// 10084. phpMyAdmin's root depends on the MySQL port: 3306 uses the shared copy under
			// dataRoot, and any other port uses the per-server copy under packages.
			if (serverData._caddy_phpmyadmin_enable)
				if (phpConfig.mysql.port == 3306)
					tmpReplacingAlias += ""
							+ "%caddybindaddress%:" + (configPort + 2000 + 1) + " {\n"
							+ "root " + dataRoot + "phpmyadmin/\n"
							+ "%caddydirlisting%\n"
							+ "%caddyphpcgidata%\n"
							+ "}\n";
				else
					tmpReplacingAlias += ""
							+ "%caddybindaddress%:" + (configPort + 2000 + 1) + " {\n"
							+ "root " + serverDir + "packages/phpmyadmin/\n"
							+ "%caddydirlisting%\n"
							+ "%caddyphpcgidata%\n"
							+ "}\n";

			if (serverData._caddy_phpsysinfo_enable)
				tmpReplacingAlias += ""
						+ "%caddybindaddress%:" + (configPort + 2000 + 2) + " {\n"
						+ "root " + dataRoot + "phpsysinfo/\n"
						+ "%caddydirlisting%\n"
						+ "%caddyphpcgidata%\n"
						+ "}\n";

			if (serverData._caddy_phpfilemanager_enable)
				tmpReplacingAlias += ""
						+ "%caddybindaddress%:" + (configPort + 2000 + 3) + " {\n"
						+ "root " + dataRoot + "phpfilemanager/\n"
						+ "%caddydirlisting%\n"
						+ "%caddyphpcgidata%\n"
						+ "}\n";

			if (serverData._caddy_novncwebclient_enable)
				tmpReplacingAlias += ""
						+ "%caddybindaddress%:" + (configPort + 2000 + 4) + " {\n"
						+ "root " + dataRoot + "novncwebclient/\n"
						+ "%caddydirlisting%\n"
						+ "%caddyphpcgidata%\n"
						+ "}\n";


			tmpData = tmpData.replace("%replacealias%", tmpReplacingAlias);
			tmpData = tmpData.replace("%caddyphpcgidata%", "fastcgi / " + phpConfig.host + ":" + phpConfig.port + " php");

		}

		if (serverData._caddy_dirlisting_enable)
			tmpData = tmpData.replace("%caddydirlisting%", "browse");
		else
			tmpData = tmpData.replace("%caddydirlisting%", "");


		// For "all" the address is left empty, so a site header reads ":10081 {"; otherwise
		// manager.getBindAddress() is put in front of the colon.
		if (!serverData.general_bindtointerface.equals("all"))
			tmpData = tmpData.replace("%caddybindaddress%", "" + manager.getBindAddress());
		else
			tmpData = tmpData.replace("%caddybindaddress%", "");

		return tmpData;
	}


	/**Start and stop**/
	public boolean restart() {
		// logger.restarting is set around the stop/start pair. The 200 ms pause happens only when
		// a run was active, giving the kill command time before the new worker starts.
		logger.logState(logPrefix + "Restarting server", "restarting");
		logger.restarting = true;
		if (running) {
			stop();
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		start2();
		logger.restarting = false;
		logger.logState(logPrefix + "Server restarted", "restarted");

		return true;
	}

	/**
	 * Returns true as soon as the worker is launched, and "Server started" is logged before any
	 * preparation or launch has happened. Later failures surface through logError, stop or
	 * handleError from the worker thread.
	 */
	public boolean start2() {
		logger.logState(logPrefix + "Starting server", "starting");

		// running is set before the thread starts, so a stop during setup is seen at the next
		// check and the worker returns.
		running = true;
		listening = false;

		thread = new Thread(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					logger.logInfo(logPrefix + "Preparing.", null);

					// Fills execPath, which stop and findPid prefix to their commands.
					DataOther dataOther = manager.getDataOther();
					execFilename = dataOther._exec_filename;
					execPath = dataOther._exec_path_escaped_inclspace;

					//if stop is set, stop
					if (!running)
						return;

					// The shared environment is re-extracted when the binary or the version marker
					// is missing. The marker is created last, so an extraction that fails part way
					// is repeated on the next start.
					if (!new File(caddyBaseDir + "caddy-arm").exists() || !new File(caddyBaseDir + DataStatic._version_caddy_base).exists()) {
						logger.logInfo(logPrefix + "Creating general environment.", null);
						new File(caddyBaseDir).mkdirs();
						AssetCopier.copyRawResource(context, R.raw.datacaddy1, caddyRoot + "datacaddy1.zip");
						AssetCopier.unzip(caddyRoot, "datacaddy1.zip");
						FileUtil.chmod(caddyBaseDir + "caddy-arm", "777");
						FileUtil.chmod(caddyBaseDir + "conforig/caddyconf.conf", "777");
						new File(caddyRoot + "datacaddy1.zip").delete();
						new File(caddyBaseDir + DataStatic._version_caddy_base).createNewFile();
					}

					if (!running)
						return;

					//copy the server data
					if (!new File(serverDir).exists() || !new File(serverDir + DataStatic._version_caddy_data).exists()) {
						logger.logInfo(logPrefix + "Creating server environment.", null);
						new File(serverDir).mkdirs();
						AssetCopier.copyRawResource(context, R.raw.datacaddy2, serverDir + "datacaddy2.zip");
						AssetCopier.unzip(serverDir, "datacaddy2.zip");
						FileUtil.chmod(serverDir + "log/", "777");
						FileUtil.chmod(serverDir + "tmp/", "777");
						new File(serverDir + "datacaddy2.zip").delete();
						new File(serverDir + DataStatic._version_caddy_data).createNewFile();
					}

					if (!running)
						return;

					// phpMyAdmin is installed only when PHP is enabled; lookup failures are logged
					// but do not stop the start.
					if (!serverData._caddy_php_type.equals("disabled") && serverData._caddy_phpmyadmin_enable) {
						PhpConfig phpConfig = getPhpConfig();
						if (!phpConfig.connected)
							logger.logError(logPrefix + "No PHP CGI server found, please check your settings.", "");

						MysqlConfig mysqlConfig = phpConfig.mysql;
						if (!mysqlConfig.connected)
							logger.logError(logPrefix + "No MySQL server connection found, please check your PHP settings.", "");

						// With MySQL on 3306 the shared copy is used, and its config (host
						// localhost, port line blank) is written only right after a fresh
						// extraction. Otherwise a per-server copy is used, and its config is
						// rebuilt on every start with the resolved port and host.
						if (mysqlConfig.port == 3306) {
							//copy phpmyadmin
							if (!new File(dataRoot + "phpmyadmin/").exists() || !new File(dataRoot + "phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
								logger.logInfo(logPrefix + "Copying PHPMyAdmin data.", null);
								AssetCopier.extractRawResource(context, R.raw.dataphpmyadmin, "phpmyadmin", DataStatic._version_phpmyadmin);
								FileUtil.chmod(dataRoot + "phpmyadmin/", "777");
								FileUtil.chmod(dataRoot + "phpmyadmin/setup/", "777");

								//get the data and build the config
								String fileData = FileUtil.readFile(dataRoot + "phpmyadmin/config.inc.temp.php");
								if (fileData != null && !fileData.trim().equals("")) {
									File newFile2 = new File(dataRoot + "phpmyadmin/config.inc.php");
									FileUtil.delete(newFile2);

									fileData = fileData.replace("%phpmyadminserverport%", "");
									fileData = fileData.replace("%phpmyadminserverhost%", "$cfg['Servers'][$i]['host'] = 'localhost';");

									FileUtil.writeFile(dataRoot + "phpmyadmin/config.inc.php", fileData);
								}
							}

						} else {
							//copy phpmyadmin
							if (!new File(serverDir + "packages/phpmyadmin/").exists() || !new File(serverDir + "packages/phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
								logger.logInfo(logPrefix + "Copying PHPMyAdmin data.", null);
								new File(serverDir + "packages/").mkdirs();
								AssetCopier.copyRawResource(context, R.raw.dataphpmyadmin, serverDir + "packages/dataphpmyadmin.zip");
								AssetCopier.unzip(serverDir + "packages/", "dataphpmyadmin.zip");
								FileUtil.chmod(serverDir + "packages/phpmyadmin/", "777");
								FileUtil.chmod(serverDir + "packages/phpmyadmin/setup/", "777");
								new File(serverDir + "packages/dataphpmyadmin.zip").delete();
							}

							String fileData = FileUtil.readFile(serverDir + "packages/phpmyadmin/config.inc.temp.php");
							if (fileData != null && !fileData.trim().equals("")) {
								File newFile2 = new File(serverDir + "packages/phpmyadmin/config.inc.php");
								FileUtil.delete(newFile2);

								fileData = fileData.replace("%phpmyadminserverport%", "$cfg['Servers'][$i]['port'] = '" + mysqlConfig.port + "';");
								fileData = fileData.replace("%phpmyadminserverhost%", "$cfg['Servers'][$i]['host'] = '" + (mysqlConfig.host.equals("127.0.0.1") ? "localhost" : mysqlConfig.host) + "';");

								FileUtil.writeFile(serverDir + "packages/phpmyadmin/config.inc.php", fileData);
							}

						}
					}

					if (!running)
						return;

					// Each add-on is extracted only while PHP is enabled, and only when its folder
					// or version marker is missing.
					if (!serverData._caddy_php_type.equals("disabled") && serverData._caddy_phpsysinfo_enable) {
						//copy phpsysinfo
						if (!new File(dataRoot + "phpsysinfo/").exists() || !new File(dataRoot + "phpsysinfo/" + DataStatic._version_phpsysinfo).exists()) {
							logger.logInfo(logPrefix + "Copying PHPSysInfo data.", null);
							AssetCopier.extractRawResource(context, R.raw.dataphpsysinfo, "phpsysinfo", DataStatic._version_phpsysinfo);
							FileUtil.chmod(dataRoot + "phpsysinfo/", "777");
						}
					}

					if (!running)
						return;

					if (!serverData._caddy_php_type.equals("disabled") && serverData._caddy_phpfilemanager_enable) {
						//copy phpfilemanager
						if (!new File(dataRoot + "phpfilemanager/").exists() || !new File(dataRoot + "phpfilemanager/" + DataStatic._version_phpfilemanager).exists()) {
							logger.logInfo(logPrefix + "Copying PHPFileManager data.", null);
							AssetCopier.extractRawResource(context, R.raw.dataphpfilemanager, "phpfilemanager", DataStatic._version_phpfilemanager);
							FileUtil.chmod(dataRoot + "phpfilemanager/", "777");
							FileUtil.chmod(dataRoot + "phpfilemanager/index.php", "777");
						}
					}

					if (!serverData._caddy_php_type.equals("disabled") && serverData._caddy_novncwebclient_enable) {
						//copy novncwebclient
						if (!new File(dataRoot + "novncwebclient/").exists() || !new File(dataRoot + "novncwebclient/" + DataStatic._version_novncwebclient).exists()) {
							logger.logInfo(logPrefix + "Copying noVNC web client data.", null);
							AssetCopier.extractRawResource(context, R.raw.datanovncwebclient, "novncwebclient", DataStatic._version_novncwebclient);
							FileUtil.chmod(dataRoot + "novncwebclient/", "777");
							FileUtil.chmod(dataRoot + "novncwebclient/index.html", "777");
						}
					}

					if (!running)
						return;

					// Deletes each folder under caddyServersDir whose name is neither this
					// server's short id nor the short id of a caddy-type entry in miniServers.
					if (miniServers != null) {
						//check if we have old server folders
						File FolderFile = new File(caddyServersDir);
						for (File oldFolder : FolderFile.listFiles()) {
							if (!oldFolder.getName().equals(serverData.general_uniqueid_short)) {

								boolean foundThis = true;
								for (DataSaveServersMini miniServer : miniServers)
									if (miniServer.general_servertype.contains("caddy") && oldFolder.getName().equals(miniServer.general_uniqueid_short)) {
										foundThis = false;
										break;
									}

								if (foundThis)
									FileUtil.delete(oldFolder);
							}
						}
					}

					if (!running)
						return;

					//if we need to clean all, do it here
					if (serverData._caddy_cleanallduringstart) {
						logger.logInfo(logPrefix + "Cleaning all.", null);
						FileUtil.clear(new File(serverDir + "log/"), true);
						FileUtil.clear(new File(serverDir + "tmp/"), true);
						FileUtil.clear(new File(serverDir + "caddyconf.conf"), true);
					}

					if (!running)
						return;


					//clean the one log file
					String logPathTmp = serverDir + "log/caddy.log";
					if (serverData._caddy_customlocationlogfile_access_enable)
						logPathTmp = serverData._caddy_customlocationlogfile_access_data;
					try {
						PrintWriter writer = new PrintWriter(logPathTmp);
						writer.print("");
						writer.close();
					} catch (Exception e) {
					} catch (Error e) {
					}


					if (!running)
						return;


					//find the right file to use
					String ABI = "";
					// Reads the primary ABI. Only phpBinary depends on it: an ABI containing x86
					// selects php-x86.
					if (Build.VERSION.SDK_INT < 21)
						ABI = Build.CPU_ABI;
					else
						ABI = Build.SUPPORTED_ABIS[0];
					ABI = ABI.toLowerCase();

					if (ABI.contains("x86")) {
						caddyBinary = "caddy-arm";
						phpBinary = "php-x86";
					} else {
						caddyBinary = "caddy-arm";
						phpBinary = "php-arm";
					}

					if (!running)
						return;


					logger.logInfo(logPrefix + "Checking data.", null);
					// Stops the start when the selected Caddy binary is missing from the base
					// directory.
					if (!new File(caddyBaseDir + caddyBinary).exists()) {
						logger.logError(logPrefix + "Error, Caddy data not found.", null);
						stop();
						return;
					}

					if (!running)
						return;


					//create the configuration file
					if (serverData._caddy_customlocationconfig_enable)
						configPath = writeCustomConfigFile();
					else
						configPath = writeConfigFile();

					if (!running)
						return;

					//check if root is necessary
					if (serverData.general_ports_portforwarding && serverData.general_port1_portforwarding != 0) {
						logger.logInfo(logPrefix + "Using root for Caddy port <1024.", null);
						useRoot = true;
					}

					if (!running)
						return;

					//create the start command
					String runCaddyCommand = "";
					// The custom command gets the config path in place of %locationconfig%. The
					// default gives `-agree -conf="<serverDir>caddyconf.conf"`.
					if (serverData._caddy_customstartcommand_enable)
						runCaddyCommand = serverData._caddy_customstartcommand_data.replace("%locationconfig%", configPath);
					else
						runCaddyCommand = "-agree -conf=\"" + configPath + "\"";

					if (!running)
						return;


					//start Caddy
					logger.logInfo(logPrefix + "Caddy loading.", null);

					// One command line, binary path followed by arguments, which runCommands
					// writes to the shell's stdin.
					String[] commands = {caddyBaseDir + caddyBinary + " " + runCaddyCommand};
					String tmpStringReturned;
					tmpStringReturned = runCommands(commands, useRoot, "Caddy");

					// Output containing any of these markers is treated as a failed launch and
					// stops the server.
					if (tmpStringReturned.contains("failed") || tmpStringReturned.contains("can't bind to port") || tmpStringReturned.contains("so it cannot run")) {
						logger.logError(logPrefix + "Caddy returned: " + tmpStringReturned, null);
						stop();
						return;
					}

					if (tmpStringReturned.trim().equals("")) {
						logger.logInfo(logPrefix + "Caddy loaded.", null);
					} else {
						logger.logInfo(logPrefix + "Caddy returned: " + tmpStringReturned, null);
					}

					if (!running)
						return;


					// Helpers start only after a launch without failure markers; the early returns
					// above skip both start and stop of helpers.
					manager.startHelpers();
					manager.notifyStarted();

					logger.logInfo(logPrefix + "Listening for connections...", "");

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

					// The tailer checks the log file every 2000 ms and hands each new line to
					// handleLogLine.
					if (serverData._caddy_enableextensivelog_access) {
						File mFile = new File(logPathTmp);
						long mDelayMillis = 2000; //how often to check

						logTailer = new FileTailer(mFile, mDelayMillis, true);
						logTailer.addListener(new FileTailer.LineListener() {
							@Override
							public void onLine(String mLine) {
								handleLogLine(mLine, "");
							}
						});
						logTailer.start();
					}


					listening = true;

					// Idles in 500 ms steps until stop clears running, then stops the helpers and
					// reports the stop.
					while (running) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}

					//stop stuff
					manager.stopHelpers();
					manager.notifyStopped();

				} catch (Exception e) {
					// Any exception during setup or launch goes to handleError, which also calls
					// stop.
					handleError("Error: " + e.getMessage(), "");
				}
			}
		});
		thread.start();

		logger.logState(logPrefix + "Server started", "started");

		return true;
	}

	/**
	 * Clears running first so the worker loop and any pending setup checks end. If findPid has not
	 * produced a command yet, it waits 100 ms in case runCommands sets one meanwhile, then falls
	 * back to killall on the binary name, which targets every process with that name.
	 */
	public boolean stop() {
		logger.logState(logPrefix + "Stopping server", "stopping");
		running = false;

		if (killCommand.equals("")) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			//if there is no PID at this point, just kill it
			if (killCommand.equals(""))
				killCommand = "killall " + caddyBinary;
		}

		try {
			// execPath is empty if the worker never read DataOther, leaving the bare command.
			String[] commands = {execPath + killCommand};

			ShellCommand commandResult = ShellCommand.runCommands(commands, useRoot, true);
			String errorSend = commandResult.errorText;
			int exitCode = commandResult.exitCode;
			String result = commandResult.output;

			// Success means no error text and exit code 0; anything else is logged with all three
			// values.
			if (errorSend == null && exitCode == 0)
				logger.logInfo(logPrefix + "Quit command ok, returned: \"" + result + "\"", "");
			else
				logger.logError(logPrefix + "Quit command error: \"" + errorSend + "\" - Exit code: " + exitCode + " - Returned: \"" + result + "\"", "");
		} catch (Exception e) {
		} //if it fails, still allow us to stop the server

		// Any failure from stopTailing is swallowed, including when start never reached the point
		// where the tailer is created.
		if (serverData._caddy_enableextensivelog_access) {

			try {
				logTailer.stopTailing();
			} catch (Exception e2) {
			} catch (Error e2) {
			}
		}

		logger.logState(logPrefix + "Server stopped", "stopped");

		return true;
	}

	/**Other**/
	public String runCommands(final String[] commands, final boolean root, String runAs) throws Exception {
		String[] commandsToUse = commands;
		if (root) {
			logger.logInfo(logPrefix + "Starting " + runAs + " server as root.", null);
			commandsToUse = new String[]{"su", "-c", "sh"};
		} else {
			commandsToUse = new String[]{"sh"};
		}
		ProcessBuilder processBuilder = new ProcessBuilder();
		processBuilder.command(commandsToUse);
		processBuilder.redirectErrorStream(true);
		final Process process = processBuilder.start();
		DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());

		// Writes the caller's commands, not commandsToUse, which only chose the shell to start.
		int lengthCommands = commands.length;
		for (int i = 0; i < lengthCommands; ++i)
			dataOutputStream.writeBytes(commands[i] + "\n");


		dataOutputStream.writeBytes("exit\n");
		dataOutputStream.flush();

		//get the PID
		if (!findPid()) {
			killCommand = "killall " + caddyBinary;
			logger.logError(logPrefix + "Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
		}

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		long timeStart = new Date().getTime();
		long timeNow = new Date().getTime();
		// Starts with a newline and drops only the trailing one, so lines "a" and "b" return
		// "\na\nb". Callers compare with trim(), so output with no lines reads as empty.
		String foundString = "\n";

		//wait for Caddy to actually start
		while (running && (timeNow - timeStart) < 5000) {
			timeNow = new Date().getTime();

			// ready() does not block, so the loop keeps re-checking the time and running even when
			// Caddy prints nothing.
			if (bufferedReader.ready()) {
				String line = bufferedReader.readLine();

				if (line != null && !line.trim().equals("")) {
					// Lines containing --default-character-set are left out of the returned text.
					if (!line.contains("--default-character-set")) {
						foundString += line + "\n";
					}
				}
			}
		}

		if (foundString.endsWith("\n")) {
			foundString = foundString.substring(0, (foundString.length() - 1));
		}

		return foundString;
	}


	/**
	 * FastCGI endpoint handed to buildConfig; connected stays false unless a resolver branch below
	 * finds a server.
	 */
	static class PhpConfig {
		public boolean connected = false;
		public String host = "127.0.0.1";
		public int port = 9009;

		public MysqlConfig mysql = new MysqlConfig();
	}

	static class MysqlConfig {
		public boolean connected = false;
		public String host = "127.0.0.1";
		public int port = 3306;
	}

	/**
	 * Resolves the FastCGI endpoint from _caddy_php_type. "disabled" returns the defaults, not
	 * connected. "custom" uses the configured host and port with a default MySQL config.
	 * "php_server_selected" uses this server or the entry matching its unique id. Any other value
	 * picks among PHP-type entries by a timestamp rule. Every branch except custom sets host to
	 * 127.0.0.1.
	 */
	public PhpConfig getPhpConfig() {
		PhpConfig ret = new PhpConfig();
		ret.host = "127.0.0.1";
		ret.port = 9009;

		String phpBinaryPath = phpBaseDir + phpBinary;
		String phpTmpDir = serverDir + "tmp/";

		ret.mysql = new MysqlConfig();


		if (serverData._caddy_php_type.equals("disabled")) {
			return ret;
		} else if (serverData._caddy_php_type.equals("custom")) {
			ret.connected = true;

			ret.host = serverData._caddy_php_custom_host;
			ret.port = serverData._caddy_php_custom_port;

			phpBinaryPath = phpBaseDir + phpBinary;
			phpTmpDir = serverDir + "tmp/";

		} else {

			//without the server list the PHP server can't be looked up
			if (miniServers == null) {
				logger.logError(logPrefix + "Error getting PHP servers.", "");
				return ret;
			}


			//check if a particular server is selected
			if (serverData._caddy_php_type.equals("php_server_selected")) {

				if (serverData._caddy_php_server.equals("server_this")) {

					ret.connected = true;
					ret.host = "127.0.0.1";
					// A php1 server serves PHP on port1 and any other type on port2, each replaced
					// by its forwarded value when forwarding is on and nonzero.
					if (serverData.general_servertype.equals("php1")) {
						if (serverData.general_ports_portforwarding && serverData.general_port1_portforwarding != 0)
							ret.port = serverData.general_port1_portforwarding;
						else
							ret.port = serverData.general_port1;
					} else {
						if (serverData.general_ports_portforwarding && serverData.general_port2_portforwarding != 0)
							ret.port = serverData.general_port2_portforwarding;
						else
							ret.port = serverData.general_port2;
					}

					phpBinaryPath = phpBaseDir + phpBinary;
					phpTmpDir = phpServerDir + "tmp/";

					// Converts this server's data to the mini form so getMysqlConfig can read its
					// MySQL choice.
					ret.mysql = getMysqlConfig(PhpServerResolver.toMini(serverData));

				} else {
					// Matched by full unique id; with no match ret stays not connected with
					// default values.
					for (DataSaveServersMini server : miniServers) {
						if (server.general_uniqueid.equals(serverData._caddy_php_server)) {

							ret.connected = true;
							ret.host = "127.0.0.1";
							if (server.general_servertype.equals("php1")) {
								if (server.general_ports_portforwarding && server.general_port1_portforwarding != 0)
									ret.port = server.general_port1_portforwarding;
								else
									ret.port = server.general_port1;
							} else {
								if (server.general_ports_portforwarding && server.general_port2_portforwarding != 0)
									ret.port = server.general_port2_portforwarding;
								else
									ret.port = server.general_port2;
							}

							phpBinaryPath = phpBaseDir + phpBinary;
							phpTmpDir = phpServersDir + server.general_uniqueid_short + File.separator + "tmp/";
							String serverPath = phpServersDir + server.general_uniqueid_short + File.separator;

							ret.mysql = getMysqlConfig(server);

							break;
						}
					}
				}

				return ret;
			}

			//find out which server to use
			DataSaveServersMini bestMini = null;
			long bestNumber = 0;
			for (DataSaveServersMini server : miniServers) {
				if (!server.general_servertype.contains("php"))
					continue;

				if (bestNumber == 0) {
					if (serverData._caddy_php_type.equals("php_server_created_first"))
						bestNumber = server.statistics_created;
					else if (serverData._caddy_php_type.equals("php_server_created_last"))
						bestNumber = server.statistics_created;
					else if (serverData._caddy_php_type.equals("php_server_modified_first"))
						bestNumber = server.statistics_edited;
					else if (serverData._caddy_php_type.equals("php_server_modified_last"))
						bestNumber = server.statistics_edited;
					else if (serverData._caddy_php_type.equals("php_server_started_first"))
						bestNumber = server.statistics_startedlast;
					else if (serverData._caddy_php_type.equals("php_server_started_last"))
						bestNumber = server.statistics_startedlast;
					else
						continue;
				} else {
					if (serverData._caddy_php_type.equals("php_server_created_first") && server.statistics_created < bestNumber)
						bestNumber = server.statistics_created;
					else if (serverData._caddy_php_type.equals("php_server_created_last") && server.statistics_created > bestNumber)
						bestNumber = server.statistics_created;
					else if (serverData._caddy_php_type.equals("php_server_modified_first") && server.statistics_edited < bestNumber)
						bestNumber = server.statistics_edited;
					else if (serverData._caddy_php_type.equals("php_server_modified_last") && server.statistics_edited > bestNumber)
						bestNumber = server.statistics_edited;
					else if (serverData._caddy_php_type.equals("php_server_started_first") && server.statistics_startedlast < bestNumber)
						bestNumber = server.statistics_startedlast;
					else if (serverData._caddy_php_type.equals("php_server_started_last") && server.statistics_startedlast > bestNumber)
						bestNumber = server.statistics_startedlast;
					else
						continue;
				}

				bestMini = server;
			}

			if (bestMini != null) {

				ret.connected = true;
				ret.host = "127.0.0.1";
				if (bestMini.general_servertype.equals("php1")) {
					if (bestMini.general_ports_portforwarding && bestMini.general_port1_portforwarding != 0)
						ret.port = bestMini.general_port1_portforwarding;
					else
						ret.port = bestMini.general_port1;
				} else {
					if (bestMini.general_ports_portforwarding && bestMini.general_port2_portforwarding != 0)
						ret.port = bestMini.general_port2_portforwarding;
					else
						ret.port = bestMini.general_port2;
				}

				phpBinaryPath = phpBaseDir + phpBinary;
				phpTmpDir = phpServersDir + bestMini.general_uniqueid_short + File.separator + "tmp/";
				String serverPath = phpServersDir + bestMini.general_uniqueid_short + File.separator;

				ret.mysql = getMysqlConfig(bestMini);
			}
		}

		return ret;
	}

	public MysqlConfig getMysqlConfig(DataSaveServersMini server) {
		MysqlConfig ret = new MysqlConfig();
		ret.host = "127.0.0.1";
		ret.port = 3306;

		if (server._php_mysql_type.equals("disabled")) {
			return ret;
		}

		if (server._php_mysql_type.equals("custom")) {
			ret.connected = true;

			String mysqlSocketPath = server._php_mysql_custom_socketpath;

			ret.host = "127.0.0.1";
			ret.port = 3306;

			return ret;
		}

		//without the server list the MySQL server can't be looked up
		if (miniServers == null) {
			logger.logError(logPrefix + "Error getting MySQL servers.", "");
			return ret;
		}


		//check if a particular server is selected
		if (server._php_mysql_type.equals("mysql_server_selected")) {

			// "server_this" reads the ports from the passed server itself.
			if (server._php_mysql_server.equals("server_this")) {

				ret.connected = true;

				String mysqlSocketPath = mysqlServerDir + "tmp/mysql.sock";

				ret.host = "127.0.0.1";
				if (server.general_servertype.equals("mysql1")) {
					if (server.general_ports_portforwarding && server.general_port1_portforwarding != 0)
						ret.port = server.general_port1_portforwarding;
					else
						ret.port = server.general_port1;
				} else {
					if (server.general_ports_portforwarding && server.general_port3_portforwarding != 0)
						ret.port = server.general_port3_portforwarding;
					else
						ret.port = server.general_port3;
				}

				return ret;

			} else {
				for (DataSaveServersMini cc : miniServers) {
					if (cc.general_uniqueid.equals(server._php_mysql_server)) {

						ret.connected = true;

						String mysqlSocketPath = mysqlServersDir + cc.general_uniqueid_short + File.separator + "tmp/mysql.sock";

						ret.host = "127.0.0.1";
						if (cc.general_servertype.equals("mysql1")) {
							if (cc.general_ports_portforwarding && cc.general_port1_portforwarding != 0)
								ret.port = cc.general_port1_portforwarding;
							else
								ret.port = cc.general_port1;
						} else {
							if (cc.general_ports_portforwarding && cc.general_port3_portforwarding != 0)
								ret.port = cc.general_port3_portforwarding;
							else
								ret.port = cc.general_port3;
						}

						break;
					}
				}
			}

			return ret;
		}

		//find out which server to use
		DataSaveServersMini bestMini = null;
		long bestNumber = 0;
		// Same seeding rule as the PHP search: ties keep the earlier entry, and a seed of 0 lets
		// the next matching entry seed again.
		for (DataSaveServersMini cc : miniServers) {
			if (!cc.general_servertype.contains("mysql"))
				continue;

			if (bestNumber == 0) {
				if (server._php_mysql_type.equals("mysql_server_created_first"))
					bestNumber = cc.statistics_created;
				else if (server._php_mysql_type.equals("mysql_server_created_last"))
					bestNumber = cc.statistics_created;
				else if (server._php_mysql_type.equals("mysql_server_modified_first"))
					bestNumber = cc.statistics_edited;
				else if (server._php_mysql_type.equals("mysql_server_modified_last"))
					bestNumber = cc.statistics_edited;
				else if (server._php_mysql_type.equals("mysql_server_started_first"))
					bestNumber = cc.statistics_startedlast;
				else if (server._php_mysql_type.equals("mysql_server_started_last"))
					bestNumber = cc.statistics_startedlast;
				else
					continue;
			} else {
				if (server._php_mysql_type.equals("mysql_server_created_first") && cc.statistics_created < bestNumber)
					bestNumber = cc.statistics_created;
				else if (server._php_mysql_type.equals("mysql_server_created_last") && cc.statistics_created > bestNumber)
					bestNumber = cc.statistics_created;
				else if (server._php_mysql_type.equals("mysql_server_modified_first") && cc.statistics_edited < bestNumber)
					bestNumber = cc.statistics_edited;
				else if (server._php_mysql_type.equals("mysql_server_modified_last") && cc.statistics_edited > bestNumber)
					bestNumber = cc.statistics_edited;
				else if (server._php_mysql_type.equals("mysql_server_started_first") && cc.statistics_startedlast < bestNumber)
					bestNumber = cc.statistics_startedlast;
				else if (server._php_mysql_type.equals("mysql_server_started_last") && cc.statistics_startedlast > bestNumber)
					bestNumber = cc.statistics_startedlast;
				else
					continue;
			}

			bestMini = cc;
		}

		if (bestMini != null) {

			ret.connected = true;

			String mysqlSocketPath = mysqlServersDir + bestMini.general_uniqueid_short + File.separator + "tmp/mysql.sock";

			ret.host = "127.0.0.1";
			if (bestMini.general_servertype.equals("mysql1")) {
				if (bestMini.general_ports_portforwarding && bestMini.general_port1_portforwarding != 0)
					ret.port = bestMini.general_port1_portforwarding;
				else
					ret.port = bestMini.general_port1;
			} else {
				if (bestMini.general_ports_portforwarding && bestMini.general_port3_portforwarding != 0)
					ret.port = bestMini.general_port3_portforwarding;
				else
					ret.port = bestMini.general_port3;
			}
		}

		return ret;
	}


	/**
	 * Makes two ps passes. The first greps the header to learn which whitespace column holds PID.
	 * The second greps the binary name and reads that column from each matching line. A line
	 * containing this server's short id is preferred, otherwise the last PID found; the result
	 * becomes "kill <pid>" in killCommand.
	 */
	public boolean findPid() {
		try {
			// The pattern [P]ID matches the text PID but not the grep command's own line in the
			// listing.
			String[] commands = new String[]{execPath + "ps | " + execPath + "grep [P]ID"};
			ShellCommand commandResult = ShellCommand.runCommandsWithTimeout(commands, useRoot, true, 16000);
			String errorSend = commandResult.errorText;
			int exitCode = commandResult.exitCode;
			String result = commandResult.output;

			if (errorSend == null && exitCode == 0) {
				if (result == null || result.trim().equals(""))
					return false;
			} else {
				logger.logError(logPrefix + "Executing PID command error 1: \"" + errorSend + "\" - Exit code: " + exitCode + " - Returned: \"" + result + "\"", "");
				return false;
			}

			String FoundIdentifiers = "1:" + result;

			//we've got the PID, or something that looks like it
			//let's try to find the index of PID
			//and the index of TIME (if we find it)
			int PIDIndex = -1;
			int TIMEIndex = -1;
			String[] lines = result.split("\n");

			//here we try to find the index
			for (String line : lines) {
				line = line.trim();
				StringTokenizer stringtok = new StringTokenizer(line, " ", false);
				for (int i = 0; i < stringtok.countTokens(); i++) {
					String token = stringtok.nextToken();
					if ("PID".equals(token) && PIDIndex == -1)
						PIDIndex = i;
					else if ("TIME".equals(token) && TIMEIndex == -1)
						TIMEIndex = i;

					if (PIDIndex != -1 && TIMEIndex != -1)
						break;
				}
				if (PIDIndex != -1 && TIMEIndex != -1)
					break;
			}

			//we didn't find the index..
			if (PIDIndex == -1)
				return false;


			// With caddyBinary "caddy-arm" this builds grep "[c]addy-arm", which again keeps the
			// grep process itself out of the result.
			commands = new String[]{execPath + "ps | " + execPath + "grep \"[" + caddyBinary.substring(0, 1) + "]" + caddyBinary.substring(1) + "\""};
			commandResult = ShellCommand.runCommands(commands, useRoot, true);
			errorSend = commandResult.errorText;
			exitCode = commandResult.exitCode;
			result = commandResult.output;

			if (errorSend == null && exitCode == 0) {
				if (result == null || result.trim().equals(""))
					return false;
			} else {
				logger.logError(logPrefix + "Executing PID command error 2: \"" + errorSend + "\" - Exit code: " + exitCode + " - Returned: \"" + result + "\"", "");
				return false;
			}

			FoundIdentifiers += "2:" + result;

			//here we get the PID after we got the index of PID
			int IndexOfUser = -1;
			ArrayList<Integer> validPids = new ArrayList<Integer>();
			String PrefferedPID = "";
			lines = result.split("\n");
			// Reads the first token and then PIDIndex more, leaving the token at column PIDIndex:
			// for "app 4567 1 ... caddy-arm" with index 1 that is 4567. Lines with no tokens are
			// skipped.
			for (String line : lines) {
				//break up all the segments again
				//and skip the tokens before the PID column; lines without tokens are skipped
				StringTokenizer stringtok;
				String token;
				try {
					stringtok = new StringTokenizer(line, " ", false);
					token = stringtok.nextToken();
				} catch (Exception e) {
					continue;
				}
				// If a line has fewer columns, token stays at the last one read and usually fails
				// to parse below.
				for (int i = 0; i < PIDIndex; i++) {
					try {
						token = stringtok.nextToken();
					} catch (Exception e) {
					}
				}
				// -1 marks a token that is not a number, so that line adds no PID.
				int tmpi = -1;
				try {
					tmpi = Integer.parseInt(token);
				} catch (Exception e) {
				}

				if (tmpi != -1) {
					try {
						//prefer the process that belongs to this server
						if (line.contains(serverData.general_uniqueid_short)) {
							PrefferedPID = "pref:" + tmpi;
							IndexOfUser = tmpi;
						}
						//now also add it to the end array
						validPids.add(tmpi);
					} catch (Exception e) {
					}
				}
			}

			//at this point, we didn't found anything
			if (validPids.size() == 0) {
				return false;
			}

			FoundIdentifiers += "3:" + validPids.size();

			pid = "";

			//use the IndexOfUser if it's there, else use the last one found
			if (IndexOfUser != -1)
				pid = "" + IndexOfUser;
			else
				pid = "" + validPids.get(validPids.size() - 1);

			// From here stop kills only this PID instead of every process named after the binary.
			killCommand = "kill " + pid;
			logger.logInfo(logPrefix + "Got PID '" + pid + "'", "");

			return true;

		} catch (Exception e) {
			Log.e("pid err", "pid err", e);
			logger.logError(logPrefix + "Error getting PID: " + e.getMessage(), "");
			return false;
		}
	}
}
