// Stand-in for the USIMS app's backend: its HTTP API and its socket.io server, in one Node process.
// It is NOT the real backend (which cannot be had here); it answers the app's requests from an
// in-memory state and catalogue.json, for local runs and tests. Bound to 127.0.0.1 only.
//
// Start: node stubs/server/server.js   (PORT env: 0 picks a free port, default 8090; SOCKET_SECRET env: the
// socket token key, the app's usims.socketSecret)
// Prints "listening <port>" once ready. The app's server_url is http://127.0.0.1:<port>/ and its
// socket URL http://127.0.0.1:<port>.
// Test-only routes (the app never calls them): GET /outbox?phone=<phone> lists the SMS/WhatsApp
// messages "sent" to that phone; POST /webhook/payment with order_id marks the order paid.
const http = require('http');
const { Server } = require('socket.io');
const jwt = require('jsonwebtoken');
const assets = require('./assets');
const api = require('./api');
const popups = require('./popups.json');

const JWT_SECRET = Buffer.from(process.env.SOCKET_SECRET || 'YOUR_JWT_SIGNING_SECRET_32_BYTES', 'utf8'); // the app's usims.socketSecret
let base = ''; // http://127.0.0.1:<port>, set once listening

// Form bodies and query strings as the app sends them: keys and values URL-encoded (spaces as
// %20), so '+' is not read as a space; '%' is decoded only where it forms an escape.
function parseForm(text) {
  const out = {};
  const decode = (s) => {
    try {
      return decodeURIComponent(s);
    } catch (e) {
      return s.replace(/%20/g, ' ');
    }
  };
  for (const pair of String(text || '').split('&')) {
    if (!pair) continue;
    const at = pair.indexOf('=');
    out[decode(at < 0 ? pair : pair.slice(0, at))] = at < 0 ? '' : decode(pair.slice(at + 1));
  }
  return out;
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8');
      if (/json/i.test(req.headers['content-type'] || '')) {
        try {
          return resolve(JSON.parse(text || '{}'));
        } catch (e) {
          return resolve({});
        }
      }
      resolve(parseForm(text));
    });
  });
}

function send(res, status, body, type = 'application/json') {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

async function handle(req, res) {
  const q = req.url.indexOf('?');
  const path = decodeURIComponent((q < 0 ? req.url : req.url.slice(0, q)).replace(/^\/+/, ''));
  const query = parseForm(q < 0 ? '' : req.url.slice(q + 1));
  const p = { ...query, ...(await readBody(req)) };
  let m;

  // Files the server hands out by URL.
  if ((m = path.match(/^images\/([\w.-]+)\.png$/))) return send(res, 200, assets.png(m[1]), 'image/png');
  if ((m = path.match(/^invoices\/([\w-]+)\.pdf$/))) {
    const lines = api.invoice(m[1]);
    return lines ? send(res, 200, assets.pdf(lines), 'application/pdf') : send(res, 404, 'Not found', 'text/plain');
  }
  if ((m = path.match(/^pages\/([\w-]+)$/)) && api.catalogue.pages[m[1]]) {
    const page = api.catalogue.pages[m[1]];
    return send(res, 200, assets.html(page.title, page.body), 'text/html; charset=utf-8');
  }
  if (path === 'login') {
    return send(res, 200, assets.html('USIMS login', '<p>Open this link on the phone where USIMS is installed.</p>'), 'text/html; charset=utf-8');
  }

  // Test-only routes: the SMS/WhatsApp gateway's outbox and the payment provider's webhook.
  if (path === 'outbox' && req.method === 'GET') return send(res, 200, api.state.outbox.get(api.phoneOf(p.phone)) || []);
  if (path === 'webhook/payment' && req.method === 'POST') {
    const r = api.pay(p.order_id);
    return r instanceof api.Reply ? send(res, r.status, r.body) : send(res, 200, r);
  }

  const route = Object.prototype.hasOwnProperty.call(api.routes, path) && api.routes[path];
  if (!route) return send(res, 404, { Status: false, Message: 'Not found' });
  const user = route.wsse ? api.wsseUser(req.headers['x-wsse']) : null;
  if (route.wsse === 'required' && !user) return send(res, 403, 'User not logged in', 'text/plain');
  const out = route.fn({ p, user, base, ip: req.socket.remoteAddress.replace(/^::ffff:/, '') });
  return out instanceof api.Reply ? send(res, out.status, out.body, out.type) : send(res, 200, out);
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    console.error(e);
    send(res, 500, { Status: false, Message: 'Server error' });
  });
});

// ---- socket.io: authenticate {token} -> authenticated, joinRoom {room} -> joined,
// appTrigger {...} -> popupdata to the room; purchase events come from api.pay ----
const io = new Server(server);

function popupFor(data) {
  const extra = Object.keys(data).filter((k) => !['phoneNumber', 'appTrigger', 'requestid', 'bundlePurchaseCountry'].includes(k) && data[k]);
  const entry = extra.map((k) => popups[`${data.appTrigger}/${k}`]).find(Boolean) || popups[String(data.appTrigger)];
  if (!entry) return null;
  const country = api.catalogue.countries.find((c) => c.id === String(data.bundlePurchaseCountry || '').toUpperCase());
  const esim = api.product('ESIM');
  const values = {
    country: country ? country.name : 'your destination',
    esimPrice: `${api.money(esim.price, 'EUR')} ${api.currency('EUR').symbol}`,
  };
  const fill = (s) => s.replace(/\{(\w+)\}/g, (all, k) => (k in values ? values[k] : all));
  const out = {};
  for (const [k, v] of Object.entries(entry)) out[k] = k === 'ScriptImage' && v ? `${base}/${v}` : fill(v);
  return { ...out, requestid: data.requestid };
}

// The Java client sends JSONObjects; accept a JSON string too.
const obj = (d) => {
  if (typeof d !== 'string') return d || {};
  try {
    return JSON.parse(d);
  } catch (e) {
    return {};
  }
};

io.on('connection', (socket) => {
  socket.emit('id', { id: socket.id });
  socket.on('authenticate', (d) => {
    try {
      const claims = jwt.verify(String(obj(d).token || ''), JWT_SECRET, { algorithms: ['HS256'] });
      if (!claims.phoneNumber) throw new Error('no phoneNumber claim');
      socket.data.phone = String(claims.phoneNumber);
      socket.emit('authenticated', { phoneNumber: socket.data.phone });
    } catch (e) {
      socket.emit('unauthorized', { message: `invalid token: ${e.message}` });
    }
  });
  socket.on('joinRoom', (d) => {
    const room = String(obj(d).room || '');
    if (!socket.data.phone || room !== socket.data.phone) return socket.emit('unauthorized', { message: 'not allowed in this room' });
    socket.join(room);
    socket.emit('joined', { room });
  });
  socket.on('appTrigger', (d) => {
    const data = obj(d);
    if (!socket.data.phone || String(data.phoneNumber) !== socket.data.phone) return;
    const popup = popupFor(data);
    if (popup) io.to(socket.data.phone).emit('popupdata', popup);
  });
});

api.events.on('socket', (room, event, data) => io.to(room).emit(event, data));

server.listen(process.env.PORT === undefined ? 8090 : Number(process.env.PORT), '127.0.0.1', () => {
  const { port } = server.address();
  base = `http://127.0.0.1:${port}`;
  console.log(`listening ${port}`);
});
