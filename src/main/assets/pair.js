// Keeps the playlist port that the app posts to the page; the other scripts send strings on it.
(function () {
  if (window.slPair) return;
  var pair = window.slPair = {
    port: null,
    post: function (text) { if (pair.port) pair.port.postMessage(String(text)); }
  };
  window.addEventListener('message', function (event) {
    if (event.data === 'sl-playlist-port-v1' && event.ports && event.ports[0]) pair.port = event.ports[0];
  });
})();
