// Gathers the native plugins bound to this web view under window.nimbus.plugins.
(function () {
  var nimbus = window.nimbus = window.nimbus || { plugins: {} };
  if (window._nimbus) {
    JSON.parse(window._nimbus.pluginNames()).forEach(function (name) {
      nimbus.plugins[name] = window[name];
    });
  }
})();
