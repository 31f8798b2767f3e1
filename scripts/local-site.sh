#!/bin/bash
# Local WordPress site for the app: Debian's wordpress, MariaDB and PHP's built-in server on
# 127.0.0.1:$PORT (default 8080), with the push stand-in as a must-use plugin. Run as root.
# Safe to re-run: a site already set up is only started again, and its credentials printed.
set -euo pipefail

PORT="${PORT:-8080}"
here="$(cd "$(dirname "$0")" && pwd)"
state=/var/lib/dradania-site
logs=/var/log/dradania-site
content=/var/lib/wordpress/wp-content
base="http://127.0.0.1:$PORT/"

[ "$(id -u)" = 0 ] || { echo "local-site.sh: run as root" >&2; exit 1; }

# Packages. wordpress brings apache2, which is not used: keep apt from starting services.
pkgs="wordpress mariadb-server php-cli php-mysql php-gd php-curl php-xml php-mbstring php-imagick curl"
if ! dpkg -s $pkgs >/dev/null 2>&1; then
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
        chmod +x /usr/sbin/policy-rc.d
        trap 'rm -f /usr/sbin/policy-rc.d' EXIT
    fi
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $pkgs
fi
install -d -m 700 "$state"
install -d "$logs"

# MariaDB, on its socket only (no service manager here).
if ! mariadb-admin ping >/dev/null 2>&1; then
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >>"$logs/mariadb.log" 2>&1
    install -d -o mysql -g mysql /run/mysqld
    setsid mysqld_safe --skip-networking >>"$logs/mariadb.log" 2>&1 < /dev/null &
    for _ in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping >/dev/null || { echo "MariaDB did not start, see $logs/mariadb.log" >&2; exit 1; }
fi

# Database, config, site, permalinks, admin user and its application password.
credentials="$(php "$here/site-install.php" "$PORT" "$state/credentials.json")"

# The push stand-in and the router.
install -d -o www-data -g www-data "$content/mu-plugins" "$content/uploads"
install -m 644 "$here/../stubs/push-registration/dradania-push-registration.php" "$content/mu-plugins/"
install -m 644 "$here/site-router.php" /var/lib/wordpress/dradania-router.php

# PHP's built-in server, as www-data, with a few workers for the app's parallel requests.
if ! curl -fsS -o /dev/null "${base}wp-json/" 2>/dev/null; then
    PHP_CLI_SERVER_WORKERS=4 setsid runuser -u www-data -- php \
        -d upload_max_filesize=64M -d post_max_size=64M \
        -S "127.0.0.1:$PORT" -t /usr/share/wordpress /var/lib/wordpress/dradania-router.php \
        >>"$logs/php-$PORT.log" 2>&1 < /dev/null &
    echo $! > "$state/php-$PORT.pid"
    for _ in $(seq 30); do
        curl -fsS -o /dev/null "${base}wp-json/" 2>/dev/null && break
        sleep 1
    done
    curl -fsS -o /dev/null "${base}wp-json/" || { echo "site did not start, see $logs/php-$PORT.log" >&2; exit 1; }
fi

echo "Site:      $base (REST: ${base}wp-json/)"
echo "$credentials"
echo "App:       -Ddradania.baseUrl=$base"
echo "Stop:      kill \$(cat $state/php-$PORT.pid)"
