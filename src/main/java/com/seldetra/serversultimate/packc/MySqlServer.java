/*
 * Runs one MySQL server on Android as a child shell process. The constructor works out a
 * per-server directory layout under the app's data directory. start4 then starts a background
 * thread that unpacks the shared binaries and the per-server data from bundled zip resources,
 * writes the config file, builds the command line, launches the binary and waits while the running
 * flag stays true. stop clears that flag and sends a kill command. findPid sets that command to a
 * PID-specific kill when it can read the process list, otherwise it falls back to killing by
 * binary name. logOutput cleans lines tailed from the error log before passing them to the logger.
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
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * One instance serves one configured server. killCommand, pid and binaryName stay set after a
 * stop, so a restart on the same instance starts from the values of the previous run until findPid
 * replaces them.
 */
public class MySqlServer {

    public Context context;

    /**
     * Supplies the executable path data, the bind address and the started, listening, stopping and
     * stopped callbacks that start4 fires from the server thread.
     */
    public ConfigHelper serverControl;

    public DataSaveServers serverConfig;
    public DataSaveSettings settings;
    String logTag = "ClassThreadMySQL";

    /**
     * start4 sets this to true before its thread starts, and stop sets it to false. The server
     * thread checks it between preparation steps and in its main loop, so clearing it ends the
     * thread at the next check.
     */
    public boolean running = false;
    boolean listening = false;

    public ArrayList<DataSaveServersMini> serverList;

    /**
     * Prefix from getOtherData that is put in front of the ps, grep, kill and killall commands. It
     * stays empty until the server thread fills it, so a stop issued before that runs the commands
     * with no prefix.
     */
    String execPath = "";
    String execFilename;

    String appDir = "";

    String mysqlDir = ""; //becomes <app dir>/mysql/
    String baseDir = ""; //becomes <app dir>/mysql/base/
    String sourceDir = "";
    String serversDir = ""; //becomes <app dir>/mysql/servers/
    String serverDir = ""; //becomes <app dir>/mysql/servers/<server id>/

    boolean runAsRoot = false;
    /**
     * Starts as the ARM build. start4 switches it by device ABI, and it is also used for the
     * killall fallback and the ps grep pattern in findPid.
     */
    String binaryName = "mysqld-arm";

    /**
     * Empty until runCommands or findPid sets it to "kill <pid>" or "killall <binary>". stop falls
     * back to killall when it is still empty.
     */
    String killCommand = "";
    String pid = "";

    /**
     * Only created when extensive error logging is on. stop touches it under the same flag and
     * catches any failure, including the case where the tailer was never created because start
     * aborted earlier.
     */
    FileTailer errorLogTailer = null;

    public ServerLogger logger;

    /**
     * Left empty for the "mysql1" type; every other type gets "MySQL - " in front of each log line
     * so MySQL messages stand apart.
     */
    String logPrefix = "";

    public MySqlServer(Context context, DataSaveSettings settings, DataSaveServers serverConfig, ArrayList<DataSaveServersMini> serverList) {
        this.context = context;
        this.serverConfig = serverConfig;
        this.settings = settings;
        this.serverList = serverList;

        logger = new ServerLogger(this.context, this.settings, serverConfig, logTag);
        serverControl = new ConfigHelper(this.context, this.settings, this.serverConfig, logger);

        // Starts from the user's root setting. start4 may later force it to true when port
        // forwarding is configured, and that value is then also used by stop and findPid.
        runAsRoot = serverConfig._mysql_useroot;

        // The parent of the files directory is the app's private data root. Every path below ends
        // with a separator so that names can be appended directly.
        appDir = context.getFilesDir().getParent() + File.separator;

        mysqlDir = context.getFilesDir().getParent() + File.separator + "mysql" + File.separator;
        // sourceDir is the shared layout directly under mysql/ that start4 moves data out of, into
        // the per-server directories under servers/.
        sourceDir = mysqlDir;
        baseDir = mysqlDir + "base" + File.separator;
        serversDir = mysqlDir + "servers" + File.separator;
        // Keyed by the server's short unique id, so several MySQL servers each keep their own
        // data, log, share and tmp trees.
        serverDir = serversDir + serverConfig.general_uniqueid_short + File.separator;

        if(!serverConfig.general_servertype.equals("mysql1")) {
            logPrefix = "MySQL - ";
        }
    }

    /**
     * Stops first, so the process is killed and the server thread leaves its loop, and only then
     * writes the critical entry. start4's catch block routes every unexpected exception here.
     */
    public void reportError(String shortReason, String fullreason) {
        stop();
        logger.logCritical(logPrefix + shortReason, fullreason);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Reads the template from base/conforig, fills its placeholders through buildConfig and writes
     * the result into the per-server directory. Permissions are widened to 777 before the write
     * and narrowed to 644 afterwards. The returned path becomes the --defaults-file argument.
     */
    public String createConfigFile() throws Exception {
        logger.logInfo(logPrefix + "Creating configuration file.", null);
        String datac = FileUtil.readFile(baseDir + "conforig/mysqlconf.ini");
        datac = buildConfig(datac);

        FileUtil.chmod(serverDir + "mysqlconf.ini", "777");

        FileUtil.writeFile(serverDir + "mysqlconf.ini", datac);

        FileUtil.chmod(serverDir + "mysqlconf.ini", "644");
        return serverDir + "mysqlconf.ini";
    }

    /**
     * A user config file that already exists is used unchanged; only its datadir= line is read to
     * make sure that data directory is filled. Example: text "port=1\ndatadir=/x/db\n..." splits
     * on "datadir=" to "/x/db\n...", then on the line break to "/x/db". Any failure in this check
     * is swallowed so startup goes on. When the file is missing, one is generated from the
     * template and written to the custom path.
     */
    public String prepareCustomConfig() throws Exception {
        if (new File(serverConfig._mysql_customlocationconfig_data).exists()) {
            try {
                String[] _return_split = FileUtil.readFile(serverConfig._mysql_customlocationconfig_data).split("datadir=");
                if(_return_split.length>1) {
                    _return_split = _return_split[1].split("\\r?\\n");

                    String dir = _return_split[0].trim();
                    if (!dir.equals("")) {

                        // A missing directory, or fewer than five entries in the custom database
                        // directory, counts as an unfilled data directory and triggers a copy of
                        // the bundled databases.
                        if (!(new File(dir).exists()) || new File(serverConfig._mysql_customlocationdatabase_data).list().length < 5) {
                            logger.logError(logPrefix + "No MySQL databases found: " + dir, null);

                            if (!new File(dir).exists()) {
                                try {
                                    new File(dir).mkdirs();
                                } catch (Exception ex) {
                                }
                            }

                            logger.logError(logPrefix + "MySQL databases reloading.", null);
                            // The source is the per-server data directory that start4 has already
                            // unpacked, so the default system databases land in the user's
                            // directory.
                            FileUtil.copyDirectory(new File(serverDir + "data/"), new File(dir));
                            FileUtil.chmod(serverDir + "data/mysql/", "777");
                            logger.logInfo(logPrefix + "MySQL databases reloading done.", null);
                        }
                    }
                }
            } catch (Exception ex) {
            }

            // Narrowed to 644 whether or not the datadir check succeeded.
            FileUtil.chmod(serverConfig._mysql_customlocationconfig_data, "644");
            return serverConfig._mysql_customlocationconfig_data;
        } else {
            logger.logInfo(logPrefix + "Creating configuration file.", null);
            String datac = FileUtil.readFile(baseDir + "conforig/mysqlconf.ini");
            datac = buildConfig(datac);
            FileUtil.writeFile(serverConfig._mysql_customlocationconfig_data, datac);
            FileUtil.chmod(serverConfig._mysql_customlocationconfig_data, "644");
            return serverConfig._mysql_customlocationconfig_data;
        }
    }

    /**
     * Stops only if the server is running, and sleeps 200 ms so the kill can take effect before
     * the new process starts. start4 returns as soon as its thread is launched, so "restarted" is
     * logged before preparation on the new thread is done.
     */
    public boolean restart() {
        logger.logStatus(logPrefix + "Restarting server", "restarting");
        logger.restarting = true;
        if (running) {
            stop();
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }
        start4();
        logger.restarting = false;
        logger.logStatus(logPrefix + "Server restarted", "restarted");
        return true;
    }

    /**
     * Returns true at once; all file and process work happens on serverThread. running is set to
     * true here, before the thread exists, so the thread's first checks pass. Any later stop()
     * makes the thread return at its next check.
     */
    public boolean start4() {
        logger.logStatus(logPrefix + "Starting server", "starting");
        running = true;
        listening = false;

        serverThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                try {
                    //getting data
                    logger.logInfo(logPrefix + "Preparing.", null);

                    // The exec path must be known before findPid and stop can build their shell
                    // commands.
                    DataOther text_other = serverControl.getOtherData();
                    execFilename = text_other._exec_filename;
                    execPath = text_other._exec_path_escaped_inclspace;

                    // Each of these repeated checks lets a stop() issued during preparation end
                    // the thread before the next file or process step starts.
                    if (!running) {
                        return;
                    }

                    //move to new directory setup
                    if (new File(sourceDir + "data/mysql/").exists() && !new File(serverDir).exists()) {
                        // Runs only when the old shared data exists and this server has no
                        // directory yet. The shared data, log, share and tmp trees are copied into
                        // the new per-server tree, and then the same permissions as a fresh unpack
                        // are set.
                        logger.logInfo(logPrefix + "Updating data.", null);

                        new File(serverDir).mkdirs();
                        new File(serverDir + "data/").mkdirs();
                        new File(serverDir + "log/").mkdirs();
                        new File(serverDir + "share/").mkdirs();
                        new File(serverDir + "tmp/").mkdirs();

                        FileUtil.copyDirectory(new File(sourceDir + "data/"), new File(serverDir + "data/"));
                        FileUtil.copyDirectory(new File(sourceDir + "log/"), new File(serverDir + "log/"));
                        FileUtil.copyDirectory(new File(sourceDir + "share/"), new File(serverDir + "share/"));
                        FileUtil.copyDirectory(new File(sourceDir + "tmp/"), new File(serverDir + "tmp/"));

                        FileUtil.chmod(serverDir + "data/mysql/", "777");
                        FileUtil.chmod(serverDir + "tmp/", "777");
                        FileUtil.chmod(serverDir + "log/", "777");
                        FileUtil.chmod(serverDir + "share/mysql/english/errmsg.sys", "777");
                        // This marker file tells the "Creating server environment" step below that
                        // this server's data is already in place, so the migrated data is not
                        // unpacked over again.
                        new File(serverDir + DataStatic._version_mysql_data).createNewFile();

                        //check if all servers done
                        if (serverList != null) {
                            // The shared trees are deleted only when every listed server whose
                            // type contains "mysql" already has its own directory under servers/.
                            // With two MySQL servers of which one has moved, the old data is kept
                            // for the other. Servers of other types are ignored.
                            boolean _done_all = true;
                            for (DataSaveServersMini _ser : serverList) {
                                if (!_ser.general_servertype.contains("mysql")) {
                                    continue;
                                }
                                if (!new File(serversDir + _ser.general_uniqueid_short + "/").exists()) {
                                    _done_all = false;
                                }
                            }

                            if (_done_all) {
                                FileUtil.deleteRecursive(new File(sourceDir + "data/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "log/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "share/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "tmp/"));
                            }
                        }
                    }

                    if (!running) {
                        return;
                    }

                    //if one of the important files doesn't exist, copy and set permissions
                    if (!(new File(baseDir + "mysqld-arm").exists()) || !(new File(baseDir + "mysqld-x86").exists())
                            || !(new File(baseDir + DataStatic._version_mysql_base).exists())) {
                        // The base binaries are unpacked again when either binary or the base
                        // version marker is missing. The marker is named by
                        // DataStatic._version_mysql_base, so a marker under a different name also
                        // forces a fresh unpack.
                        logger.logInfo(logPrefix + "Creating general environment.", null);

                        new File(baseDir).mkdirs();

                        // The raw resource is copied to a zip file and unpacked under mysqlDir.
                        // The chmod calls that follow rely on the archive producing
                        // base/mysqld-arm, base/mysqld-x86 and base/conforig/mysqlconf.ini.
                        AssetCopier.copyRawResource(context, R.raw.datamysql1, mysqlDir + "datamysql1.zip");
                        AssetCopier.unzip(mysqlDir, "datamysql1.zip");

                        FileUtil.chmod(baseDir + "mysqld-arm", "777");
                        FileUtil.chmod(baseDir + "mysqld-x86", "777");
                        FileUtil.chmod(baseDir + "conforig/mysqlconf.ini", "777");

                        new File(mysqlDir + "datamysql1.zip").delete();
                        // The marker is written last, so an unpack that is interrupted before this
                        // line is repeated on the next start.
                        new File(baseDir + DataStatic._version_mysql_base).createNewFile();
                    }

                    if (!running) {
                        return;
                    }

                    // The per-server environment is built when the directory or its data marker is
                    // missing.
                    if (!(new File(serverDir).exists()) || !(new File(serverDir + DataStatic._version_mysql_data).exists())) {
                        logger.logInfo(logPrefix + "Creating server environment.", null);

                        new File(serverDir).mkdirs();

                        AssetCopier.copyRawResource(context, R.raw.datamysql2, serverDir + "datamysql2.zip");

                        // If data/mysql already exists, for example after the move above, the
                        // archive is unpacked without its data/mysql entries so the existing
                        // databases are kept.
                        if (!new File(serverDir + "data/mysql/").exists()) {
                            AssetCopier.unzip(serverDir, "datamysql2.zip");
                        } else {
                            AssetCopier.unzipExcluding(serverDir, "datamysql2.zip", "data/mysql");
                        }

                        FileUtil.chmod(serverDir + "data/mysql/", "777");
                        FileUtil.chmod(serverDir + "tmp/", "777");
                        FileUtil.chmod(serverDir + "log/", "777");
                        FileUtil.chmod(serverDir + "share/mysql/english/errmsg.sys", "777");

                        new File(serverDir + "datamysql2.zip").delete();
                        new File(serverDir + DataStatic._version_mysql_data).createNewFile();
                    }

                    if (!running) {
                        return;
                    }

                    // A custom database directory is handled here only when no custom config file
                    // is in use; in that case prepareCustomConfig does the same check based on the
                    // file's datadir line. The directory is filled from the per-server data when
                    // it is missing or has fewer than five entries.
                    if (!serverConfig._mysql_customlocationconfig_enable && serverConfig._mysql_customlocationdatabase_enable) {
                        if (!new File(serverConfig._mysql_customlocationdatabase_data).exists() || new File(serverConfig._mysql_customlocationdatabase_data).list().length < 5) {
                            logger.logError(logPrefix + "No MySQL databases found, reloading.", null);

                            if (!new File(serverConfig._mysql_customlocationdatabase_data).exists()) {
                                try {
                                    new File(serverConfig._mysql_customlocationdatabase_data).mkdirs();
                                } catch (Exception ex) {
                                }
                            }

                            FileUtil.copyDirectory(new File(serverDir + "data/"), new File(serverConfig._mysql_customlocationdatabase_data));
                            FileUtil.chmod(serverDir + "data/mysql/", "777");
                            logger.logInfo(logPrefix + "Copying done.", null);
                        }
                    }

                    if (!running) {
                        return;
                    }

                    //if all servers done, delete items (data, log, share, tmp)
                    if (serverList != null) {
                        // A second pass of the all-moved test runs on every start. The shared
                        // trees are therefore removed once the last MySQL server has moved, even
                        // if this server had moved on an earlier start.
                        logger.logInfo(logPrefix + "Cleaning.", null);
                        if (new File(sourceDir + "data/mysql/").exists()) {
                            boolean _done_all = true;
                            for (DataSaveServersMini _ser : serverList) {
                                if (!_ser.general_servertype.contains("mysql")) {
                                    continue;
                                }
                                if (!new File(serversDir + _ser.general_uniqueid_short + "/").exists()) {
                                    _done_all = false;
                                }
                            }

                            if (_done_all) {
                                FileUtil.deleteRecursive(new File(sourceDir + "data/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "log/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "share/"));
                                FileUtil.deleteRecursive(new File(sourceDir + "tmp/"));
                            }
                        }
                    }

                    if (!running) {
                        return;
                    }

                    //clean up, remove servers which we didn't add
                    if (serverList != null) {
                        // A directory under servers/ is kept only if its name is this server's id,
                        // or the id of a listed server whose type exactly equals this server's
                        // type. Every other directory is deleted recursively.
                        for (File _file : new File(serversDir).listFiles()) {
                            if (_file.getName().equals(serverConfig.general_uniqueid_short)) {
                                continue;
                            }

                            boolean _remove = true;
                            for (DataSaveServersMini _ser : serverList) {
                                if (!_ser.general_servertype.equals(serverConfig.general_servertype)) {
                                    continue;
                                }
                                if (_file.getName().equals(_ser.general_uniqueid_short)) {
                                    _remove = false;
                                }
                            }

                            if (_remove) {
                                FileUtil.deleteRecursive(_file);
                            }
                        }
                    }

                    if (!running) {
                        return;
                    }

                    // Deletes the per-server log and tmp directories and the generated config. The
                    // config is written again by the config step below.
                    if (serverConfig._mysql_cleanallduringstart) {
                        logger.logInfo(logPrefix + "Cleaning all.", null);
                        FileUtil.deleteFile(new File(serverDir + "log/"), true);
                        FileUtil.deleteFile(new File(serverDir + "tmp/"), true);
                        FileUtil.deleteFile(new File(serverDir + "mysqlconf.ini"), true);
                    }

                    if (!running) {
                        return;
                    }

                    logger.logInfo(logPrefix + "Setting DNS data.", null);
                    try {
                        // Writes resolver lines to the file "m" in the app root. With custom DNS
                        // the file is rewritten on every start with the two configured addresses.
                        // Otherwise two fixed default nameservers are written, and only when the
                        // file is absent, so an existing file is kept. Write failures are ignored.
                        File _file = new File(appDir + "m");
                        if (serverConfig._mysql_dnsgeneral_custom) {
                            _file.delete();
                            FileWriter writer = new FileWriter(_file);
                            writer.append("nameserver " + serverConfig._mysql_dnsgeneral_address1 + "\r\n" + "nameserver " + serverConfig._mysql_dnsgeneral_address2 + "");
                            writer.flush();
                            writer.close();
                        } else {
                            if (!_file.exists()) {
                                FileWriter writer = new FileWriter(_file);
                                writer.append("nameserver 8.8.8.8\r\n" + "nameserver 8.8.4.4");
                                writer.flush();
                                writer.close();
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (!running) {
                        return;
                    }

                    // The path is chosen the same way buildConfig fills %mysqllocationlogerror%,
                    // so the truncation and the tailer both act on the file the server writes to.
                    String _error_file = "";
                    if (serverConfig._mysql_customlocationlogfile_error_enable) {
                        _error_file = serverConfig._mysql_customlocationlogfile_error_data;
                    } else {
                        _error_file = serverDir + "log/mysqlerror.log";
                    }

                    try {
                        // Truncates the log to empty so the tailer reports only this run's lines.
                        // Errors are ignored, for example when the log directory was removed by
                        // the clean-all step.
                        PrintWriter writer = new PrintWriter(_error_file);
                        writer.print("");
                        writer.close();
                    } catch (Exception | Error ex) {
                    }

                    if (!running) {
                        return;
                    }

                    //getting abi
                    String abi = "";
                    // Below API level 21 only the single CPU_ABI is read; on later versions the
                    // first, preferred entry of SUPPORTED_ABIS is used. Any ABI string containing
                    // "x86", x86_64 included, selects the x86 binary, and everything else gets the
                    // ARM one.
                    if (Build.VERSION.SDK_INT < 21) {
                        abi = Build.CPU_ABI;
                    } else {
                        abi = Build.SUPPORTED_ABIS[0];
                    }

                    if (abi.toLowerCase().contains("x86")) {
                        binaryName = "mysqld-x86";
                    } else {
                        binaryName = "mysqld-arm";
                    }

                    if (!running) {
                        return;
                    }

                    logger.logInfo(logPrefix + "Checking data.", null);
                    //check that the binary exists
                    if (!(new File(baseDir + binaryName).exists())) {
                        // A missing binary stops the server and returns normally, so this path
                        // logs an error rather than the critical entry that reportError writes.
                        logger.logError(logPrefix + "Error, MySQL data not found.", null);
                        stop();
                        return;
                    }

                    if (!running) {
                        return;
                    }

                    //create the config file
                    String _config_location = "";
                    // Either path returns the config file location that the start command needs
                    // for --defaults-file or %locationconfig%.
                    if (serverConfig._mysql_customlocationconfig_enable) {
                        _config_location = prepareCustomConfig();
                    } else {
                        _config_location = createConfigFile();
                    }

                    if (!running) {
                        return;
                    }

                    // The "mysql1" type reads the port 1 fields, other types read the port 3
                    // fields. Port forwarding with a non-zero forwarded port forces root, and that
                    // choice also affects --user=root, stop and findPid.
                    if (serverConfig.general_servertype.equals("mysql1")) {
                        if (serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding != 0) {
                            logger.logInfo(logPrefix + "Using root for MySQL port <1024.", null);
                            runAsRoot = true;
                        }
                    } else {
                        if (serverConfig.general_ports_portforwarding && serverConfig.general_port3_portforwarding != 0) {
                            logger.logInfo(logPrefix + "Using root for MySQL port <1024.", null);
                            runAsRoot = true;
                        }
                    }

                    if (!running) {
                        return;
                    }

                    String _startcmd = "";
                    // A custom start command is a template with %port%, %locationconfig% and
                    // %locationlanguage% filled in. The port is the forwarded port when forwarding
                    // is on and that port is non-zero, otherwise the plain port. Example:
                    // forwarding on, forwarded port 0, plain port 3306 gives %port% = 3306.
                    if (serverConfig._mysql_customstartcommand_enable) {
                        int _port4;
                        if (serverConfig.general_servertype.equals("mysql1")) {
                            if (serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding != 0) {
                                _port4 = serverConfig.general_port1_portforwarding;
                            } else {
                                _port4 = serverConfig.general_port1;
                            }
                        } else {
                            if (serverConfig.general_ports_portforwarding && serverConfig.general_port3_portforwarding != 0) {
                                _port4 = serverConfig.general_port3_portforwarding;
                            } else {
                                _port4 = serverConfig.general_port3;
                            }
                        }

                        _startcmd = serverConfig._mysql_customstartcommand_data.replace("%port%", _port4 + "")
                                .replace("%locationconfig%", _config_location)
                                .replace("%locationlanguage%", serverDir + "share/mysql/english");
                    } else {
                        int _port5;
                        if (serverConfig.general_servertype.equals("mysql1")) {
                            if (serverConfig.general_ports_portforwarding && serverConfig.general_port1_portforwarding != 0) {
                                _port5 = serverConfig.general_port1_portforwarding;
                            } else {
                                _port5 = serverConfig.general_port1;
                            }
                        } else {
                            if (serverConfig.general_ports_portforwarding && serverConfig.general_port3_portforwarding != 0) {
                                _port5 = serverConfig.general_port3_portforwarding;
                            } else {
                                _port5 = serverConfig.general_port3;
                            }
                        }

                        // The default arguments name the config file, add --user=root only when
                        // running as root, then give the port and the English message directory
                        // from the per-server share tree.
                        _startcmd = "--defaults-file=" + _config_location + " ";
                        if (runAsRoot) {
                            _startcmd += "--user=root ";
                        }
                        _startcmd += "--port=" + _port5 + " ";
                        _startcmd += "--language=" + serverDir + "share/mysql/english";
                    }

                    if (!running) {
                        return;
                    }

                    //run
                    logger.logInfo(logPrefix + "MySQL loading.", null);
                    // A single shell line: the absolute binary path followed by its arguments,
                    // written to sh's stdin by runCommands.
                    String[] _commands = new String[1];
                    _commands[0] = baseDir + binaryName + " " + _startcmd;
                    String _return = runCommands(_commands, runAsRoot, "MySQL");

                    // Output containing "Aborting" is treated as a failed start and stops the
                    // server. Empty output is taken as a clean start. Any other output is logged,
                    // but the server is still treated as running.
                    if (_return.contains("Aborting")) {
                        logger.logError(logPrefix + "MySQL returned: " + _return, null);
                        stop();
                        return;
                    } else if (_return.trim().equals("")) {
                        logger.logInfo(logPrefix + "MySQL loaded.", null);
                    } else {
                        logger.logInfo(logPrefix + "MySQL returned: " + _return, null);
                    }

                    if (!running) {
                        return;
                    }

                    // Both callbacks fire only after the launch output has been checked and the
                    // server has not been stopped.
                    serverControl.onStarted();
                    serverControl.onListening();

                    logger.logInfo(logPrefix + "Listening for connections...", "");

                    //start listening log files
                    try {
                        // Waits two seconds after launch before tailing the error log.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    if (serverConfig._mysql_enableextensivelog_error) {
                        // The tailer runs on its own and passes each line of the error log to
                        // logOutput. stopTailing in stop ends it.
                        errorLogTailer = new FileTailer(new File(_error_file), 2000, true);
                        errorLogTailer.addListener(new FileTailer.LineListener() {
                            @Override
                            public void onLine(String line) {
                                logOutput(line, "");
                            }
                        });
                        errorLogTailer.start();
                    }

                    listening = true;
                    // Polls every 500 ms until stop clears the flag. The stopping and stopped
                    // callbacks then fire on this thread. The early returns above skip them.
                    while (running) {
                        //main loop
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }
                    serverControl.onStopping();
                    serverControl.onStopped();
                } catch (Exception e) {
                    // Any exception during preparation or launch ends up in reportError, which
                    // also calls stop.
                    reportError("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();

        logger.logStatus(logPrefix + "Server started", "started");
        return true;
    }

    /**
     * Replaced by each start4 call; nothing in this class joins or interrupts it.
     */
    Thread serverThread;

    /**
     * Clears running first so the server thread ends. If no kill command is known yet, it waits
     * 100 ms to give findPid on the server thread time to set one, then falls back to killall by
     * binary name. The kill runs with the same root setting the server was started with.
     */
    public boolean stop() {
        logger.logStatus(logPrefix + "Stopping server", "stopping");
        running = false;

        if (killCommand.equals("")) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            if (killCommand.equals("")) {
                killCommand = "killall " + binaryName;
            }
        }
        try {
            // Success means no error text and exit code 0; anything else is logged with its
            // output. Exceptions from the shell call are ignored, so stop always goes on to the
            // tailer and the final status.
            ShellCommand _return = ShellCommand.runCommands(new String[]{execPath + killCommand}, runAsRoot, true);
            String _error_text = _return.errorText;
            int _exit_code = _return.exitCode;
            String _string = _return.output;

            if (_error_text == null && _exit_code == 0) {
                logger.logInfo(logPrefix + "Quit command ok, returned: \"" + _string + "\"", "");
            } else {
                logger.logError(logPrefix + "Quit command error: \"" + _error_text + "\" - Exit code: " + _exit_code + " - Returned: \"" + _string + "\"", "");
            }
        } catch (Exception ex) {
        }

        // Guarded by the same flag that created the tailer. A tailer that was never created
        // throws, and the catch ignores that.
        if (serverConfig._mysql_enableextensivelog_error) {
            try {
                errorLogTailer.stopTailing();
            } catch (Exception | Error ex) {
            }
        }
        logger.logStatus(logPrefix + "Server stopped", "stopped");

        return true;
    }

    /**
     * Removes install paths from each non-blank line to shorten it, longest paths first:
     * serverDir, serversDir, baseDir, mysqlDir and then appDir. Removing appDir first would leave
     * fragments such as "mysql/servers/<id>/". Any exception or error drops the line.
     */
    public void logOutput(String line, String origin) {
        try {
            if (line != null && !line.trim().equals("")) {
                line = line.trim();
                if (line.contains(serverDir)) {
                    line = line.replaceAll(serverDir, "");
                }
                if (line.contains(serversDir)) {
                    line = line.replaceAll(serversDir, "");
                }
                if (line.contains(baseDir)) {
                    line = line.replaceAll(baseDir, "");
                }
                if (line.contains(mysqlDir)) {
                    line = line.replaceAll(mysqlDir, "");
                }
                if (line.contains(appDir)) {
                    line = line.replaceAll(appDir, "");
                }

                // Strips a leading timestamp: the line must contain a double space and a colon,
                // and the text before the first double space must be six characters long; then the
                // first three single-space parts are dropped. Example: "123456  9:41:07 Note
                // ready" splits into "123456", "", "9:41:07", "Note ready", which leaves "Note
                // ready".
                if (line.contains("  ") && line.contains(":") && line.split("  ", 2)[0].length() == 6) {
                    String[] splits = line.split(" ", 4);
                    if (splits.length == 4) {
                        line = splits[3].trim();
                    }
                }

                // Keeps only the text before a fixed marker phrase and drops the marker and
                // everything after it.
                if (line.contains(" Servers Ultimate C ")) {
                    String[] splits = line.split(" Servers Ultimate C ", 2);
                    if (splits.length == 2) {
                        line = splits[0];
                    }
                }

                // A second path pass catches paths in text that the earlier steps left in place.
                if (line.contains(serverDir)) {
                    line = line.replaceAll(serverDir, "");
                }
                if (line.contains(serversDir)) {
                    line = line.replaceAll(serversDir, "");
                }
                if (line.contains(mysqlDir)) {
                    line = line.replaceAll(mysqlDir, "");
                }

                // Lines that arrive while running are logged as info. Lines read after stop are
                // logged as errors, since they usually describe the shutdown or a failure.
                if (running) {
                    logger.logInfo(logPrefix + line, null);
                } else {
                    logger.logError(logPrefix + line, null);
                }
            }
        } catch (Exception | Error ex) {
        }
    }

    /**
     * Fills every placeholder in the config template. Socket, charsets, temp and base all point
     * into the per-server tree; error log and data go to the custom paths when those are enabled.
     * The port follows the same rule as the start command. Example: "mysql1", forwarding on,
     * forwarded port 0, plain port 3306 gives %mysqlport% = 3306.
     */
    public String buildConfig(String _startcmd) throws Exception {
        _startcmd = _startcmd.replace("%mysqllocationsocket%", serverDir + "tmp/mysql.sock")
                .replace("%mysqllocationcharsets%", serverDir + "share/charsets/");

        if (serverConfig._mysql_customlocationlogfile_error_enable) {
            _startcmd = _startcmd.replace("%mysqllocationlogerror%", serverConfig._mysql_customlocationlogfile_error_data);
        } else {
            _startcmd = _startcmd.replace("%mysqllocationlogerror%", serverDir + "log/mysqlerror.log");
        }

        if (serverConfig._mysql_customlocationdatabase_enable) {
            _startcmd = _startcmd.replace("%mysqllocationdata%", serverConfig._mysql_customlocationdatabase_data);
        } else {
            _startcmd = _startcmd.replace("%mysqllocationdata%", serverDir + "data/");
        }

        if (serverConfig._mysql_federated_enable) {
            _startcmd = _startcmd.replace("%mysqlfederated%", "federated");
        } else {
            _startcmd = _startcmd.replace("%mysqlfederated%", "");
        }

        int _port;
        if (serverConfig.general_servertype.equals("mysql1")) {
            if (serverConfig.general_ports_portforwarding) {
                _port = serverConfig.general_port1_portforwarding;
                if (serverConfig.general_port1_portforwarding == 0) {
                    _port = serverConfig.general_port1;
                }
            } else {
                _port = serverConfig.general_port1;
            }
        } else {
            if (serverConfig.general_ports_portforwarding) {
                _port = serverConfig.general_port3_portforwarding;
                if (serverConfig.general_port3_portforwarding == 0) {
                    _port = serverConfig.general_port3;
                }
            } else {
                _port = serverConfig.general_port3;
            }
        }

        _startcmd = _startcmd.replace("%mysqlport%", _port + "")
                .replace("%mysqllocationbase%", serverDir)
                .replace("%mysqllocationtemp%", serverDir + "tmp/")
                .replace("%mysqlbacklog%", serverConfig.general_backlog + "");

        // The bind-address line is emitted only when a single interface is chosen; "all" leaves
        // the placeholder empty.
        if (!serverConfig.general_bindtointerface.equals("all")) {
            _startcmd = _startcmd.replace("%mysqlbindaddress%", "bind-address=" + serverControl.getBindAddress());
        } else {
            _startcmd = _startcmd.replace("%mysqlbindaddress%", "");
        }

        // With networking off the template gets skip-networking; with networking on the
        // placeholder becomes empty.
        if (serverConfig._mysql_networking_enable) {
            _startcmd = _startcmd.replace("%mysqlskipnetworking%", "");
        } else {
            _startcmd = _startcmd.replace("%mysqlskipnetworking%", "skip-networking");
        }

        return _startcmd;
    }

    /**
     * Starts sh, or "su -c sh" for root, with stderr merged into stdout, then writes each command
     * and a final exit. After that it reads output for at most five seconds and returns it without
     * waiting for the process. Blank lines and lines containing "--default-character-set" are
     * dropped. Example: output "a" and "b" builds "\na\nb\n" and returns "\na\nb", keeping the
     * leading newline.
     */
    public String runCommands(String[] commands, boolean root, String name) throws Exception {
        String[] sh;
        if (root) {
            logger.logInfo(logPrefix + "Starting " + name + " server as root.", null);
            sh = new String[]{"su", "-c", "sh"};
        } else {
            sh = new String[]{"sh"};
        }
        Process process = new ProcessBuilder()
                .command(sh)
                .redirectErrorStream(true)
                .start();

        // send some commands to sh
        DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
        for (String tmpCmd : commands) {
            stdin.writeBytes(tmpCmd + "\n");
        }
        stdin.writeBytes("exit\n");
        stdin.flush();

        // The PID lookup runs right after the launch line is sent. If no PID is found, the whole
        // binary name is killed, which stops every server running the same binary.
        boolean _found_pid = findPid();
        if (!_found_pid) {
            killCommand = "killall " + binaryName;
            logger.logError(logPrefix + "Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
        }


        // read output from server for up to 5 seconds
        BufferedReader _reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        long last_millis = new Date().getTime();
        long current = new Date().getTime();
        String lines = "\n";
        // The loop ends after 5000 ms or as soon as running is cleared. ready() is polled so a
        // silent process never blocks the loop on readLine.
        while (running && (current - last_millis) < 5000) {
            current = new Date().getTime();
            if (_reader.ready()) {
                String line = _reader.readLine();
                if (line != null && !line.trim().equals("") && !line.contains("--default-character-set")) {
                    lines += line + "\n";
                }
            }
        }
        if (lines.endsWith("\n")) {
            lines = lines.substring(0, lines.length() - 1);
        }

        return lines;
    }

    /**
     * Finds the launched server's PID by running ps twice. The first call, through grep "[P]ID",
     * returns the header line; the brackets keep grep's own process out of the match. The header's
     * tokens give the position of the PID column. The second call greps for the binary name with
     * the same bracket form, for example "[m]ysqld-arm", and reads that column from each matching
     * line. On success it sets pid and killCommand; every failure returns false.
     */
    public boolean findPid() {
        try {
            int _exit_code = -1;
            String _string = "";
            String _error_text = null;

            ShellCommand _all_run = ShellCommand.runCommandsWithTimeout(new String[]{execPath + "ps" + " | " + execPath + "grep [P]ID"}, runAsRoot, true, 16000);
            _error_text = _all_run.errorText;
            _exit_code = _all_run.exitCode;
            _string = _all_run.output;

            if (_error_text == null && _exit_code == 0) {
                if (_string != null && !_string.trim().equals("")) {
                    int _index_pid = -1;
                    int _index_time = -1;

                    _string = "1:" + _string;
                    for (String line : _all_run.output.split("\n")) {
                        line = line.trim();
                        StringTokenizer strTknPID = new StringTokenizer(line, " ", false);
                        for (int i = 0; i < strTknPID.countTokens(); i++) {
                            String token = strTknPID.nextToken();

                            // Only the first PID and TIME headers are recorded. The scan stops
                            // once both are found, and the outer loop stops too.
                            if ("PID".equals(token) && _index_pid == -1) {
                                _index_pid = i;
                            } else if ("TIME".equals(token) && _index_time == -1) {
                                _index_time = i;
                            }
                            if (_index_pid != -1 && _index_time != -1) {
                                break;
                            }
                        }

                        if (_index_pid != -1 && _index_time != -1) {
                            break;
                        }
                    }

                    if (_index_pid != -1) {
                        //get the list of the PID
                        ShellCommand _all_2 = ShellCommand.runCommands(new String[]{execPath + "ps" + " | " + execPath + "grep \"[" + binaryName.substring(0, 1) + "]" + binaryName.substring(1) + "\""}, runAsRoot, true);
                        _error_text = _all_2.errorText;
                        _exit_code = _all_2.exitCode;
                        _string = _all_2.output;

                        if (_error_text == null && _exit_code == 0) {
                            if (_string != null && !_string.trim().equals("")) {
                                _string = "2:" + _string;
                                //get all possible
                                ArrayList<Integer> possible = new ArrayList<Integer>();
                                int _pid_last = -1;
                                for (String line : _all_2.output.split("\n")) {
                                    try {
                                        StringTokenizer strTknPID = new StringTokenizer(line, " ", false);
                                        // The first token is read before the loop, so after
                                        // _index_pid further reads the token sits at the PID
                                        // column. Example: header "USER PID PPID" gives index 1;
                                        // line "root 1234 1 ..." yields "root", then "1234".
                                        String token = strTknPID.nextToken(); //skip first

                                        for (int i = 0; i < _index_pid; i++) {
                                            try {
                                                token = strTknPID.nextToken();
                                            } catch (Exception ex) {
                                            }
                                        }

                                        int _token_int = -1;
                                        try {
                                            _token_int = Integer.parseInt(token);
                                        } catch (Exception e) {
                                        }
                                        if (_token_int != -1) {
                                            // A line that contains this server's short id, such as
                                            // a path argument under its own directory, is
                                            // preferred; when several match, the last one wins.
                                            // Every parsed PID is also collected as a fallback.
                                            if (line.contains(serverConfig.general_uniqueid_short)) {
                                                _string = "pref:" + _token_int;
                                                _pid_last = _token_int;
                                            }
                                            possible.add(_token_int);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }

                                if (possible.size() == 0) {
                                    return false;
                                }

                                _string = "3:" + possible.size();
                                pid = "";
                                if (_pid_last != -1) {
                                    pid = _pid_last + "";
                                } else {
                                    // With no preferred line, the last PID in the ps output is
                                    // used.
                                    pid = possible.get(possible.size() - 1) + ""; //last from bottom
                                }

                                // From here on stop kills only this PID instead of every process
                                // with the binary name.
                                killCommand = "kill " + pid;
                                logger.logInfo(logPrefix + "Got PID '" + pid + "'", "");
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            logger.logError(logPrefix + "Executing PID command error 2: \"" + _error_text + "\" - Exit code: " + _exit_code + " - Returned: \"" + _string + "\"", "");
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                logger.logError(logPrefix + "Executing PID command error 1: \"" + _error_text + "\" - Exit code: " + _exit_code + " - Returned: \"" + _string + "\"", "");
                return false;
            }
        } catch (Exception ex) {
            // Any exception is written to the Android log with its stack trace and to the server
            // log, and the method then returns false.
            Log.e("pid err", "pid err", ex);
            logger.logError(logPrefix + "Error getting PID: " + ex.getMessage(), "");
        }
        return false;
    }
}
