// Shared by index.html and main_free.html: calls to KeenowPlugin and the functions the native code calls.
var common = {}, global = {}, main_modules = { settings: {} };
main_modules.settings.is_vpn_on = 0; // 1 while the VPN is on or turning on

// Most results arrive as JSON text, some as objects; an empty or bad reply counts as {}.
function parse(r) {
    if (typeof r !== 'string') return r || {};
    try { return JSON.parse(r); } catch (e) { return {}; }
}

// Without Cordova (a page opened in a browser) the calls do nothing.
function exec(action, args, ok, fail) {
    if (!window.cordova) return;
    cordova.exec(function (r) { if (ok) ok(parse(r)); }, function (r) { if (fail) fail(parse(r)); },
        'KeenowPlugin', action, args || []);
}

// GetDeviceId first: it lets the plugin push to the page.
function start(fn) {
    $(function () {
        if (!window.cordova) return fn();
        document.addEventListener('deviceready', function () { exec('GetDeviceId', [], fn, fn); });
    });
}

function say(text) { $('#msg').text(text); }

function modal(text, closed) {
    $('#modal-text').text(text);
    $('#modal').prop('hidden', false).find('button').focus();
    $('#modal button').off('click').on('click', function () {
        $('#modal').prop('hidden', true);
        if (closed) closed();
    });
}

common.native_call = function (fn) {
    if (typeof fn === 'function') fn.apply(null, [].slice.call(arguments, 1));
};

// The D-pad moves the focus between the controls shown (only the dialog's while it is open).
function moveFocus(step) {
    var box = $('#modal').is(':visible') ? $('#modal') : $('body');
    var els = box.find('button, input, select').filter(':visible:enabled');
    var i = els.index(document.activeElement);
    if (i < 0) i = step > 0 ? -1 : 0;
    els.eq((i + step + els.length) % els.length).focus();
}
common.prevButtonPressed = function () { moveFocus(-1); };
common.nextButtonPressed = function () { moveFocus(1); };

// 0 disconnected, 1 connecting, 2 connected.
global.vpn_connect_stt = 0;
global.process_running = 0;
global.manual_turn_off = false;

function render() {
    var s = global.vpn_connect_stt;
    $('#status').text(['Disconnected', 'Connecting...', 'Connected'][s]).attr('class', ['off', 'busy', 'on'][s]);
    $('#connect').prop('disabled', s !== 0 || !$('#server').val());
    $('#disconnect').prop('disabled', s !== 2);
}

function connect() {
    var ip = $('#server').val();
    if (!ip) return;
    global.manual_turn_off = false;
    main_modules.settings.is_vpn_on = 1;
    global.process_running++;
    global.vpn_connect_stt = 1;
    render();
    exec('ConnectVpn', [JSON.stringify({ ip: ip })]);
}

global.set_vpn_off_ui = function () {
    global.vpn_connect_stt = 0;
    main_modules.settings.is_vpn_on = 0;
    render();
};

// The plugin's status: 0 Disconnected, 1 Connecting, 2 Connected, 3 Waiting.
global.check_vpn_connect_status = function () {
    exec('CheckConnectVpnStatus', [], function (r) {
        global.vpn_connect_stt = [0, 1, 2, 1][+r.status] || 0;
        main_modules.settings.is_vpn_on = global.vpn_connect_stt ? 1 : 0;
        if (global.vpn_connect_stt === 2) global.process_running = 0;
        render();
    });
};

global.disable_vpn = function () {
    main_modules.settings.is_vpn_on = 0;
    render();
};

global.show_failed_vpn_modal = function () { modal('Could not connect to the VPN server.'); };
global.show_aborted_vpn_modal = function () { modal('Connection cancelled: the VPN permission was not given.'); };

// On mobile data, with the VPN off and not turned off by hand, the native side asks to connect.
global.check_setting_connect = function () {
    if (global.vpn_connect_stt === 0) connect();
};

global.networks_modal = {};
global.networks_modal.Show = function (list) {
    modal('Open Wi-Fi networks in range: ' + list.split(',').join(', ') + '. Turn the VPN on to stay safe.',
        function () { exec('CloseNonSecureNotification'); });
};

global.request_location_per_cb = function (granted) {
    say(granted === '1' ? 'Location permission granted.'
        : 'Location permission not granted: open Wi-Fi networks cannot be found.');
};
