(function () {
    // Template of WebViewActivity.dispatchWindowEvent: the two placeholders below are replaced
    // as plain text. The detail is read raw through a template literal, so it may be plain text
    // (LOW MEMORY) or JSON (an object, a quoted string, a number): JSON is parsed, anything else
    // is passed on as a string.
    var raw = String.raw`{detail}`;
    var detail;
    try {
        detail = JSON.parse(raw);
    } catch (e) {
        detail = raw;
    }
    window.dispatchEvent(new CustomEvent('{type}', { detail: detail }));
})();
