/* The one IE11 gap the pages use: fetch, over XMLHttpRequest (text responses only). */
if (!window.fetch) {
  window.fetch = function (url, options) {
    options = options || {};
    return new Promise(function (resolve, reject) {
      var xhr = new XMLHttpRequest();
      xhr.open(options.method || 'GET', url);
      xhr.withCredentials = true;
      var headers = options.headers || {};
      for (var h in headers) { if (headers.hasOwnProperty(h)) { xhr.setRequestHeader(h, headers[h]); } }
      xhr.onload = function () {
        resolve({ ok: xhr.status >= 200 && xhr.status < 300, status: xhr.status,
                  text: function () { return Promise.resolve(xhr.responseText); } });
      };
      xhr.onerror = function () { reject(new TypeError('Network request failed')); };
      xhr.send(options.body || null);
    });
  };
}
