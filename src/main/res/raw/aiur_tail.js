/* The sign-in proxy: a sign-in page reports its result with ezcastSso.signedIn / signedOut. */
(function () {
    window.ezcastSso = {
        signedIn: function (info) { EzApp.call('ssoOnUserSignIn', info); },
        signedOut: function (info) { EzApp.call('ssoOnUserSignOut', info || {}); }
    };
})();
