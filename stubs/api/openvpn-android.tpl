# Stand-in for the VPN provider's OpenVPN client template (served by standin.ApiServer, which adds the
# VPN server stand-in's CA as <ca>). dev null, ifconfig-noexec and route-noexec: Debian's openvpn runs
# it here with no TUN and changes no address or route on this machine.
client
dev null
ifconfig-noexec
route-noexec
proto %%server-proto%%
remote %%server-ip%% %%server-port%%
nobind
persist-key
auth-user-pass
comp-lzo
setenv opt block-outside-dns
status %%server-status%%
log %%server-log%%
verb 3
