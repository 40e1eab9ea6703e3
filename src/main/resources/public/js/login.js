document.getElementById('login').addEventListener('submit', function (e) {
  e.preventDefault();
  var f = e.target;
  fetch('/api/0.5/login?client=webui', {
    method: 'POST', credentials: 'same-origin',
    headers: { 'Content-Type': 'application/json', 'Accept': 'application/json' },
    body: JSON.stringify({ authentication: { name: f.name.value, password: f.password.value } })
  }).then(function (r) {
    if (r.ok) { window.location = '/'; } else { document.getElementById('message').textContent = 'Sign-in failed (' + r.status + ')'; }
  });
});
