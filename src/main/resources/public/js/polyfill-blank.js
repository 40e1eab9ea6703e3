/* Browsers other than IE11 need no polyfill. */
