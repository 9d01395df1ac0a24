#!/usr/bin/env bash
# Makes in DIR the JKS key stores of the stand-in cmappserver (server.jks, servertrust.jks) and of
# cmappmgr (client.jks, clienttrust.jks), all with one password, and DIR/cmappmgr.conf pointing at
# the client's stores. Usage: bash stubs/make-keys.sh DIR
set -eu
dir=${1:?usage: make-keys.sh DIR}
pass=changeit
mkdir -p "$dir"
cd "$dir"
rm -f server.jks servertrust.jks client.jks clienttrust.jks cmappmgr.conf
for side in server client; do
	keytool -genkeypair -keyalg RSA -alias $side -dname CN=$side -validity 3650 -storetype JKS \
		-keystore $side.jks -storepass $pass -keypass $pass
	keytool -exportcert -alias $side -keystore $side.jks -storepass $pass -file $side.cer
done
keytool -importcert -noprompt -alias client -file client.cer -storetype JKS -keystore servertrust.jks -storepass $pass
keytool -importcert -noprompt -alias server -file server.cer -storetype JKS -keystore clienttrust.jks -storepass $pass
rm -f server.cer client.cer
printf 'keyStore=client.jks\nkeyStorePassword=%s\ntrustStore=clienttrust.jks\ntrustStorePassword=%s\n' $pass $pass >cmappmgr.conf
