// Injected by the app at document start, before the page's own scripts.
// Page -> Android goes through the Java object AndroidPet; Android answers
// invokes with window.__petResolve and sends events with window.__petEmit.
(function () {
  if (window.petBridge) return;
  let nextId = 1;
  const pending = {};   // request id -> { resolve, reject }
  const listeners = {}; // event name -> [fn]

  window.__petResolve = (id, ok, text) => {
    const req = pending[id];
    if (!req) return;
    delete pending[id];
    if (!ok) return req.reject(new Error(text));
    try { req.resolve(text ? JSON.parse(text) : null); } catch (e) { req.reject(e); }
  };

  window.__petEmit = (event, payload) => {
    for (const fn of listeners[event] || []) {
      try { fn(payload); } catch (e) { console.error(e); }
    }
  };

  window.petBridge = {
    send: (channel, ...args) => AndroidPet.send(channel, JSON.stringify(args)),
    invoke: (channel, ...args) => new Promise((resolve, reject) => {
      const id = nextId++;
      pending[id] = { resolve, reject };
      try { AndroidPet.invoke(id, channel, JSON.stringify(args)); } catch (e) { delete pending[id]; reject(e); }
    }),
    hit: (regions) => AndroidPet.hit(JSON.stringify(regions)),
    on: (event, fn) => { (listeners[event] = listeners[event] || []).push(fn); },
  };
})();
