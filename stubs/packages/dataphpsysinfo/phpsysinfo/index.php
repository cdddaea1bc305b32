<?php
/* Stand-in for phpSysInfo: the system's OS, uptime, load and memory. */
$uptime = (int) explode(' ', file_get_contents('/proc/uptime'))[0];
$memory = array();
foreach (file('/proc/meminfo') as $line)
	if (preg_match('/^(MemTotal|MemAvailable):\s+(\d+)/', $line, $m))
		$memory[$m[1]] = round($m[2] / 1024) . ' MiB';
$load = sys_getloadavg();
echo "<html><body><h1>phpSysInfo</h1>\n<table>\n";
echo "<tr><td>OS</td><td>" . htmlspecialchars(php_uname()) . "</td></tr>\n";
echo "<tr><td>Uptime</td><td>" . intdiv($uptime, 86400) . " days " . gmdate('H:i:s', $uptime % 86400) . "</td></tr>\n";
echo "<tr><td>Load</td><td>" . implode(' ', $load) . "</td></tr>\n";
foreach ($memory as $name => $value)
	echo "<tr><td>$name</td><td>$value</td></tr>\n";
echo "</table></body></html>\n";
