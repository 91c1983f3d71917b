#!/bin/bash
# Starts the stand-in server (stubs/server.py) for tests and the example: NOT a vendor service.
# Run as root (it binds 127.0.0.1:80 and :443 and may apt-get install tesseract). Safe to run
# again: reuses the certificate and a server that already answers. `start.sh restart` stops
# the server it started before (pid file) and starts it anew, e.g. after server.py changed.
# Leaves in stubs/.run/: stub-cert.pem, stub-key.pem, truststore.p12 (password changeit),
# hosts, jvm.opts (JVM options for reaching the stand-in), server.pid, server.log, sms.jsonl.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
HOSTS="dysmsapi.aliyuncs.com api.ai.qq.com api.weixin.qq.com qyapi.weixin.qq.com api.mch.weixin.qq.com localhost"
mkdir -p "$RUN"

# 1. tesseract (OCR) with the simplified Chinese model, installed only when missing.
missing=""
for pkg in tesseract-ocr tesseract-ocr-chi-sim; do
    dpkg-query -W -f='${Status}' "$pkg" 2>/dev/null | grep -q "install ok installed" || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
    echo "installing$missing"
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

# 2. Self-signed certificate naming every stand-in host; made anew only if absent or a host is missing.
CERT="$RUN/stub-cert.pem" KEY="$RUN/stub-key.pem" STORE="$RUN/truststore.p12"
cert_ok() {
    [ -s "$CERT" ] && [ -s "$KEY" ] || return 1
    for h in $HOSTS; do
        openssl x509 -in "$CERT" -noout -checkhost "$h" | grep -q "does match" || return 1
    done
}
if ! cert_ok; then
    san="$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in for tests" \
        -addext "subjectAltName=$san" -keyout "$KEY" -out "$CERT" 2>/dev/null
    rm -f "$STORE"
fi
if [ ! -s "$STORE" ]; then
    keytool -importcert -noprompt -alias stubs -file "$CERT" -keystore "$STORE" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi

# 3. Hosts file for -Djdk.net.hosts.file and the JVM options, on one line.
# The machine's own name too: with a hosts file the JVM resolves nothing else (InetAddress.getLocalHost).
for h in $HOSTS "$(hostname)"; do echo "127.0.0.1 $h"; done > "$RUN/hosts"
echo "-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$STORE -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12" > "$RUN/jvm.opts"

# 4. The server itself.
answers() {
    curl -s -o /dev/null --max-time 3 http://127.0.0.1:80/ &&
    curl -s -o /dev/null --max-time 3 --cacert "$CERT" --resolve api.ai.qq.com:443:127.0.0.1 https://api.ai.qq.com/
}
PID_FILE="$RUN/server.pid"
running() { [ -s "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }
if [ "${1:-}" = "restart" ] && running; then
    kill "$(cat "$PID_FILE")"
    for _ in $(seq 50); do running || break; sleep 0.1; done
fi
if ! answers; then
    if ! running; then
        setsid nohup /usr/bin/python3 "$DIR/server.py" >>"$RUN/server.log" 2>&1 < /dev/null &
        echo $! > "$PID_FILE"
    fi
    for _ in $(seq 100); do answers && break; sleep 0.2; done
    if ! answers; then
        echo "stand-in server does not answer on 127.0.0.1:80/:443; see $RUN/server.log" >&2
        tail -20 "$RUN/server.log" >&2
        exit 1
    fi
fi
echo "stand-in server answers on 127.0.0.1:80 and :443 (pid $(cat "$PID_FILE" 2>/dev/null || echo ?))"
echo "JVM options: $RUN/jvm.opts"
