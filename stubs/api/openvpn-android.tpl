# Stand-in for the VPN provider's OpenVPN client template (served by standin.ApiServer).
client
dev tun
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
