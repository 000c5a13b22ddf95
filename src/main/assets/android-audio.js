// The page's <audio> elements as a playlist the app can take over in the background and give back.
(function () {
  if (window.slAudio) return;
  var waiting = [], count = 0;
  function post(text) { if (window.slPair) window.slPair.post(text); }
  // Each audio element keeps an id, and the picked files' tokens go to new elements in order.
  function tracks() {
    return Array.prototype.map.call(document.querySelectorAll('audio'), function (audio) {
      if (!audio.dataset.slId) audio.dataset.slId = audio.id || 'sl-audio-' + (++count);
      if (!audio.dataset.slToken && waiting.length) audio.dataset.slToken = waiting.shift();
      return audio;
    });
  }
  function snapshot(event) {
    var list = tracks(), audio = event.target;
    if (!(audio instanceof HTMLAudioElement)) return;
    var playing = !audio.paused && !audio.ended;
    post(JSON.stringify({
      playing: playing,
      enabled: playing && !!audio.dataset.slToken,
      tracks: list.map(function (item) {
        return { token: item.dataset.slToken || '', id: item.dataset.slId, title: item.title || '' };
      }),
      selected: list.indexOf(audio),
      repeat: audio.loop ? 'one' : 'sequential',
      position: Math.round(audio.currentTime * 1000)
    }));
  }
  ['play', 'timeupdate', 'pause', 'ended'].forEach(function (type) {
    document.addEventListener(type, snapshot, true);
  });
  window.slAudio = {
    importing: function (tokens) { waiting = waiting.concat(tokens); tracks(); return true; },
    yieldPlayer: function () { tracks().forEach(function (audio) { audio.pause(); }); return true; },
    restore: function (id, positionMs, playing, ended, error) {
      var audio = tracks().filter(function (item) { return item.dataset.slId === id; })[0];
      if (!audio) return false;
      audio.currentTime = positionMs / 1000;
      if (playing && !ended && !error) audio.play();
      return true;
    }
  };
})();
