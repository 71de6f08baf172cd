(function () {
    // Sign-in goes on in the external browser; the result comes back to the app as an
    // appsheet://login?returnticket=... link.
    try {
        window.nativeLoginInProgress = true;
        window.dispatchEvent(new CustomEvent('nativeLoginStarted', { detail: 'browser' }));
    } catch (e) {
    }
})();
