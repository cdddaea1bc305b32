<?php
/* Stand-in for phpMyAdmin: connects to the MySQL server that config.inc.php names and lists
   its databases. */
require __DIR__ . '/config.inc.php';
$server = $cfg['Servers'][1];
$port = isset($server['port']) ? (int) $server['port'] : 3306;
$db = @mysqli_connect($server['host'], $server['user'], $server['password'], '', $port);
echo "<html><body><h1>phpMyAdmin</h1>\n";
if (!$db) {
	echo "<p>Cannot connect: " . htmlspecialchars(mysqli_connect_error()) . "</p>\n";
} else {
	echo "<p>Server: " . htmlspecialchars(mysqli_get_server_info($db)) . "</p>\n<ul>\n";
	$result = mysqli_query($db, 'SHOW DATABASES');
	while ($row = mysqli_fetch_row($result))
		echo "<li>" . htmlspecialchars($row[0]) . "</li>\n";
	echo "</ul>\n";
}
echo "</body></html>\n";
