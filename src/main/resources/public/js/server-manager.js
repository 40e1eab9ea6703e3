function csrf() {
  var m = document.cookie.match(/(?:^|; )TSM_XSRF_COOKIE=([^;]*)/);
  return m ? decodeURIComponent(m[1]) : '';
}
fetch('/api/0.5/serverInfo', { credentials: 'same-origin', headers: { 'Accept': 'application/json', 'TSM_XSRF_TOKEN': csrf() } })
  .then(function (r) { return r.text(); })
  .then(function (t) { document.getElementById('serverInfo').textContent = t; });
document.getElementById('logout').addEventListener('click', function () {
  fetch('/api/0.5/logout/all', { method: 'POST', credentials: 'same-origin', headers: { 'TSM_XSRF_TOKEN': csrf() } })
    .then(function () { window.location = '/login'; });
});
