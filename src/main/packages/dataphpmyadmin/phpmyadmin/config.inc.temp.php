<?php
/* phpMyAdmin configuration, written as config.inc.php when the server starts. */
$cfg = array();
$i = 1;
%phpmyadminserverhost%
%phpmyadminserverport%
$cfg['Servers'][$i]['auth_type'] = 'config';
$cfg['Servers'][$i]['user'] = 'root';
$cfg['Servers'][$i]['password'] = '';
