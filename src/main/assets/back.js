(function () {
    // The back key was pressed: the page goes back through its own history when it has one,
    // else the app offers to close.
    var hasHistory = false;
    try {
        hasHistory = window.history.length > 1;
    } catch (e) {
    }
    if (window.JeeneeAndroid) {
        JeeneeAndroid.goBack(hasHistory);
    }
})();
