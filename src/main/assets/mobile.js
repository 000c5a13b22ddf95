// The app's calls into the page: may a pull reload it, and close what the page has open on back.
(function () {
  if (window.slCanReload) return;
  function opened() { return document.querySelector('dialog[open]'); }
  window.slCanReload = function () {
    return window.scrollY === 0 && !opened() && !document.fullscreenElement;
  };
  window.slDismiss = function () {
    var dialog = opened();
    if (dialog) { dialog.close(); return true; }
    if (document.fullscreenElement && document.exitFullscreen) { document.exitFullscreen(); return true; }
    return false;
  };
})();
