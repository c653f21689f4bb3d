#!/usr/bin/env bash
# Starts the stand-in server (stubs/) with the built plug-in and reads host lines and console commands from
# standard input until EOF or `stop`. Build first: mvn -q verify. Extra JVM flags: JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")"
RUN_DIR="${RUN_DIR:-run}"
JAR=plugin/target/StaffModeration.jar
STUBS=stubs/target/staffmoderation-stubs-1.0.0.jar
if [[ ! -f "$JAR" || ! -f "$STUBS" ]]; then
    echo "Build first: mvn -q verify" >&2
    exit 1
fi
mkdir -p "$RUN_DIR/plugins"
cp "$JAR" "$RUN_DIR/plugins/StaffModeration.jar"

# Outside services: their host names point here (a JVM hosts file) and the stand-ins' self-signed
# certificate is trusted, so the plug-in's own URLs reach the stand-ins in the server's JVM.
TLS="$RUN_DIR/tls"
PASS=standin
HOSTS=(discord.com ip-api.com api.modrinth.com builtbybit.com openrouter.ai api-inference.huggingface.co webmonitor.example)
mkdir -p "$TLS" "$RUN_DIR/plugins/StaffModeration"
if [[ ! -f "$TLS/standin.p12" ]]; then
    SAN="dns:gateway.discord.gg$(printf ',dns:%s' "${HOSTS[@]}")"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
        -ext "SAN=$SAN" -keystore "$TLS/standin.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
    keytool -exportcert -alias standin -keystore "$TLS/standin.p12" -storepass "$PASS" -file "$TLS/standin.crt" >/dev/null 2>&1
    rm -f "$TLS/trust.p12"
    keytool -importcert -noprompt -alias standin -file "$TLS/standin.crt" -keystore "$TLS/trust.p12" \
        -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi
# The gateway listens on 443 of its own loopback address, as JDA asks for wss://gateway.discord.gg/.
printf '127.0.0.1 %s\n127.0.0.2 gateway.discord.gg\n' "${HOSTS[*]}" > "$TLS/hosts"
[[ -f "$RUN_DIR/plugins/StaffModeration/discord.yml" ]] || cp stubs/run/discord.yml "$RUN_DIR/plugins/StaffModeration/discord.yml"
SERVICES=(-Djdk.net.hosts.file="$TLS/hosts"
    -Djavax.net.ssl.keyStore="$TLS/standin.p12" -Djavax.net.ssl.keyStorePassword="$PASS" -Djavax.net.ssl.keyStoreType=PKCS12
    -Djavax.net.ssl.trustStore="$TLS/trust.p12" -Djavax.net.ssl.trustStorePassword="$PASS" -Djavax.net.ssl.trustStoreType=PKCS12)

# shellcheck disable=SC2086 # JAVA_OPTS holds several flags
exec java ${JAVA_OPTS:-} "${SERVICES[@]}" -cp "$STUBS:stubs/target/lib/*" standin.server.StandInServer "$RUN_DIR"
