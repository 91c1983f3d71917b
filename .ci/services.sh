#!/bin/bash
# 确保示例与测试所需的服务在本机运行（以 root 执行，可重复执行）：
# MariaDB(127.0.0.1:3306, root 空密码) 及其数据库 frame / frame_test，Redis(127.0.0.1:6379)，
# RabbitMQ(127.0.0.1:5672, guest/guest)，SMTP(127.0.0.1:1025，收到的邮件存入 Maildir /var/lib/frame-mail)，以及 stubs/ 中的外部服务替身。
set -euo pipefail
cd "$(dirname "$0")/.."

updated=""
install() { # 缺少的 Debian 包才安装
    local missing=""
    for pkg in "$@"; do
        dpkg-query -W -f='${Status}' "$pkg" 2>/dev/null | grep -q "install ok installed" || missing="$missing $pkg"
    done
    if [ -n "$missing" ]; then
        [ -n "$updated" ] || { apt-get update -qq; updated=1; }
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
    fi
}
wait_for() { # $1 说明, 其余为检查命令
    local what=$1; shift
    for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
    echo "$what 未能启动" >&2; exit 1
}

# MariaDB
install mariadb-server mariadb-client
if ! mysqladmin -uroot -h127.0.0.1 ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
    wait_for MariaDB mysqladmin -uroot -h127.0.0.1 ping
fi
mysql -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS frame CHARACTER SET utf8mb4; CREATE DATABASE IF NOT EXISTS frame_test CHARACTER SET utf8mb4;"

# Redis
install redis-server
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    mkdir -p /var/lib/redis /var/log/redis
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no --dir /var/lib/redis --logfile /var/log/redis/ci.log
    wait_for Redis redis-cli -h 127.0.0.1 ping
fi

# RabbitMQ
install rabbitmq-server
if ! (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
    rabbitmq-server -detached
    wait_for RabbitMQ bash -c 'exec 3<>/dev/tcp/127.0.0.1/5672'
fi

# SMTP：aiosmtpd 自带的 Mailbox 处理器把收到的每封邮件存为 Maildir /var/lib/frame-mail/new 下的一个文件
install python3-aiosmtpd
if ! (exec 3<>/dev/tcp/127.0.0.1/1025) 2>/dev/null; then
    setsid nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:1025 -c aiosmtpd.handlers.Mailbox /var/lib/frame-mail \
        >>/var/log/frame-smtp.log 2>&1 < /dev/null &
    wait_for SMTP bash -c 'exec 3<>/dev/tcp/127.0.0.1/1025'
fi

# 外部服务替身（阿里云短信、腾讯 OCR、微信），并生成 JVM 访问它们所需的 hosts 文件与信任库
bash stubs/start.sh
echo "服务就绪"
