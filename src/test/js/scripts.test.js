// Runs the four page scripts as MainActivity does (joined, evaluated in the page) in jsdom, and
// checks the calls the app makes and the messages it reads.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const assets = path.join(__dirname, '../../main/assets');
const script = ['mobile.js', 'vimeo.js', 'android-audio.js', 'pair.js']
  .map((name) => fs.readFileSync(path.join(assets, name), 'utf8')).join('\n');

// The host's part: a page, the scripts evaluated twice (commit and finish), the app's port posted.
function page(body) {
  const { window } = new JSDOM(`<body>${body}</body>`, { url: 'https://portal.example/', runScripts: 'outside-only' });
  window.HTMLDialogElement.prototype.close = function () { this.removeAttribute('open'); };
  window.eval(script);
  window.eval(script);
  const sent = [];
  const event = new window.MessageEvent('message', { data: 'sl-playlist-port-v1' });
  Object.defineProperty(event, 'ports', { value: [{ postMessage: (text) => sent.push(text) }] });
  window.dispatchEvent(event);
  return { window, sent };
}
const settle = () => new Promise((done) => setTimeout(done, 0));

test('slCanReload and slDismiss follow what the page has open', () => {
  const { window } = page('<dialog><p>menu</p></dialog>');
  assert.strictEqual(window.slCanReload(), true);
  assert.strictEqual(window.slDismiss(), false);
  window.document.querySelector('dialog').setAttribute('open', '');
  assert.strictEqual(window.slCanReload(), false);
  assert.strictEqual(window.slDismiss(), true);
  assert.strictEqual(window.document.querySelector('dialog').open, false);
  assert.strictEqual(window.slCanReload(), true);
});

test('slAudio posts playing snapshots once per event, yields and restores', () => {
  const { window, sent } = page('<audio id="a" title="One"></audio><audio title="Two"></audio>');
  const [one, two] = window.document.querySelectorAll('audio');
  window.slAudio.importing(['t1', 't2']);
  Object.defineProperty(two, 'paused', { value: false, configurable: true });
  two.currentTime = 1.5;
  two.dispatchEvent(new window.Event('play'));
  assert.strictEqual(sent.length, 1);
  assert.deepStrictEqual(JSON.parse(sent[0]), {
    playing: true, enabled: true, selected: 1, repeat: 'sequential', position: 1500,
    tracks: [{ token: 't1', id: 'a', title: 'One' }, { token: 't2', id: 'sl-audio-1', title: 'Two' }]
  });
  const calls = [];
  one.pause = two.pause = () => calls.push('pause');
  two.play = () => calls.push('play');
  window.slAudio.yieldPlayer();
  assert.deepStrictEqual(calls, ['pause', 'pause']);
  assert.strictEqual(window.slAudio.restore('sl-audio-1', 61000, true, false, false), true);
  assert.strictEqual(two.currentTime, 61);
  assert.deepStrictEqual(calls, ['pause', 'pause', 'play']);
  assert.strictEqual(window.slAudio.restore('missing', 0, true, false, false), false);
});

test('slVimeo reports playback, takes controls, offers and retries verification', async () => {
  const { window, sent } = page('<iframe title="Talk" src="https://player.vimeo.com/video/123?h=ab12"></iframe>');
  const frame = window.document.querySelector('iframe');
  const posted = [];
  frame.contentWindow.postMessage = (text, origin) => posted.push([JSON.parse(text), origin]);
  const player = (data) => window.dispatchEvent(new window.MessageEvent('message',
    { origin: 'https://player.vimeo.com', source: frame.contentWindow, data: JSON.stringify(data) }));
  player({ event: 'ready' });
  assert.deepStrictEqual(posted.map(([m]) => m.value), ['play', 'timeupdate', 'pause', 'ended', 'bufferstart']);
  player({ event: 'timeupdate', data: { seconds: 5, duration: 60 } });
  assert.strictEqual(sent.pop(), 'sl-vimeo:{"state":"playing","position":5000,"duration":60000,"title":"Talk"}');
  window.dispatchEvent(new window.MessageEvent('message', { origin: 'https://evil.example', data: '{"event":"pause"}' }));
  assert.strictEqual(sent.length, 0);
  assert.strictEqual(window.slVimeo.control('pause'), true);
  assert.deepStrictEqual(posted.pop(), [{ method: 'pause' }, 'https://player.vimeo.com']);
  assert.strictEqual(window.slVimeo.control('next'), false);
  assert.strictEqual(window.slVimeo.http('123', 403), true);
  assert.strictEqual(window.document.getElementById('sl-vimeo-check-123').getAttribute('href'),
    'saranglink-app://vimeo-check/123/ab12');
  assert.strictEqual(window.slVimeo.retry('123'), true);
  assert.strictEqual(window.document.getElementById('sl-vimeo-check-123'), null);
  assert.strictEqual(window.slVimeo.retry('999'), false);
  frame.remove();
  await settle();
  assert.deepStrictEqual(sent, ['sl-vimeo:{"state":"stop"}', 'sl-vimeo-closed']);
});

test('a video dialog posts sl-video-open and sl-video-close', async () => {
  const { window, sent } = page('<dialog><video></video></dialog><dialog id="menu"></dialog>');
  const dialog = window.document.querySelector('dialog');
  dialog.setAttribute('open', '');
  window.document.getElementById('menu').setAttribute('open', '');
  await settle();
  dialog.close();
  await settle();
  assert.deepStrictEqual(sent, ['sl-video-open', 'sl-video-close']);
});
