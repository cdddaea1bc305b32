<?php
echo "PHP " . PHP_VERSION . " answers.\n";
if (function_exists('mysqli_connect') && ini_get('mysqli.default_socket') != '') {
	$db = @mysqli_connect('localhost', 'root', '');
	echo $db ? "MySQL " . mysqli_get_server_info($db) . " answers.\n" : "No MySQL connection: " . mysqli_connect_error() . "\n";
}
