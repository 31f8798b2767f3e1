<?php
// Sets up Debian's WordPress for scripts/local-site.sh (run as root): the config file, database and
// user, the site, pretty permalinks, and the admin user's application password. Safe to re-run.
// Usage: php site-install.php PORT CREDENTIALS_FILE

[, $port, $credentialsFile] = $argv;
$config = '/etc/wordpress/config-127.0.0.1.php';

// Debian's wp-config.php reads /etc/wordpress/config-<host>.php, the host without its port.
if (!file_exists($config)) {
    $text = "<?php\n// Local site for the app, written by scripts/site-install.php.\n"
        . "define('DB_NAME', 'dradania');\n"
        . "define('DB_USER', 'dradania');\n"
        . 'define(\'DB_PASSWORD\', ' . var_export(bin2hex(random_bytes(16)), true) . ");\n"
        . "define('DB_HOST', 'localhost:/run/mysqld/mysqld.sock');\n"
        . "// Application passwords work over plain http only in a 'local' environment.\n"
        . "define('WP_ENVIRONMENT_TYPE', 'local');\n"
        . "define('WP_HOME', 'http://127.0.0.1:' . (\$_SERVER['SERVER_PORT'] ?? '8080'));\n"
        . "define('WP_SITEURL', WP_HOME);\n";
    foreach (['AUTH_KEY', 'SECURE_AUTH_KEY', 'LOGGED_IN_KEY', 'NONCE_KEY',
                 'AUTH_SALT', 'SECURE_AUTH_SALT', 'LOGGED_IN_SALT', 'NONCE_SALT'] as $name) {
        $text .= "define('$name', " . var_export(bin2hex(random_bytes(32)), true) . ");\n";
    }
    file_put_contents($config, $text);
    chgrp($config, 'www-data');
    chmod($config, 0640);
}
require_once $config;

// Database and user; the values go in as bound parameters and the server quotes them.
mysqli_report(MYSQLI_REPORT_ERROR | MYSQLI_REPORT_STRICT);
$db = new mysqli('localhost', 'root', '', '', 0, '/run/mysqld/mysqld.sock');
$set = $db->prepare('SET @d = ?, @u = ?, @p = ?');
$dbName = DB_NAME;
$dbUser = DB_USER;
$dbPassword = DB_PASSWORD;
$set->bind_param('sss', $dbName, $dbUser, $dbPassword);
$set->execute();
$db->query("EXECUTE IMMEDIATE CONCAT('CREATE DATABASE IF NOT EXISTS `', REPLACE(@d, '`', '``'), '` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci')");
$db->query("EXECUTE IMMEDIATE CONCAT('CREATE USER IF NOT EXISTS ', QUOTE(@u), '@''localhost'' IDENTIFIED BY ', QUOTE(@p))");
$db->query("EXECUTE IMMEDIATE CONCAT('ALTER USER ', QUOTE(@u), '@''localhost'' IDENTIFIED BY ', QUOTE(@p))");
$db->query("EXECUTE IMMEDIATE CONCAT('GRANT ALL ON `', REPLACE(@d, '`', '``'), '`.* TO ', QUOTE(@u), '@''localhost''')");
$db->close();

// WordPress itself, as wp-admin/install.php loads it.
define('WP_INSTALLING', true);
$_SERVER['HTTP_HOST'] = "127.0.0.1:$port";
$_SERVER['SERVER_PORT'] = $port;
$_SERVER['REQUEST_URI'] = '/';
// No mail is sent from here.
function wp_new_blog_notification() {}
require '/usr/share/wordpress/wp-load.php';
require_once ABSPATH . 'wp-admin/includes/upgrade.php';

$credentials = is_file($credentialsFile) ? json_decode(file_get_contents($credentialsFile), true) : [];
if (!is_blog_installed()) {
    $credentials['admin_password'] = wp_generate_password(24, false);
    wp_install('Dradania (local)', 'admin', 'admin@example.invalid', true, '', wp_slash($credentials['admin_password']));
    // No content is canned in: WordPress's sample post, page and comment go.
    foreach (get_posts(['post_type' => ['post', 'page'], 'post_status' => 'any', 'numberposts' => -1]) as $sample) {
        wp_delete_post($sample->ID, true);
    }
    // No avatar addresses off this machine in the REST answers.
    update_option('show_avatars', 0);
}
$user = get_user_by('login', 'admin');
if (empty($credentials['admin_password']) || !wp_check_password($credentials['admin_password'], $user->user_pass, $user->ID)) {
    $credentials['admin_password'] = wp_generate_password(24, false);
    wp_set_password($credentials['admin_password'], $user->ID);
}

if (get_option('permalink_structure') !== '/%postname%/') {
    $wp_rewrite->set_permalink_structure('/%postname%/');
    $wp_rewrite->flush_rules(false);
}

// WordPress keeps only a hash of an application password: a saved one that no longer matches is
// replaced by a new one.
$valid = false;
foreach (WP_Application_Passwords::get_user_application_passwords($user->ID) as $item) {
    if ($item['name'] !== 'dradania') {
        continue;
    }
    if (!empty($credentials['app_password']) && wp_check_password($credentials['app_password'], $item['password'], $user->ID)) {
        $valid = true;
    } else {
        WP_Application_Passwords::delete_application_password($user->ID, $item['uuid']);
    }
}
if (!$valid) {
    $created = WP_Application_Passwords::create_new_application_password($user->ID, ['name' => 'dradania']);
    if (is_wp_error($created)) {
        fwrite(STDERR, $created->get_error_message() . "\n");
        exit(1);
    }
    $credentials['app_password'] = $created[0];
}

file_put_contents($credentialsFile, json_encode($credentials));
chmod($credentialsFile, 0600);

echo "User:      admin\n";
echo "App password (REST Basic auth, and the app's Settings): {$credentials['app_password']}\n";
echo "Login password (wp-admin): {$credentials['admin_password']}\n";
