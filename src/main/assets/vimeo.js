// Vimeo player frames: reports their playback to the app, takes its notification buttons,
// offers verification for a refused frame, and tells the app when a video dialog opens or closes.
(function () {
  if (window.slVimeo) return;
  var PLAYER = 'https://player.vimeo.com', current = null;
  function post(text) { if (window.slPair) window.slPair.post(text); }
  function frames() {
    return Array.prototype.slice.call(document.querySelectorAll('iframe[src^="' + PLAYER + '/video/"]'));
  }
  function frameOf(id) {
    return frames().filter(function (frame) {
      return new URL(frame.src).pathname === '/video/' + id;
    })[0];
  }
  function send(frame, method, value) {
    if (frame && frame.contentWindow) frame.contentWindow.postMessage(JSON.stringify({ method: method, value: value }), PLAYER);
  }
  var STATES = { play: 'playing', timeupdate: 'playing', pause: 'paused', ended: 'ended', bufferstart: 'waiting' };
  window.addEventListener('message', function (event) {
    if (event.origin !== PLAYER) return;
    var frame = frames().filter(function (item) { return item.contentWindow === event.source; })[0];
    var data;
    try { data = typeof event.data === 'string' ? JSON.parse(event.data) : event.data; } catch (e) { return; }
    if (!frame || !data) return;
    if (data.event === 'ready') {
      Object.keys(STATES).forEach(function (name) { send(frame, 'addEventListener', name); });
      return;
    }
    if (!STATES[data.event]) return;
    current = frame;
    var info = data.data || {};
    post('sl-vimeo:' + JSON.stringify({
      state: STATES[data.event],
      position: Math.round((info.seconds || 0) * 1000),
      duration: Math.round((info.duration || 0) * 1000),
      title: frame.title || ''
    }));
  });
  window.slVimeo = {
    control: function (action) {
      var list = frames(), frame = current || list[0];
      if (!frame) return false;
      if (action === 'next' || action === 'previous') {
        var next = list[list.indexOf(frame) + (action === 'next' ? 1 : -1)];
        if (!next) return false;
        send(frame, 'pause');
        current = next;
        send(next, 'play');
      } else send(frame, action === 'stop' ? 'pause' : action);
      return true;
    },
    http: function (id, status) {
      var frame = frameOf(id);
      if (!frame || document.getElementById('sl-vimeo-check-' + id)) return false;
      var hash = new URL(frame.src).searchParams.get('h');
      var link = document.createElement('a');
      link.id = 'sl-vimeo-check-' + id;
      link.href = 'saranglink-app://vimeo-check/' + id + (hash ? '/' + hash : '');
      link.textContent = 'Vimeo에서 영상 확인 (' + status + ')';
      frame.parentNode.insertBefore(link, frame.nextSibling);
      return true;
    },
    retry: function (id) {
      var frame = frameOf(id), link = document.getElementById('sl-vimeo-check-' + id);
      if (!frame) return false;
      if (link) link.remove();
      frame.src = frame.src;
      return true;
    }
  };
  // A dialog holding a video or a player frame is the page's video dialog; a playing frame that
  // leaves the page has closed its player.
  new MutationObserver(function (changes) {
    changes.forEach(function (change) {
      var dialog = change.target;
      if (change.type === 'attributes' && dialog.tagName === 'DIALOG' && dialog.querySelector('video, iframe'))
        post(dialog.open ? 'sl-video-open' : 'sl-video-close');
    });
    if (current && !current.isConnected) {
      current = null;
      post('sl-vimeo:{"state":"stop"}');
      post('sl-vimeo-closed');
    }
  }).observe(document.documentElement, { subtree: true, childList: true, attributes: true, attributeFilter: ['open'] });
})();
