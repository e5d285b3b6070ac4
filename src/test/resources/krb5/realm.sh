#!/usr/bin/env bash
# Throw-away Kerberos realm on loopback for the Kerberos logon test.
#   realm.sh start DIR PORT HOST
#                             creates realm TEST.LOCAL in DIR with the user "user" (password
#                             "password"), the service principals cifs/HOST and cifs/other with a
#                             keytab each (cifs-host.keytab, cifs-other.keytab), and starts
#                             krb5kdc on PORT
#   realm.sh stop DIR         stops the KDC and removes DIR
set -euo pipefail
dir=$2
export KRB5_CONFIG=$dir/krb5.conf KRB5_KDC_PROFILE=$dir/kdc.conf

case $1 in
start)
    port=$3
    host=$4
    mkdir -p "$dir"
    cat > "$dir/krb5.conf" <<CONF
[libdefaults]
    default_realm = TEST.LOCAL
    dns_lookup_realm = false
    dns_lookup_kdc = false
    rdns = false
    dns_canonicalize_hostname = false
[realms]
    TEST.LOCAL = {
        kdc = 127.0.0.1:$port
    }
CONF
    cat > "$dir/kdc.conf" <<CONF
[kdcdefaults]
    kdc_ports = $port
    kdc_tcp_ports = $port
[realms]
    TEST.LOCAL = {
        database_name = $dir/principal
        key_stash_file = $dir/stash
        kdc_ports = $port
        kdc_tcp_ports = $port
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }
[logging]
    kdc = FILE:$dir/kdc.log
CONF
    kdb5_util create -s -r TEST.LOCAL -P masterpassword > /dev/null
    kadmin.local -q "addprinc -pw password user" > /dev/null
    kadmin.local -q "addprinc -randkey cifs/$host" > /dev/null
    kadmin.local -q "ktadd -k $dir/cifs-host.keytab cifs/$host" > /dev/null
    kadmin.local -q "addprinc -randkey cifs/other" > /dev/null
    kadmin.local -q "ktadd -k $dir/cifs-other.keytab cifs/other" > /dev/null
    krb5kdc -P "$dir/kdc.pid"
    ;;
stop)
    if [ -f "$dir/kdc.pid" ]; then
        kill "$(cat "$dir/kdc.pid")" 2> /dev/null || true
    fi
    rm -rf "$dir"
    ;;
esac
