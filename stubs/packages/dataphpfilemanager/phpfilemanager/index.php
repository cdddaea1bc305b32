<?php
/* Stand-in for the PHP file manager: lists a folder (?dir=, this one by default). */
$dir = isset($_GET['dir']) ? $_GET['dir'] : __DIR__;
echo "<html><body><h1>" . htmlspecialchars($dir) . "</h1>\n<ul>\n";
foreach (scandir($dir) ?: array() as $name) {
	$path = rtrim($dir, '/') . '/' . $name;
	$label = htmlspecialchars($name) . (is_dir($path) ? '/' : ' (' . filesize($path) . ' bytes)');
	echo is_dir($path) && $name != '.'
		? "<li><a href=\"?dir=" . urlencode(realpath($path)) . "\">$label</a></li>\n"
		: "<li>$label</li>\n";
}
echo "</ul></body></html>\n";
