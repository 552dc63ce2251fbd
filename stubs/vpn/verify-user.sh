#!/bin/sh
# Stand-in for the VPN provider's account check, run by the VPN server stand-in (standin.VpnServer)
# as openvpn's auth-user-pass-verify script: accepts a username/password only when a product in the
# API stand-in's live accounts ($1, written by standin.ApiServer) holds both.
# $2: openvpn's file holding the username line and the password line.
{ read -r user; read -r pass; } < "$2"
grep -qF "\"username\":\"$user\",\"password\":\"$pass\"" "$1"
