#!/usr/bin/env bash
# Makes with keytool the keys that the push stand-ins and the MNS use, under keys/ (not committed):
#   gcm-server.p12   the GCM stand-in's key, for gcm-http.googleapis.com
#   truststore.p12   trusts that key; handed to the MNS JVM with -Djavax.net.ssl.trustStore
#   apns-server.p12  the APNs stand-in's key
#   apns-production.p12, apns-inhouse.p12, apns-develop.p12
#                    the MNS's APNs client keystores, at the paths of 001_mns's settings: one
#                    certificate whose issuer names Apple, usable for digital signatures
# Run from the repository root: bash stubs/make-keys.sh
set -euo pipefail
conf=001_mns/src/main/resources/config/mcare.properties
pass=mcare-stub
mkdir -p keys
rm -f keys/*.p12 keys/*.cer
key() { # file alias dname [ext]
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 -keystore "$1" -alias "$2" \
    -dname "$3" -ext "${4:-KU=digitalSignature,keyEncipherment}" -storepass "$5" -keypass "$5" 2>/dev/null
}
key keys/gcm-server.p12 gcm "CN=gcm-http.googleapis.com" "SAN=dns:gcm-http.googleapis.com" $pass
keytool -exportcert -keystore keys/gcm-server.p12 -alias gcm -storepass $pass -file keys/gcm-server.cer 2>/dev/null
keytool -importcert -noprompt -storetype PKCS12 -keystore keys/truststore.p12 -alias gcm -file keys/gcm-server.cer -storepass $pass 2>/dev/null
key keys/apns-server.p12 apns "CN=gateway.push.apple.com" "" $pass
for type in production inhouse develop; do
  prefix=apns; [ $type = production ] || prefix=apns.$type
  file=$(sed -n "s/^$prefix.keystore=file://p" "$conf")
  password=$(sed -n "s/^$prefix.password=//p" "$conf")
  key "$file" "$type" "CN=Apple $type IOS Push Services: com.lorsatix.mcare, OU=Lorsatix, O=Apple Inc., C=US" "" "$password"
done
ls keys
