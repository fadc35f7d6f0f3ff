/* The page side of the app's JS bridge (EzJsBridge.send / respond): EzApp.call(name, data, callback)
   calls a handler of the app; EzApp.on(name, handler) answers an event the app sends. */
(function () {
    if (window.EzApp) { return; }
    var callbacks = {}, handlers = {}, seq = 0;
    function text(data) {
        return data == null ? '' : (typeof data === 'string' ? data : JSON.stringify(data));
    }
    function parse(data) {
        try { return data ? JSON.parse(data) : data; } catch (e) { return data; }
    }
    window.EzJsBridgeCallback = function (id, data) {
        var callback = callbacks[id];
        delete callbacks[id];
        if (callback) { callback(parse(data)); }
    };
    window.EzJsBridgeEvent = function (name, data, id) {
        var answer = function (result) { if (id) { EzJsBridge.respond(id, text(result)); } };
        if (handlers[name]) { handlers[name](parse(data), answer); } else { answer(''); }
    };
    window.EzApp = {
        call: function (name, data, callback) {
            var id = '';
            if (callback) { id = 'page' + (++seq); callbacks[id] = callback; }
            EzJsBridge.send(name, text(data), id);
        },
        on: function (name, handler) { handlers[name] = handler; }
    };
})();
