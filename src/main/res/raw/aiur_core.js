/* The app proxy: the app's services for pages, as aiurService.<name>(data, callback). */
(function () {
    var names = ['getAppInfo', 'getConnectedDevice', 'setValueToApp', 'getValueFromApp', 'shareVideoLink',
        'goToService', 'showAppSettings', 'playlist', 'onPlayPlaylist', 'loadNativeAD', 'showNativeAD',
        'onUserClickAd', 'onUserSignIn', 'onUserSignOut', 'onUserRequestLogin', 'onUserRequestLogout',
        'onUserRequestConnectToService', 'getGoogleAuthTokens', 'getWeChatAuthTokens', 'getFBAuthTokens'];
    var service = window.aiurService = window.aiurService || {};
    names.forEach(function (name) {
        service[name] = function (data, callback) {
            if (typeof data === 'function') { callback = data; data = ''; }
            EzApp.call(name, data, callback);
        };
    });
    service.reportNativeADStatus = service.reportNativeADStatus || function (info) {
        var event = document.createEvent('Event');
        event.initEvent('nativeadstatus', true, true);
        event.detail = info;
        document.dispatchEvent(event);
    };
})();
