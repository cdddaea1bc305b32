/*
 * Runs one nginx server instance on Android, driven by the saved server config. start5 spawns a
 * worker thread that unpacks the bundled nginx files when their version marker files are missing,
 * installs the optional PHP web packages, deletes stale per-server folders, truncates the logs,
 * writes an nginx config from a template and launches the binary through a shell, then idles until
 * `running` turns false. stop clears `running`, kills the process with the command recorded by
 * findProcessId (or a killall fallback) and stops the log tailers. buildConfig asks
 * selectPhpServer and selectMysqlServer for the FastCGI and MySQL addresses. The caller's thread
 * and the worker share `running`, and the worker checks it between steps so that a stop cuts
 * startup short.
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

public class NginxServer {
    
    /**
     * start5 sets this true and stop sets it false. The worker reads it between every startup step
     * and in its idle loop, so clearing it both ends a startup in progress and ends the thread of
     * a running server.
     */
    public boolean running = false;
    public ServerLogger logger;
    public Context context;
    public DataSaveServers config;
    public DataSaveSettings settings;
    public ConfigHelper serverSetup;
    String logTag = "ClassThreadNginx";
    String logPrefix = "";
    /**
     * Worker created by each start5 call. stop only clears `running` and never joins this thread,
     * so the thread finishes on its own at its next check.
     */
    Thread thread;
    /**
     * Summaries of all configured servers. They decide which per-server folders survive cleanup
     * and which PHP and MySQL backends are chosen. When this is null, cleanup is skipped and
     * backend selection logs an error.
     */
    public ArrayList<DataSaveServersMini> miniServers;
    /**
     * Set false when a start begins and true once the tailers are running and the idle loop
     * starts; nothing else in this class reads it.
     */
    boolean listening = false;
    /**
     * Prefix put before the kill and ps commands. It is filled from getExecData on the worker
     * thread, so a stop or PID lookup that runs before that uses an empty prefix.
     */
    String execPathEscaped = "";
    String execFilename = "";
    String baseDir = "";
    String nginxDir = "";
    String nginxBaseDir = "";
    String nginxServersDir = "";
    String nginxServerDir = "";
    String phpDir = "";
    String phpBaseDir = "";
    String phpServersDir = "";
    String phpServerDir = "";
    String mysqlDir = "";
    String mysqlServersDir = "";
    String mysqlServerDir = "";
    /**
     * Chooses `su -c sh` over `sh` in runCommand and is passed on to ShellCommand. Nothing here
     * changes it.
     */
    boolean runAsRoot = false;

    /**
     * Binary names under nginxBaseDir and phpBaseDir, reassigned by the worker after it checks the
     * CPU ABI. nginxExecutable is also the target of killall and the grep pattern in
     * findProcessId.
     */
    String nginxExecutable = "nginx-arm";
    String phpExecutable = "php-arm";

    /**
     * Empty until findProcessId sets "kill <pid>" or a fallback sets "killall <binary>". It is
     * never cleared, but each launch in runCommand overwrites it with a fresh value.
     */
    String killCommand = "";
    String pid = "";
    String configPath = "";


    /**
     * Created only when the matching extensive-log option is on. stop calls stopTailing inside a
     * try block, which absorbs the NullPointerException when stop runs before the worker has
     * created the tailer.
     */
    FileTailer errorTailer = null;
    FileTailer accessTailer = null;

    static class MysqlEndpoint {
        public boolean available = false;
        public String host = "127.0.0.1";
        public int port = 3306;
    }

    static class PhpEndpoint {
        public boolean available = false;
        public String host = "127.0.0.1";
        public int port = 9009;
        public MysqlEndpoint mysql = new MysqlEndpoint();
    }

    /**
     * Creates the logger and ConfigHelper and derives every directory string from the parent of
     * the app's files directory; each ends with File.separator. Example: with files dir
     * /data/data/app/files and short id ab12, nginxServerDir becomes
     * /data/data/app/nginx/servers/ab12/. Nothing is started or written here.
     */
    public NginxServer(Context context, DataSaveSettings settings, DataSaveServers config, ArrayList<DataSaveServersMini> miniServers) {
        this.context = context;

        this.config = config;
        this.settings = settings;
        this.miniServers = miniServers;

        this.logger = new ServerLogger(this.context, this.settings, this.config, this.logTag);
        this.serverSetup = new ConfigHelper(this.context, this.settings, this.config, this.logger);

        baseDir = this.context.getFilesDir().getParent() + File.separator;
        nginxDir = this.context.getFilesDir().getParent() + File.separator + "nginx" + File.separator;
        nginxBaseDir = nginxDir + "base" + File.separator;
        nginxServersDir = nginxDir + "servers" + File.separator;
        nginxServerDir = nginxServersDir + config.general_uniqueid_short + File.separator;

        phpDir = this.context.getFilesDir().getParent() + File.separator + "php" + File.separator;
        phpBaseDir = phpDir + "base" + File.separator;
        phpServersDir = phpDir + "servers" + File.separator;
        phpServerDir = phpServersDir + config.general_uniqueid_short + File.separator;

        mysqlDir = this.context.getFilesDir().getParent() + File.separator + "mysql" + File.separator;
        String mysqlBaseDir = mysqlDir + "base" + File.separator;
        mysqlServersDir = mysqlDir + "servers" + File.separator;
        mysqlServerDir = mysqlServersDir + config.general_uniqueid_short + File.separator;

        // Log lines carry the "Nginx - " prefix for every server type except nginx1, which logs
        // without a prefix.
        if (!this.config.general_servertype.equals("nginx1")) {
            logPrefix = "Nginx - ";
        }
    }

    /**
     * Stops first only when running, and waits 200 ms so the kill can take effect. start5 returns
     * as soon as the worker is spawned, so "Server restarted" is logged before nginx has actually
     * launched.
     */
    public boolean restart() {
        logger.status(logPrefix + "Restarting server", "restarting");
        logger.restarting = true;
        if (running) {
            stop();
            try {
                Thread.sleep(200);
            } catch (Exception e5) {
            }
        }
        start5();
        logger.restarting = false;
        logger.status(logPrefix + "Server restarted", "restarted");
        return true;
    }

    /**
     * Always returns true right away; all work happens on the new thread, and failures appear only
     * through the logger and reportError. A second call while an earlier worker is still alive
     * gives two threads that read the same `running` flag.
     */
    public boolean start5() {
        logger.status(logPrefix + "Starting server", "starting");
        running = true;
        listening = false;

        thread = new Thread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                try {
                    boolean foundTempServer = false;

                    logger.info(logPrefix + "Preparing.", null);

                    // prepare
                    DataOther _DataOther = serverSetup.getExecData();
                    execFilename = _DataOther._exec_filename;
                    execPathEscaped = _DataOther._exec_path_escaped_inclspace;

                    // Each of these `running` checks is a cancellation point: a stop() during
                    // preparation makes the worker return before the next step begins.
                    if (!running) {
                        return;
                    }
                    // check the base environment
                    if (!new File(nginxBaseDir + "nginx-arm").exists() || !new File(nginxBaseDir + DataStatic._version_nginx_base).exists()) {
                        logger.info(logPrefix + "Creating general environment.", null);
                        new File(nginxBaseDir).mkdirs();
                        // The raw resource is copied out to a zip file, unzipped in nginxDir and
                        // then deleted. The binary gets 755 and the config templates under
                        // conforig get 644.
                        AssetCopier.copyRaw(context, R.raw.datanginx1, nginxDir + "datanginx1.zip");
                        AssetCopier.unzip(nginxDir, "datanginx1.zip");
                        FileUtil.chmod(nginxBaseDir + "nginx-arm", "755");
                        FileUtil.chmod(nginxBaseDir + "conforig/nginxconf.conf", "644");
                        FileUtil.chmod(nginxBaseDir + "conforig/fastcgi.conf", "644");
                        FileUtil.chmod(nginxBaseDir + "conforig/fastcgi_params", "644");
                        FileUtil.chmod(nginxBaseDir + "conforig/mime.types", "644");
                        FileUtil.chmod(nginxBaseDir + "conforig/scgi_params", "644");
                        FileUtil.chmod(nginxBaseDir + "conforig/uwsgi_params", "644");

                        new File(nginxDir + "datanginx1.zip").delete();
                        new File(nginxBaseDir + DataStatic._version_nginx_base).createNewFile();
                    }

                    if (!running) {
                        return;
                    }
                    // Same marker scheme for this server's own tree, keyed by _version_nginx_data.
                    // The temp, log and tmp folders get 777, conf and html get 755, and the
                    // charset maps get 644.
                    if (!new File(nginxServerDir).exists() || !new File(nginxServerDir + DataStatic._version_nginx_data).exists()) {
                        logger.info(logPrefix + "Creating server environment.", null);
                        new File(nginxServerDir).mkdirs();
                        AssetCopier.copyRaw(context, R.raw.datanginx2, nginxServerDir + "datanginx2.zip");
                        AssetCopier.unzip(nginxServerDir, "datanginx2.zip");
                        FileUtil.chmod(nginxServerDir + "client_body_temp/", "777");
                        FileUtil.chmod(nginxServerDir + "conf/", "755");
                        FileUtil.chmod(nginxServerDir + "fastcgi_temp/", "777");
                        FileUtil.chmod(nginxServerDir + "html/", "755");
                        FileUtil.chmod(nginxServerDir + "logs/", "777");
                        FileUtil.chmod(nginxServerDir + "proxy_temp/", "777");
                        FileUtil.chmod(nginxServerDir + "scgi_temp/", "777");
                        FileUtil.chmod(nginxServerDir + "tmp/", "777");
                        FileUtil.chmod(nginxServerDir + "uwsgi_temp/", "777");
                        FileUtil.chmod(nginxServerDir + "conf/koi-utf", "644");
                        FileUtil.chmod(nginxServerDir + "conf/koi-win", "644");
                        FileUtil.chmod(nginxServerDir + "conf/win-utf", "644");

                        new File(nginxServerDir + "datanginx2.zip").delete();
                        new File(nginxServerDir + DataStatic._version_nginx_data).createNewFile();
                    }

                    if (!running) {
                        return;
                    }
                    // phpmyadmin
                    if (!config._nginx_php_type.equals("disabled") && config._nginx_phpmyadmin_enable) {
                        PhpEndpoint phpServer = selectPhpServer();
                        // A missing PHP or MySQL endpoint is only logged. Preparation continues
                        // with the default addresses.
                        if (!phpServer.available) {
                            logger.error(logPrefix + "No PHP CGI server found, please check your settings.", "");
                        }
                        MysqlEndpoint mysqlServer = phpServer.mysql;
                        if (!mysqlServer.available) {
                            logger.error(logPrefix + "No MySQL server connection found, please check your PHP settings.", "");
                        }
                        // selectMysqlServer also returns port 3306 for the disabled and custom
                        // types and when no server matches, so all of those cases use the shared
                        // copy.
                        if (mysqlServer.port == 3306) {
                            // global version
                            if (!new File(baseDir + "phpmyadmin/").exists() || !new File(baseDir + "phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
                                logger.info(logPrefix + "Copying PHPMyAdmin data.", null);
                                AssetCopier.installPackage(context, R.raw.dataphpmyadmin, "phpmyadmin", DataStatic._version_phpmyadmin);
                                FileUtil.chmod(baseDir + "phpmyadmin/", "755");
                                FileUtil.chmod(baseDir + "phpmyadmin/setup/", "755");

                                // update config
                                String newPMAConfig = FileUtil.readFile(baseDir + "phpmyadmin/config.inc.temp.php");
                                // In the shared config the port placeholder is removed and the
                                // host is fixed to localhost.
                                if (newPMAConfig != null && !newPMAConfig.trim().equals("")) {
                                    FileUtil.delete(new File(baseDir + "phpmyadmin/config.inc.php"));
                                    newPMAConfig = newPMAConfig.replace("%phpmyadminserverport%", "");
                                    newPMAConfig = newPMAConfig.replace("%phpmyadminserverhost%", "$cfg['Servers'][$i]['host'] = 'localhost';");
                                    FileUtil.writeFile(baseDir + "phpmyadmin/config.inc.php", newPMAConfig);
                                }
                            }
                        } else {
                            // local nginx version
                            if (!new File(nginxServerDir + "packages/phpmyadmin/").exists() || !new File(nginxServerDir + "packages/phpmyadmin/" + DataStatic._version_phpmyadmin).exists()) {
                                logger.info(logPrefix + "Copying PHPMyAdmin data.", null);
                                new File(nginxServerDir + "packages/").mkdirs();
                                AssetCopier.copyRaw(context, R.raw.dataphpmyadmin, nginxServerDir + "packages/dataphpmyadmin.zip");
                                AssetCopier.unzip(nginxServerDir + "packages/", "dataphpmyadmin.zip");
                                FileUtil.chmod(nginxServerDir + "packages/phpmyadmin/", "755");
                                FileUtil.chmod(nginxServerDir + "packages/phpmyadmin/setup/", "755");
                                new File(nginxServerDir + "packages/dataphpmyadmin.zip").delete();
                            }

                            // update config
                            String newPMAConfig = FileUtil.readFile(nginxServerDir + "packages/phpmyadmin/config.inc.temp.php");
                            if (newPMAConfig != null && !newPMAConfig.trim().equals("")) {
                                // we use the .temp config
                                FileUtil.delete(new File(nginxServerDir + "packages/phpmyadmin/config.inc.php"));
                                String _phpmyadminserverport = "";
                                String _phpmyadminserverhost = "";

                                // Example: port 3307 gives $cfg['Servers'][$i]['port'] = '3307';.
                                _phpmyadminserverport = "$cfg['Servers'][$i]['port'] = '" + mysqlServer.port + "';";

                                // The loopback address is written as 'localhost', matching the
                                // shared copy. Any other host is written exactly as given.
                                if (mysqlServer.host.equals("127.0.0.1")) {
                                    _phpmyadminserverhost = "$cfg['Servers'][$i]['host'] = 'localhost';";
                                } else {
                                    _phpmyadminserverhost = "$cfg['Servers'][$i]['host'] = '" + mysqlServer.host + "';";
                                }

                                newPMAConfig = newPMAConfig.replace("%phpmyadminserverport%", _phpmyadminserverport);
                                newPMAConfig = newPMAConfig.replace("%phpmyadminserverhost%", _phpmyadminserverhost);
                                FileUtil.writeFile(nginxServerDir + "packages/phpmyadmin/config.inc.php", newPMAConfig);
                            }
                        }
                    }

                    if (!running) {
                        return;
                    }
                    // phpsysinfo
                    if (!config._nginx_php_type.equals("disabled") && config._nginx_phpsysinfo_enable) {
                        if (!new File(baseDir + "phpsysinfo/").exists() || !new File(baseDir + "phpsysinfo/" + DataStatic._version_phpsysinfo).exists()) {
                            logger.info(logPrefix + "Copying PHPSysInfo data.", null);
                            AssetCopier.installPackage(context, R.raw.dataphpsysinfo, "phpsysinfo", DataStatic._version_phpsysinfo);
                            FileUtil.chmod(baseDir + "phpsysinfo/", "755");
                        }
                    }

                    if (!running) {
                        return;
                    }
                    // phpfilemanager
                    if (!config._nginx_php_type.equals("disabled") && config._nginx_phpfilemanager_enable) {
                        if (!new File(baseDir + "phpfilemanager/").exists() || !new File(baseDir + "phpfilemanager/" + DataStatic._version_phpfilemanager).exists()) {
                            logger.info(logPrefix + "Copying PHPFileManager data.", null);
                            AssetCopier.installPackage(context, R.raw.dataphpfilemanager, "phpfilemanager", DataStatic._version_phpfilemanager);
                            FileUtil.chmod(baseDir + "phpfilemanager/", "755");
                            FileUtil.chmod(baseDir + "phpfilemanager/index.php", "644");
                        }
                    }

                    // novncwebclient
                    if (!config._nginx_php_type.equals("disabled") && config._nginx_novncwebclient_enable) {
                        if (!new File(baseDir + "novncwebclient/").exists() || !new File(baseDir + "novncwebclient/" + DataStatic._version_novncwebclient).exists()) {
                            logger.info(logPrefix + "Copying noVNC web client data.", null);
                            AssetCopier.installPackage(context, R.raw.datanovncwebclient, "novncwebclient", DataStatic._version_novncwebclient);
                            FileUtil.chmod(baseDir + "novncwebclient/", "755");
                            FileUtil.chmod(baseDir + "novncwebclient/index.html", "644");
                        }
                    }

                    if (!running) {
                        return;
                    }
                    // start clearing temp server folders not in use anymore
                    if (miniServers != null) {
                        for (File tmpfolder : new File(nginxServersDir).listFiles()) {
                            // current one, ignore
                            if (tmpfolder.getName().equals(config.general_uniqueid_short)) {
                                continue;
                            }
                            foundTempServer = false;
                            for (DataSaveServersMini minisssvr : miniServers) {
                                // Entries whose type does not contain "nginx" are skipped, so a
                                // server of another type with the same short id does not keep a
                                // folder.
                                if (!minisssvr.general_servertype.contains("nginx")) {
                                    continue;
                                }
                                if (tmpfolder.getName().equals(minisssvr.general_uniqueid_short)) {
                                    foundTempServer = true;
                                    break;
                                }
                            }
                            if (!foundTempServer) {
                                FileUtil.delete(tmpfolder);
                            }
                        }
                    }

                    // clean all
                    if (!running) {
                        return;
                    }
                    // Optional full reset: removes the logs, tmp and the generated config before
                    // new ones are written.
                    if (config._nginx_cleanallduringstart) {
                        logger.info(logPrefix + "Cleaning all.", null);
                        FileUtil.clean(new File(nginxServerDir + "logs/"), true);
                        FileUtil.clean(new File(nginxServerDir + "tmp/"), true);
                        FileUtil.clean(new File(nginxServerDir + "nginxconf.conf"), true);
                    }

                    if (!running) {
                        return;
                    }
                    // empty the logs
                    String logFile = "";
                    // Uses the same custom-or-default rule that buildConfig writes into the
                    // config, so the file truncated here is the one nginx writes to and the one
                    // the error tailer follows.
                    if (config._nginx_customlocationlogfile_error_enable) {
                        logFile = config._nginx_customlocationlogfile_error_data;
                    } else {
                        logFile = nginxServerDir + "logs/nginxerror.log";
                    }
                    try {
                        // Opening a PrintWriter on the path truncates the file, or creates it if
                        // it is absent. Any failure, such as a missing custom directory, is
                        // ignored.
                        PrintWriter writer = new PrintWriter(logFile);
                        writer.print("");
                        writer.close();
                    } catch (Exception ex) {
                    } catch (Error ex) {
                    }

                    String logFile2 = "";
                    if (config._nginx_customlocationlogfile_access_enable) {
                        logFile2 = config._nginx_customlocationlogfile_access_data;
                    } else {
                        logFile2 = nginxServerDir + "logs/nginxaccess.log";
                    }
                    try {
                        PrintWriter writer = new PrintWriter(logFile2);
                        writer.print("");
                        writer.close();
                    } catch (Exception ex) {
                    } catch (Error ex) {
                    }

                    // what type of cpu? and adjust accordingly
                    if (!running) {
                        return;
                    }
                    // Uses Build.CPU_ABI below API 21, and otherwise the first entry of
                    // SUPPORTED_ABIS, which is the device's preferred ABI. Only phpExecutable
                    // differs between the two branches.
                    String CPU_ABI = (Build.VERSION.SDK_INT < 21) ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0];
                    if (CPU_ABI.toLowerCase().contains("x86")) {
                        nginxExecutable = "nginx-arm";
                        phpExecutable = "php-x86";
                    } else {
                        nginxExecutable = "nginx-arm";
                        phpExecutable = "php-arm";
                    }

                    if (!running) {
                        return;
                    }
                    logger.info(logPrefix + "Checking data.", null);
                    // Stops when the binary is absent. stop() clears `running`, so the status
                    // stays stopped.
                    if (!new File(nginxBaseDir + nginxExecutable).exists()) {
                        logger.error(logPrefix + "Error, Nginx data not found.", null);
                        stop();
                        return;
                    }

                    if (!running) {
                        return;
                    }
                    // With a custom location, an existing file at that path is used unchanged.
                    // Otherwise a config is generated there, or in the default location, where it
                    // is regenerated on every start.
                    if (config._nginx_customlocationconfig_enable) {
                        configPath = writeLocationConfig();
                    } else {
                        configPath = writeMainConfig();
                    }

                    if (!running) {
                        return;
                    }
                    String execCommand = "";

                    if (!running) {
                        return;
                    }
                    // A custom command has %locationconfig% and %locationserver% substituted. The
                    // default is "-p <serverDir> -c <configPath>". Either way the binary path
                    // comes first, e.g. /…/nginx/base/nginx-arm -p /…/servers/ab12/ -c
                    // /…/servers/ab12/nginxconf.conf.
                    if (config._nginx_customstartcommand_enable) {
                        execCommand = config._nginx_customstartcommand_data;
                        execCommand = execCommand.replace("%locationconfig%", configPath);
                        execCommand = execCommand.replace("%locationserver%", nginxServerDir);
                    } else {
                        execCommand = "-p " + nginxServerDir + " -c " + configPath;
                    }

                    if (!running) {
                        return;
                    }
                    // start nginx
                    logger.info(logPrefix + "Nginx loading.", null);
                    String[] commands = new String[]
                            {nginxBaseDir + nginxExecutable + " " + execCommand};
                    // runCommand returns up to 5 seconds of startup output. If any of the listed
                    // failure phrases appears, the server is stopped. Empty output counts as
                    // success, and any other text is logged as info while startup continues.
                    String returned = runCommand(commands, runAsRoot, "Nginx");
                    if (returned.contains("failed") || returned.contains("can't bind to port")
                            || returned.contains("not executable") || returned.contains("Segmentation fault")
                            ) {
                        logger.error(logPrefix + "Nginx returned: " + returned, null);
                        stop();
                        return;
                    } else if (returned.trim().equals("")) {
                        logger.info(logPrefix + "Nginx loaded.", null);
                    } else {
                        logger.info(logPrefix + "Nginx returned: " + returned, null);
                    }

                    if (!running) {
                        return;
                    }
                    // The status tasks and watch start only after a successful launch, and they
                    // are stopped after the idle loop ends, on this same thread.
                    serverSetup.startStatusTasks();
                    serverSetup.startStatusWatch();

                    serverSetup.reportStarted();
                    logger.info(logPrefix + "Listening for connections...", "");

                    // start up the file monitor
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    // start log monitors (if enabled)
                    if (config._nginx_enableextensivelog_error) {
                        // Each tailer follows the file truncated above and passes every new line
                        // to handleErrorLog or handleAccessLog.
                        errorTailer = new FileTailer(new File(logFile), 2000, true);
                        errorTailer.addListener(new FileTailer.LineListener() {
                            @Override
                            public void onLine(String line) {
                                handleErrorLog(line, "");
                            }
                        });
                        errorTailer.start();
                    }
                    if (config._nginx_enableextensivelog_access) {
                        accessTailer = new FileTailer(new File(logFile2), 2000, true);
                        accessTailer.addListener(new FileTailer.LineListener() {
                            @Override
                            public void onLine(String line) {
                                handleAccessLog(line, "");
                            }
                        });
                        accessTailer.start();
                    }

                    listening = true;
                    // Polls every 500 ms. Once stop clears `running`, the loop ends and the worker
                    // tears down the status tasks and reports the server stopped.
                    while (running) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e4) {
                        }
                    }

                    serverSetup.stopStatusTasks();
                    serverSetup.stopStatusWatch();
                    serverSetup.reportStopped();
                } catch (Exception e) {
                    // Any exception during startup goes to reportError, which stops the server and
                    // then logs the message at critical level.
                    reportError("Error: " + e.getMessage(), "");
                }
            }

        });
        thread.start();

        logger.status(logPrefix + "Server started", "started");
        return true;
    }

    /**
     * Clears `running` first so the worker leaves at its next check. With no kill command yet, it
     * waits 100 ms once in case runCommand's PID lookup is about to set one, then falls back to
     * killall of the current binary name, which matches every process with that name. It always
     * returns true.
     */
    public boolean stop() {
        logger.status(logPrefix + "Stopping server", "stopping");
        running = false;
        // give the PID lookup a moment before falling back to killall
        if (killCommand.equals("")) {
            try {
                Thread.sleep(100);
            } catch (Exception e1) {
            }

            if (killCommand.equals("")) {
                killCommand = "killall " + nginxExecutable;
            }
        }
        try {
            // The command gets the exec prefix. The result is logged as OK only when ShellCommand
            // reports no error text and exit code 0. Exceptions are ignored so the tailers are
            // always reached.
            ShellCommand _CommandRST = ShellCommand.runCommands(new String[]{execPathEscaped + killCommand}, runAsRoot, true);
            String errorText = _CommandRST.errorText;
            int exitCode = _CommandRST.exitCode;
            String returned = _CommandRST.output;
            if (errorText == null && exitCode == 0) {
                logger.info(logPrefix + "Quit command ok, returned: \"" + returned + "\"", "");
            } else {
                logger.error(logPrefix + "Quit command error: \"" + errorText + "\" - Exit code: " + exitCode + " - Returned: \"" + returned + "\"", "");
            }
        } catch (Exception e) {
        }
        // A tailer is stopped only when its option is on, so switching the option off while the
        // server runs leaves that tailer going.
        if (config._nginx_enableextensivelog_error) {
            try {
                errorTailer.stopTailing();
            } catch (Exception ex) {
            } catch (Error ex) {
            }
        }

        if (config._nginx_enableextensivelog_access) {
            try {
                accessTailer.stopTailing();
            } catch (Exception ex) {
            } catch (Error ex) {
            }
        }

        logger.status(logPrefix + "Server stopped", "stopped");
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops before logging, so after a startup failure `running` is false and the status reads
     * stopped.
     */
    public void reportError(String message, String ip) {
        stop();
        logger.critical(logPrefix + message, ip);
    }

    /**
     * Regenerates the config on every call, overwriting nginxconf.conf in this server's folder.
     * The file is set to 644 both before and after writing, and the path handed to nginx with -c
     * is returned.
     */
    public String writeMainConfig() throws Exception {
        String config1 = buildConfig();
        FileUtil.chmod(nginxServerDir + "nginxconf.conf", "644");
        FileUtil.writeFile(nginxServerDir + "nginxconf.conf", config1);
        FileUtil.chmod(nginxServerDir + "nginxconf.conf", "644");
        return nginxServerDir + "nginxconf.conf";
    }

    /**
     * An existing file at the custom path is never overwritten, so edits made there are kept, but
     * later config changes in the app do not reach it until the file is removed.
     */
    public String writeLocationConfig() throws Exception {
        if (new File(config._nginx_customlocationconfig_data).exists()) {
            return config._nginx_customlocationconfig_data;
        }

        String config1 = buildConfig();
        FileUtil.writeFile(config._nginx_customlocationconfig_data, config1);
        FileUtil.chmod(config._nginx_customlocationconfig_data, "644");
        return config._nginx_customlocationconfig_data;
    }

    /**
     * Reads the conforig/nginxconf.conf template and fills %…% placeholders with literal
     * String.replace calls. The log paths follow the same custom-or-default rule as start5, so the
     * tailers watch the files nginx writes.
     */
    public String buildConfig() throws Exception {
        logger.info(logPrefix + "Creating Nginx configuration file.", null);
        String returnbase = FileUtil.readFile(nginxBaseDir + "conforig/nginxconf.conf");
        returnbase = returnbase.replace("%nginxlocationroot%", config._nginx_documentroot);
        if (config._nginx_customlocationlogfile_error_enable) {
            returnbase = returnbase.replace("%nginxlocationlogerror%", config._nginx_customlocationlogfile_error_data);
        } else {
            returnbase = returnbase.replace("%nginxlocationlogerror%", nginxServerDir + "logs/nginxerror.log");
        }

        if (config._nginx_customlocationlogfile_access_enable) {
            returnbase = returnbase.replace("%nginxlocationlogaccess%", config._nginx_customlocationlogfile_access_data);
        } else {
            returnbase = returnbase.replace("%nginxlocationlogaccess%", nginxServerDir + "logs/nginxaccess.log");
        }

        if (config._nginx_dirlisting_enable) {
            returnbase = returnbase.replace("%nginxdirlisting%", "on");
        } else {
            returnbase = returnbase.replace("%nginxdirlisting%", "off");
        }

        // Example: general_port1 8080 turns %nginxport% into 8080.
        returnbase = returnbase.replace("%nginxport%", "" + config.general_port1);
        returnbase = returnbase.replace("%nginxlocationmimetypes%", nginxBaseDir + "conforig/mime.types");
        returnbase = returnbase.replace("%nginxlocationconffastcgi%", nginxBaseDir + "conforig/fastcgi.conf");

        if (config._nginx_php_type.equals("disabled")) {
            // Cuts out the PHP-only block. For "A%startphpenabled%B%endphpenabled%C", the first
            // split gives ["A", "B%endphpenabled%C"] and the second gives ["A%startphpenabled%B",
            // "C"], so the result is "AC". The replacements that follow blank any placeholders
            // left outside the block.
            String[] preview = returnbase.split("%startphpenabled%");
            String[] preview2 = returnbase.split("%endphpenabled%");
            if (preview.length > 0 && preview2.length > 0) {
                returnbase = preview[0] + preview2[1];
            }
            returnbase = returnbase.replace("%startphpenabled%", "");
            returnbase = returnbase.replace("%endphpenabled%", "");
            returnbase = returnbase.replace("%replacealias%", "");
            returnbase = returnbase.replace("%phphost%", "");
            returnbase = returnbase.replace("%phpport%", "");
            returnbase = returnbase.replace("%nginxlocationconffastcgiparams%", "");
        } else {
            PhpEndpoint phpServer = selectPhpServer();
            if (!phpServer.available) {
                logger.error(logPrefix + "No PHP CGI server found, please check your settings.", "");
            }

            returnbase = returnbase.replace("%startphpenabled%", "");
            returnbase = returnbase.replace("%endphpenabled%", "");

            // One location block per enabled package: /<name> is aliased to the package folder,
            // and .php files inside it go to the FastCGI backend, with SCRIPT_FILENAME set to the
            // resolved file.
            String template = "    location /%foldername% {\n" +
                    "         alias %folderpath%;\n \n" +
                    "         location ~ \\.php$ {\n" +
                    "            fastcgi_split_path_info ^(.+?\\.php)(/.*)?$;\n" +
                    "            fastcgi_pass    %fastcgihost%:%fastcgiport%;\n" +
                    "            fastcgi_index   index.php;\n" +
                    "            include         %nginxlocationconffastcgiparams%;\n" +
                    "            fastcgi_param SCRIPT_FILENAME $request_filename;\n          }\n     }\n";

            // The FastCGI params path, host and port are filled once. The folder name and path are
            // filled separately for each package below.
            template = template.replaceAll("%nginxlocationconffastcgiparams%", nginxBaseDir + "conforig/fastcgi_params");
            template = template.replaceAll("%fastcgihost%", phpServer.host);
            template = template.replaceAll("%fastcgiport%", "" + phpServer.port);

            String inner = "";
            if (config._nginx_phpmyadmin_enable) {
                // Follows the same 3306 rule as start5, so the alias points at whichever
                // phpmyadmin copy was unpacked.
                if (phpServer.mysql.port == 3306) {
                    // global
                    inner += template
                            .replaceAll("%foldername%", "phpmyadmin")
                            .replaceAll("%folderpath%", baseDir + "phpmyadmin/");
                } else {
                    // local
                    inner += template
                            .replaceAll("%foldername%", "phpmyadmin")
                            .replaceAll("%folderpath%", nginxServerDir + "packages/phpmyadmin/");
                }
            }

            if (config._nginx_phpsysinfo_enable) {
                inner += template
                        .replaceAll("%foldername%", "phpsysinfo")
                        .replaceAll("%folderpath%", baseDir + "phpsysinfo/");
            }

            if (config._nginx_phpfilemanager_enable) {
                inner += template
                        .replaceAll("%foldername%", "phpfilemanager")
                        .replaceAll("%folderpath%", baseDir + "phpfilemanager/");
            }

            if (config._nginx_novncwebclient_enable) {
                inner += template
                        .replaceAll("%foldername%", "novncwebclient")
                        .replaceAll("%folderpath%", baseDir + "novncwebclient/");
            }

            // Holds the joined blocks, or an empty string when no package is enabled.
            returnbase = returnbase.replace("%replacealias%", inner);

            returnbase = returnbase.replace("%phphost%", phpServer.host);
            returnbase = returnbase.replace("%phpport%", "" + phpServer.port);
            returnbase = returnbase.replace("%nginxlocationconffastcgiparams%", nginxBaseDir + "conforig/fastcgi_params");
        }

        if (!config.general_bindtointerface.equals("all")) {
            returnbase = returnbase.replace("%nginxservername%", "server_name " + serverSetup.getBindAddress() + ";");
        } else {
            returnbase = returnbase.replace("%nginxservername%", "");
        }
        return returnbase;
    }

    public void handleErrorLog(String logEntry, String date) {
        try {
            if (logEntry == null || logEntry.trim().equals("")) {
                return;
            }

            String _logEntry = "";
            String _ip = null;

            _logEntry = logEntry.trim();

            // The directories are stripped from most specific to least: nginxServerDir lies inside
            // nginxServersDir, which lies inside nginxDir, which lies inside baseDir. Stripping
            // the outer prefix first would leave inner fragments behind.
            if (_logEntry.contains(nginxServerDir)) {
                _logEntry = _logEntry.replaceAll(nginxServerDir, "");
            }

            if (_logEntry.contains(nginxServersDir)) {
                _logEntry = _logEntry.replaceAll(nginxServersDir, "");
            }

            if (_logEntry.contains(nginxBaseDir)) {
                _logEntry = _logEntry.replaceAll(nginxBaseDir, "");
            }

            if (_logEntry.contains(nginxDir)) {
                _logEntry = _logEntry.replaceAll(nginxDir, "");
            }

            if (_logEntry.contains(baseDir)) {
                _logEntry = _logEntry.replaceAll(baseDir, "");
            }

            // The IP is the text between " client: " and the next ", ". When no ", " follows, the
            // IP stays null.
            if (_logEntry.contains(" client: ")) {
                String[] _ipsplit = _logEntry.split(" client: ", 2);
                if (_ipsplit.length > 1) {
                    if (_ipsplit[1].contains(", ")) {
                        String[] _ipsplit2 = _ipsplit[1].split(", ", 2);
                        _ip = _ipsplit2[0];
                    }
                }
            }

            if (_logEntry.contains("error] ")) {
                String[] _error = _logEntry.split("error] ", 2);
                if (_error.length > 1) {
                    _logEntry = _error[1];
                }
            }

            if (!running) {
                logger.error(logPrefix + _logEntry, _ip);
            } else {
                logger.error(logPrefix + _logEntry, _ip);
            }
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    public void handleAccessLog(String logEntry, String date) {
        try {
            if (logEntry == null || logEntry.trim().equals("")) {
                return;
            }

            String _logEntry = "";
            String _ip = null;

            _logEntry = logEntry.trim();

            if (_logEntry.contains(nginxServerDir)) {
                _logEntry = _logEntry.replaceAll(nginxServerDir, "");
            }

            if (_logEntry.contains(nginxServersDir)) {
                _logEntry = _logEntry.replaceAll(nginxServersDir, "");
            }

            if (_logEntry.contains(nginxBaseDir)) {
                _logEntry = _logEntry.replaceAll(nginxBaseDir, "");
            }

            if (_logEntry.contains(nginxDir)) {
                _logEntry = _logEntry.replaceAll(nginxDir, "");
            }

            if (_logEntry.contains(baseDir)) {
                _logEntry = _logEntry.replaceAll(baseDir, "");
            }

            if (_logEntry.contains(" ")) {
                String[] _ipsplit = _logEntry.split(" ", 2);
                if (_ipsplit.length > 1) {
                    _ip = _ipsplit[0];
                }
            }

            if (_logEntry.contains("] \"")) {
                String[] _portsplit = _logEntry.split("] \"", 2);
                if (_portsplit.length > 1) {
                    _logEntry = "\"" + _portsplit[1];
                }
            }

            // Lines arriving while running are logged as info. Lines that arrive after stop are
            // logged at error level.
            if (!running) {
                // use different level, only use if server is disabled
                logger.error(logPrefix + _logEntry, _ip);
            } else {
                logger.info(logPrefix + _logEntry, _ip);
            }
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    /**
     * Starts sh, or su -c sh when useRoot is set, with stderr merged into stdout. It writes each
     * command and then exit to stdin. The PID lookup runs right after that, before any output is
     * read, and if it fails it sets the killall fallback.
     */
    public String runCommand(String[] commands, boolean useRoot, String programName) throws Exception {
        String[] shell = new String[]{"sh"};
        if (useRoot) {
            logger.info(logPrefix + "Starting " + programName + " server as root.", null);
            shell = new String[]{"su", "-c", "sh"};
        }

        ProcessBuilder builder = new ProcessBuilder().command(shell).redirectErrorStream(true);
        Process process = builder.start();

        DataOutputStream os = new DataOutputStream(process.getOutputStream());

        for (String command : commands) {
            os.writeBytes(command + "\n");
        }
        os.writeBytes("exit\n");
        os.flush();

        if (!findProcessId()) {
            killCommand = "killall " + nginxExecutable;
            logger.error(logPrefix + "Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        long cur_time = (new Date()).getTime();
        long cur_time2 = (new Date()).getTime();
        String NGINXRETURN = "";

        // The result starts with a newline, so no output at all yields "\n", which the caller's
        // trim check treats as a clean start.
        NGINXRETURN = NGINXRETURN + "\n";
        // collect the startup output for at most 5 seconds
        while (running && cur_time2 - cur_time < 5000) {
            cur_time2 = (new Date()).getTime();
            if (reader.ready()) {
                String output = reader.readLine();
                if (output != null && !output.trim().equals("")) {
                    if (!output.contains("--default-character-set")) {
                        NGINXRETURN = NGINXRETURN + output + "\n";
                    }
                }
            }
        }

        // Only one trailing newline is removed. Example: the lines a and b give "\na\nb".
        if (NGINXRETURN.endsWith("\n")) {
            NGINXRETURN = NGINXRETURN.substring(0, NGINXRETURN.length() - 1);
        }

        return NGINXRETURN;
    }

    /**
     * Makes two ps calls. The first finds which column of the ps header holds PID; the bracket in
     * "[P]ID" lets grep match the header without matching its own command line. The second lists
     * the processes matching the binary name with the same bracket trick. On success it sets `pid`
     * and `killCommand` to "kill <pid>"; any failure returns false and leaves killCommand as it
     * was.
     */
    public boolean findProcessId() {
        try {
            ShellCommand _CommandRST = ShellCommand.runCommandsWithTimeout(new String[]{execPathEscaped + "ps | " +
                    execPathEscaped + "grep [P]ID"}, runAsRoot, true, 16000);
            String errorText = _CommandRST.errorText;
            int exitCode = _CommandRST.exitCode;
            String returned = _CommandRST.output;
            if (errorText != null || exitCode != 0) {
                logger.error(logPrefix + "Executing PID command error 1: \"" + errorText + "\" - Exit code: " + exitCode + " - Returned: \"" + returned + "\"", "");
                return false;
            }

            if (returned == null || returned.trim().equals("")) {
                return false;
            }

            String logmsg = "1:" + returned;
            String[] lines = returned.split("\n");
            // find the columns of PID and TIME in the ps header
            int pidCol = -1, timeCol = -1;
            // Scans tokens until both PID and TIME have been seen. Example: header "USER PID PPID
            // VSIZE …" gives pidCol 1.
            for (final String outer : lines) {
                StringTokenizer tokens = new StringTokenizer(outer.trim(), " ", false);
                for (int innerIdx = 0; innerIdx < tokens.countTokens(); ++innerIdx) {
                    final String inner = tokens.nextToken();
                    if ("PID".equals(inner) && pidCol == -1) pidCol = innerIdx;
                    else if ("TIME".equals(inner) && timeCol == -1) timeCol = innerIdx;
                    if (pidCol != -1 && timeCol != -1) break;
                }
                if (pidCol != -1 && timeCol != -1) break;
            }
            if (pidCol == -1) {
                return false;
            }

            // now, get the actual thing
            _CommandRST = ShellCommand.runCommands(new String[]{execPathEscaped + "ps | " +
                    execPathEscaped + "grep \"[" + nginxExecutable.substring(0, 1) + "]" + nginxExecutable.substring(1) + "\""}, runAsRoot, true);
            errorText = _CommandRST.errorText;
            exitCode = _CommandRST.exitCode;
            returned = _CommandRST.output;
            if (errorText != null || exitCode != 0) {
                logger.error(logPrefix + "Executing PID command error 2: \"" + errorText + "\" - Exit code: " + exitCode + " - Returned: \"" + returned + "\"", "");
                return false;
            }

            if (returned == null || returned.trim().equals("")) {
                return false;
            }

            logmsg = "2:" + returned;
            lines = returned.split("\n");
            ArrayList<Integer> pids = new ArrayList<Integer>();
            int preferredPid = -1;
            for (final String outer : lines) {
                try {
                    StringTokenizer tokens = new StringTokenizer(outer, " ", false);
                    // Reads the first token and then pidCol more, so `inner` ends on the PID
                    // column. Example: "u0_a12 4321 1 … nginx-arm" with pidCol 1 yields 4321.
                    // Lines whose token there is not a number are skipped.
                    String inner = tokens.nextToken();
                    int idx = 0;
                    for (; idx < pidCol; ++idx) {
                        try {
                            inner = tokens.nextToken();
                        } catch (Exception e) {
                        }
                    }

                    int pid = -1;
                    try {
                        pid = Integer.parseInt(inner);
                    } catch (Exception e) {
                    }
                    if (pid != -1) {
                        // A line that contains this server's short id becomes the preferred PID;
                        // when several do, the last of them wins.
                        if (outer.contains(config.general_uniqueid_short)) {
                            logmsg = "pref:" + pid;
                            preferredPid = pid;
                        }
                        pids.add(pid);
                    }
                } catch (Exception e33) {
                }
            }

            if (pids.size() == 0) {
                // if we don't find it (anymore) run killall method
                return false;
            }

            logmsg = "3:" + pids.size();
            // now we have a ton of PIDs. Which one is ours?
            pid = "";
            // With no preferred match, the PID on the last listed line is used.
            if (preferredPid != -1) {
                pid = "" + preferredPid;
            } else {
                pid = "" + pids.get(pids.size() - 1);
            }

            killCommand = "kill " + pid;
            logger.info(logPrefix + "Got PID '" + pid + "'", "");
            return true;
        } catch (Exception e) {
            Log.e("pid err", "pid err", e);
            logger.error(logPrefix + "Error getting PID: " + e.getMessage(), "");
            return false;
        }
    }

    /**
     * Picks the FastCGI backend according to _nginx_php_type. "disabled" returns the unavailable
     * default, and "custom" returns the configured host and port with an unavailable MySQL
     * default. "php_server_selected" uses this server or the listed server with a matching id, and
     * the remaining types pick by timestamp. Port rule: php1 servers use port1 and others port2,
     * replaced by that port's forwarding value when forwarding is on and the value is nonzero.
     * Example: port1 9000 with forwarding 19000 gives 19000; with forwarding 0 it gives 9000.
     */
    public PhpEndpoint selectPhpServer() {
        PhpEndpoint result = new PhpEndpoint();
        result.host = "127.0.0.1";
        result.port = 9009;
        String phpExecPathEscaped = phpBaseDir + phpExecutable;
        String phpTempDir = nginxServerDir + "tmp/";
        result.mysql = new MysqlEndpoint();

        if (config._nginx_php_type.equals("disabled")) {
            return result;
        }

        if (config._nginx_php_type.equals("custom")) {
            result.available = true;
            result.host = config._nginx_php_custom_host;
            result.port = config._nginx_php_custom_port;
            phpExecPathEscaped = phpBaseDir + phpExecutable;
            phpTempDir = nginxServerDir + "tmp/";
            return result;
        }

        // server selection types
        if (miniServers == null) {
            logger.error(logPrefix + "Error getting PHP servers.", "");
            return result;
        }

        if (config._nginx_php_type.equals("php_server_selected")) {
            // "server_this" treats this server's own config as the PHP server. It is converted
            // with PhpServerResolver.toMini so that selectMysqlServer can read its MySQL settings.
            if (config._nginx_php_server.equals("server_this")) {
                result.available = true;
                result.host = "127.0.0.1";
                if (config.general_servertype.equals("php1")) {
                    result.port = config.general_ports_portforwarding && config.general_port1_portforwarding != 0
                            ? config.general_port1_portforwarding : config.general_port1;
                } else {
                    result.port = config.general_ports_portforwarding && config.general_port2_portforwarding != 0
                            ? config.general_port2_portforwarding : config.general_port2;
                }
                phpExecPathEscaped = phpBaseDir + phpExecutable;
                phpTempDir = phpServerDir + "tmp/";
                DataSaveServersMini _php = PhpServerResolver.toMini(config);
                result.mysql = selectMysqlServer(_php);
                return result;
            } else {
                for (DataSaveServersMini minisssvr : miniServers) {
                    if (minisssvr.general_uniqueid.equals(config._nginx_php_server)) {
                        result.available = true;
                        result.host = "127.0.0.1";
                        if (minisssvr.general_servertype.equals("php1")) {
                            result.port = minisssvr.general_ports_portforwarding && minisssvr.general_port1_portforwarding != 0
                                    ? minisssvr.general_port1_portforwarding : minisssvr.general_port1;
                        } else {
                            result.port = minisssvr.general_ports_portforwarding && minisssvr.general_port2_portforwarding != 0
                                    ? minisssvr.general_port2_portforwarding : minisssvr.general_port2;
                        }
                        phpExecPathEscaped = phpBaseDir + phpExecutable;
                        phpTempDir = phpServersDir + minisssvr.general_uniqueid_short + File.separator + "tmp/";
                        String phpServerPath = phpServersDir + minisssvr.general_uniqueid_short + File.separator;
                        result.mysql = selectMysqlServer(minisssvr);
                        return result;
                    }
                }
                return result;
            }
        }

        // policy-based selection
        DataSaveServersMini found = null;
        long current = 0;

        // Only entries whose type contains "php" take part. The first one sets the baseline, and
        // later entries replace it on a strictly smaller (first) or larger (last) value, so ties
        // keep the earlier entry. Example: created_first over created values 300, 100 and 200
        // picks 100. A type value outside the six listed skips every entry and leaves found null.
        for (DataSaveServersMini minisssvr : miniServers) {
            if (!minisssvr.general_servertype.contains("php")) continue;
            if (current == 0) {
                // base value for comparison
                if (config._nginx_php_type.equals("php_server_created_first")) {
                    current = minisssvr.statistics_created;
                } else if (config._nginx_php_type.equals("php_server_created_last")) {
                    current = minisssvr.statistics_created;
                } else if (config._nginx_php_type.equals("php_server_modified_first")) {
                    current = minisssvr.statistics_edited;
                } else if (config._nginx_php_type.equals("php_server_modified_last")) {
                    current = minisssvr.statistics_edited;
                } else if (config._nginx_php_type.equals("php_server_started_first")) {
                    current = minisssvr.statistics_startedlast;
                } else if (config._nginx_php_type.equals("php_server_started_last")) {
                    current = minisssvr.statistics_startedlast;
                } else {
                    // Unknown policy values leave `current` at 0, so every entry reaches this
                    // branch and is skipped.
                    continue;
                }
                found = minisssvr;
            } else {
                if (config._nginx_php_type.equals("php_server_created_first") && minisssvr.statistics_created < current) {
                    current = minisssvr.statistics_created;
                    found = minisssvr;
                } else if (config._nginx_php_type.equals("php_server_created_last") && minisssvr.statistics_created > current) {
                    current = minisssvr.statistics_created;
                    found = minisssvr;
                } else if (config._nginx_php_type.equals("php_server_modified_first") && minisssvr.statistics_edited < current) {
                    current = minisssvr.statistics_edited;
                    found = minisssvr;
                } else if (config._nginx_php_type.equals("php_server_modified_last") && minisssvr.statistics_edited > current) {
                    current = minisssvr.statistics_edited;
                    found = minisssvr;
                } else if (config._nginx_php_type.equals("php_server_started_first") && minisssvr.statistics_startedlast < current) {
                    current = minisssvr.statistics_startedlast;
                    found = minisssvr;
                } else if (config._nginx_php_type.equals("php_server_started_last") && minisssvr.statistics_startedlast > current) {
                    current = minisssvr.statistics_startedlast;
                    found = minisssvr;
                }
            }
        }

        if (found != null) {
            result.available = true;
            result.host = "127.0.0.1";
            if (found.general_servertype.equals("php1")) {
                result.port = found.general_ports_portforwarding && found.general_port1_portforwarding != 0
                        ? found.general_port1_portforwarding : found.general_port1;
            } else {
                result.port = found.general_ports_portforwarding && found.general_port2_portforwarding != 0
                        ? found.general_port2_portforwarding : found.general_port2;
            }
            phpExecPathEscaped = phpBaseDir + phpExecutable;
            phpTempDir = phpServersDir + found.general_uniqueid_short + File.separator + "tmp/";
            String phpServerPath = phpServersDir + found.general_uniqueid_short + File.separator;
            result.mysql = selectMysqlServer(found);
        }
        return result;
    }

    /**
     * Picks the MySQL server for the given PHP server by its _php_mysql_type, with the same branch
     * structure and tie rules as selectPhpServer. Port rule: mysql1 servers use port1 and others
     * port3, each replaced by its nonzero forwarding value when forwarding is on. Every unresolved
     * case, plus "custom", returns port 3306, which start5 and buildConfig read as "use the shared
     * phpmyadmin copy".
     */
    public MysqlEndpoint selectMysqlServer(DataSaveServersMini _php_data) {
        MysqlEndpoint result = new MysqlEndpoint();
        result.host = "127.0.0.1";
        result.port = 3306;

        if (_php_data._php_mysql_type.equals("disabled")) {
            return result;
        }

        if (_php_data._php_mysql_type.equals("custom")) {
            result.available = true;
            String mysqlSocket = _php_data._php_mysql_custom_socketpath;
            result.host = "127.0.0.1";
            result.port = 3306;
            return result;
        }

        // server selection types
        if (miniServers == null) {
            logger.error(logPrefix + "Error getting MySQL servers.", "");
            return result;
        }

        if (_php_data._php_mysql_type.equals("mysql_server_selected")) {
            // Here "server_this" refers to the PHP server passed in, whose own port1 or port3
            // becomes the MySQL port.
            if (_php_data._php_mysql_server.equals("server_this")) {
                result.available = true;
                String mysqlSocket = mysqlServerDir + "tmp/" + "mysql.sock";
                result.host = "127.0.0.1";
                if (_php_data.general_servertype.equals("mysql1")) {
                    if (_php_data.general_ports_portforwarding && _php_data.general_port1_portforwarding != 0) {
                        result.port = _php_data.general_port1_portforwarding;
                    } else {
                        result.port = _php_data.general_port1;
                    }
                } else {
                    if (_php_data.general_ports_portforwarding && _php_data.general_port3_portforwarding != 0) {
                        result.port = _php_data.general_port3_portforwarding;
                    } else {
                        result.port = _php_data.general_port3;
                    }
                }
                return result;
            } else {
                // With no server matching the id, the result stays unavailable at port 3306.
                for (DataSaveServersMini minisssvr : miniServers) {
                    if (minisssvr.general_uniqueid.equals(_php_data._php_mysql_server)) {
                        result.available = true;
                        String mysqlSocket = mysqlServersDir + minisssvr.general_uniqueid_short + File.separator + "tmp/" + "mysql.sock";
                        result.host = "127.0.0.1";
                        if (minisssvr.general_servertype.equals("mysql1")) {
                            if (minisssvr.general_ports_portforwarding && minisssvr.general_port1_portforwarding != 0) {
                                result.port = minisssvr.general_port1_portforwarding;
                            } else {
                                result.port = minisssvr.general_port1;
                            }
                        } else {
                            if (minisssvr.general_ports_portforwarding && minisssvr.general_port3_portforwarding != 0) {
                                result.port = minisssvr.general_port3_portforwarding;
                            } else {
                                result.port = minisssvr.general_port3;
                            }
                        }
                        break;
                    }
                }
            }
            return result;
        }

        // policy-based selection for MySQL
        DataSaveServersMini found = null;
        long current = 0;

        // Only entries whose type contains "mysql" are compared, using the statistic named by the
        // policy. Example: started_last over startedlast values 50, 80 and 70 picks 80.
        for (DataSaveServersMini minisssvr : miniServers) {
            if (!minisssvr.general_servertype.contains("mysql")) continue;
            if (current == 0) {
                // base value for comparison
                if (_php_data._php_mysql_type.equals("mysql_server_created_first")) {
                    current = minisssvr.statistics_created;
                } else if (_php_data._php_mysql_type.equals("mysql_server_created_last")) {
                    current = minisssvr.statistics_created;
                } else if (_php_data._php_mysql_type.equals("mysql_server_modified_first")) {
                    current = minisssvr.statistics_edited;
                } else if (_php_data._php_mysql_type.equals("mysql_server_modified_last")) {
                    current = minisssvr.statistics_edited;
                } else if (_php_data._php_mysql_type.equals("mysql_server_started_first")) {
                    current = minisssvr.statistics_startedlast;
                } else if (_php_data._php_mysql_type.equals("mysql_server_started_last")) {
                    current = minisssvr.statistics_startedlast;
                } else {
                    continue;
                }
                found = minisssvr;
            } else {
                if (_php_data._php_mysql_type.equals("mysql_server_created_first") && minisssvr.statistics_created < current) {
                    current = minisssvr.statistics_created;
                    found = minisssvr;
                } else if (_php_data._php_mysql_type.equals("mysql_server_created_last") && minisssvr.statistics_created > current) {
                    current = minisssvr.statistics_created;
                    found = minisssvr;
                } else if (_php_data._php_mysql_type.equals("mysql_server_modified_first") && minisssvr.statistics_edited < current) {
                    current = minisssvr.statistics_edited;
                    found = minisssvr;
                } else if (_php_data._php_mysql_type.equals("mysql_server_modified_last") && minisssvr.statistics_edited > current) {
                    current = minisssvr.statistics_edited;
                    found = minisssvr;
                } else if (_php_data._php_mysql_type.equals("mysql_server_started_first") && minisssvr.statistics_startedlast < current) {
                    current = minisssvr.statistics_startedlast;
                    found = minisssvr;
                } else if (_php_data._php_mysql_type.equals("mysql_server_started_last") && minisssvr.statistics_startedlast > current) {
                    current = minisssvr.statistics_startedlast;
                    found = minisssvr;
                }
            }
        }

        if (found != null) {
            result.available = true;
            String mysqlSocket = mysqlServersDir + found.general_uniqueid_short + File.separator + "tmp/" + "mysql.sock";
            result.host = "127.0.0.1";
            if (found.general_servertype.equals("mysql1")) {
                if (found.general_ports_portforwarding && found.general_port1_portforwarding != 0) {
                    result.port = found.general_port1_portforwarding;
                } else {
                    result.port = found.general_port1;
                }
            } else {
                if (found.general_ports_portforwarding && found.general_port3_portforwarding != 0) {
                    result.port = found.general_port3_portforwarding;
                } else {
                    result.port = found.general_port3;
                }
            }
        }
        return result;
    }

}
