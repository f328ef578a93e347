#!/usr/bin/env bash
# Makes the stand-in server's key store (server.p12) with a certificate, signed by the test CA
# (ca.p12), for every name in ../hosts. Makes the CA and the trust store (truststore.p12) first if
# they are missing. Password: changeit.
set -euo pipefail
cd "$(dirname "$0")"
pw=changeit
kt() { keytool "$@" -storepass $pw -noprompt; }
if [ ! -f ca.p12 ]; then
  kt -genkeypair -alias ca -keyalg RSA -keysize 2048 -dname "CN=GoTV Stand-in Test CA" -ext bc:c \
    -ext KU=keyCertSign,cRLSign -validity 3650 -keystore ca.p12 -storetype PKCS12
  rm -f truststore.p12
fi
kt -exportcert -alias ca -keystore ca.p12 -rfc -file ca.pem
[ -f truststore.p12 ] || kt -importcert -alias gotv-test-ca -keystore truststore.p12 -storetype PKCS12 -file ca.pem
san=$(grep -v '^#' ../hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}')ip:127.0.0.1
rm -f server.p12
kt -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=stand-in" -validity 825 -keystore server.p12 -storetype PKCS12
kt -certreq -alias server -keystore server.p12 -file server.csr
kt -gencert -alias ca -keystore ca.p12 -infile server.csr -outfile server.pem -rfc -validity 825 \
  -ext "SAN=$san" -ext EKU=serverAuth -ext KU=digitalSignature,keyEncipherment
cat ca.pem server.pem > chain.pem
kt -importcert -alias server -keystore server.p12 -file chain.pem
rm -f ca.pem server.pem server.csr chain.pem
