#!/usr/bin/env bash
# Stand-in for the KIS batch server: Debian's openssh-server as an SFTP server on its own port,
# with the user and password of 002_deamon's settings. Run as root: bash stubs/kis-sftp-server.sh
# Uploaded files land in /home/<user>. Stop it with: kill "$(cat /tmp/kis-sftp/sshd.pid)"
set -euo pipefail
conf=002_deamon/src/main/resources/config/mcare.properties
[ -f "$conf" ] || conf="$(dirname "$0")/../$conf"
setting() { sed -n "s/^$1=//p" "$conf"; }
port=$(setting pay.text.batch.server.port)
user=$(setting pay.text.batch.server.id)
password=$(setting pay.text.batch.server.password)

if [ ! -x /usr/sbin/sshd ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$password" | chpasswd

dir=/tmp/kis-sftp
mkdir -p "$dir" /run/sshd
[ -f "$dir/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
cat > "$dir/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_key
PidFile $dir/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
AllowUsers $user
Subsystem sftp internal-sftp
CONF
/usr/sbin/sshd -f "$dir/sshd_config"
echo "SFTP stand-in on 127.0.0.1:$port, user $user, files in /home/$user"
