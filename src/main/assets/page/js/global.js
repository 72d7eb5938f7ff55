// The Global object every page offers the native side (Page, ABaseActivity and LoginActivity call it
// through javascript: URLs), and call(), the page's way to the native side through the sdk bridge.
function call(method, data) { sdk.method(JSON.stringify({ method: method, data: data || {} })); }
function show(id, text) { document.getElementById(id).textContent = text; }
var Global = {
    data: {},
    init: function (param) { Global.param = param; },
    setDefaultData: function (json) { Global.data = JSON.parse(json); },
    onReload: function (backData) { Global.backData = backData; },
    onLeftBtnClick: function () { sdk.method(JSON.stringify({ method: "back", data: { index: -1 } })); },
    onRightBtnClick: function () {},
    pushNotification: function (type, amount, balance) { show('push', type + ': ' + amount + ' (' + balance + ')'); }
};
