// The app's HTTP API as the stand-in server answers it (see server.js): not the real backend.
// All state lives in memory; the catalogue comes from catalogue.json beside this file. Each route
// is a small handler that gets ctx = { p: request params, user, base, ip } and returns the JSON
// body (or a Reply for another HTTP status). Keys and types follow what the app's stores read.
const crypto = require('crypto');
const { EventEmitter } = require('events');
const catalogue = require('./catalogue.json');

// Login cipher shared with the app's HelperUtil: AES/ECB/PKCS5Padding, key = Constants.cipherKey.
const CIPHER_KEY = Buffer.from('usimsLoginKey16!', 'utf8');
const encrypt = (text) => {
  const c = crypto.createCipheriv('aes-128-ecb', CIPHER_KEY, null);
  return Buffer.concat([c.update(String(text), 'utf8'), c.final()]).toString('base64');
};
const decrypt = (b64) => {
  try {
    const d = crypto.createDecipheriv('aes-128-ecb', CIPHER_KEY, null);
    return Buffer.concat([d.update(Buffer.from(String(b64), 'base64')), d.final()]).toString('utf8');
  } catch (e) {
    return null;
  }
};

const events = new EventEmitter(); // 'socket' (room, event, data): server.js relays to socket.io
class Reply {
  constructor(status, body, type = 'application/json') { Object.assign(this, { status, body, type }); }
}

const state = {
  seq: 1000,
  users: new Map(), // id -> user
  phones: new Map(), // phone -> user id
  codes: new Map(), // phone -> current login code
  magic: new Map(), // magic-link token -> phone
  outbox: new Map(), // phone -> messages "sent" to it by SMS or WhatsApp
  orders: new Map(), // order id -> order
  esimStock: catalogue.esims.map((e) => ({ ...e })),
  simStock: new Set(catalogue.simSerials),
  intents: new Map(), // create-payment-intent id -> amount
  contact: [],
  logs: [],
};

const plans = new Map();
for (const cat of catalogue.categories) for (const plan of cat.plans) plans.set(plan.id, { ...plan, categoryId: cat.id });

// ---- small helpers ----
const nextId = (prefix = '') => prefix + ++state.seq;
const rand = (n = 16) => crypto.randomBytes(n).toString('hex');
const ok = (Result = null, Message = 'Success') => ({ Status: true, Message, Result });
const fail = (Message) => ({ Status: false, Message });
const url = (base, path) => (/^https?:/.test(path) ? path : `${base}/${path}`);
const isoDate = (t) => new Date(t).toISOString().slice(0, 19) + '+0000'; // yyyy-MM-dd'T'HH:mm:ssZ
const round2 = (x) => Math.round(x * 100) / 100;
const phoneOf = (s) => String(s || '').replace(/\D/g, '').replace(/^00/, '');
const validPhone = (phone) => /^\d{8,15}$/.test(phone);
const validEmail = (s) => /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(s);
const currency = (iso) => catalogue.currencies.find((c) => c.iso === String(iso || '').toUpperCase()) || catalogue.currencies[0];
const money = (eur, cur) => round2(eur * currency(cur).rate);
const product = (key) => catalogue.products.find((x) => x.id === key || x.code === key);
const page = (list, p) => {
  const offset = Math.max(0, parseInt(p.offset, 10) || 0);
  const limit = Math.max(0, parseInt(p.limit, 10) || 12);
  return list.slice(offset, offset + limit);
};
const parseIds = (s) => {
  try {
    const v = JSON.parse(s);
    return (Array.isArray(v) ? v : [v]).map(String);
  } catch (e) {
    return s ? [String(s)] : [];
  }
};
const matches = (plan, search) => {
  const q = String(search || '').trim().toLowerCase();
  return !q || q === 'null' || `${plan.name} ${plan.countries}`.toLowerCase().includes(q);
};

// ---- output shapes ----
const categoryOut = (c, base) => ({ id: c.id, name: c.name, icon: url(base, c.icon) });
const planIcons = (plan, base) => ({
  icon: url(base, `images/flag-${plan.iso.toLowerCase()}.png`),
  small_icon: url(base, `images/flag-${plan.iso.toLowerCase()}-small.png`),
});
const planOut = (plan, ctx) => ({
  id: plan.id, name: plan.name, validity: plan.validity, size: plan.size, price: money(plan.price, ctx.p.cur),
  countries: plan.countries, ...planIcons(plan, ctx.base), iso: plan.iso,
});
const activePlans = (u) => u.plans.filter((b) => b.expire > Date.now());
const ownedOut = (b, ctx) => {
  const plan = plans.get(b.planId);
  return {
    id: plan.id, name: plan.name, expire: isoDate(b.expire), allowance: b.allowance, price: money(plan.price, ctx.p.cur),
    countries: plan.countries, remaining: String(b.remaining), ...planIcons(plan, ctx.base),
    is_renewable: parseInt(plan.validity, 10) >= 30, iso: plan.iso,
  };
};
const pricing = (plan, multiplier, cur) => {
  const m = Math.max(1, parseInt(multiplier, 10) || 1);
  const discount = Math.min(5 * (m - 1), 25); // 5% per extra unit, at most 25%
  const original = money(plan.price * m, cur);
  return { m, discount, original, price: round2((original * (100 - discount)) / 100) };
};
const esimOut = (e) => ({ id: e.id, iccid: e.iccid, activation_code: e.activation_code, promo: e.promo });
const pendingEsim = (u) => u.esims.find((e) => !e.activated);
const userOut = (u, extra = {}) => ({
  id: u.id, phone: u.phone, name: u.name, email: u.email,
  carrier: { name: u.carrier.name, packagename: u.carrier.packagename, website: u.carrier.website },
  token: { access_token: u.access, refresh_token: u.refresh }, ...extra,
});
const simOrderOut = (o, status) => ({
  id_sim_order: o.id, price: `${o.amount.toFixed(2)} ${o.currency}`, description: o.description, status,
  created_at: isoDate(o.created),
});

// ---- users, messages, orders ----
function notify(u, type, text, image, related_id = '') {
  u.notifications.unshift({ id: nextId('N'), type, text, image, related_id, opened: false, date: Date.now() });
}

function createUser(phone) {
  const u = {
    id: nextId(), phone, name: '', email: '', carrier: catalogue.carriers.find((c) => phone.startsWith(c.prefix)),
    access: null, refresh: null, devices: {}, firebase: {}, plans: [], esims: [], sims: [], notifications: [],
    invoices: [], freeEsimTaken: false,
  };
  state.users.set(u.id, u);
  state.phones.set(phone, u.id);
  for (const n of catalogue.welcomeNotifications) notify(u, n.type, n.text, n.image, n.related_id);
  return u;
}

function login(phone, p) {
  const known = state.phones.get(phone);
  const u = known ? state.users.get(known) : createUser(phone);
  u.access = rand();
  u.refresh = rand();
  if (p.device_id) u.devices[p.device_id] = { brand: p.phone_brand, os: p.os };
  return ok(userOut(u, { usernew: String(!known) }), 'Login successful');
}

function send(phone, channel, text, extra) {
  if (!state.outbox.has(phone)) state.outbox.set(phone, []);
  state.outbox.get(phone).push({ channel, text, ...extra, date: isoDate(Date.now()) });
}

function newCode(phone) {
  const code = String(crypto.randomInt(0, 100000)).padStart(5, '0'); // the app's code entry has 5 boxes
  state.codes.set(phone, code);
  return code;
}

const SIM_FIELDS = ['firstname', 'lastname', 'email', 'street', 'city', 'country', 'postalcode'];

// Creates an unpaid order for product_id (a plan id, "ESIM" or "SIM"); a string is a refusal.
function newOrder(u, p) {
  const cur = currency(p.cur).iso;
  let fields;
  if (p.product_id === 'ESIM') {
    if (pendingEsim(u)) return 'You have an eSIM waiting for installation';
    if (!state.esimStock.length) return 'eSIMs are out of stock';
    fields = { kind: 'esim', amount: money(product('ESIM').price, cur), description: 'eSIM' };
  } else if (p.product_id === 'SIM') {
    const missing = SIM_FIELDS.find((f) => !String(p[f] || '').trim());
    if (missing) return `Missing ${missing}`;
    if (!validEmail(p.email)) return 'Invalid e-mail address';
    fields = {
      kind: 'sim', amount: money(product('SIM').price, cur),
      address: Object.fromEntries([...SIM_FIELDS, 'state'].map((f) => [f, p[f] || ''])),
      description: `Physical SIM to ${p.street}, ${p.postalcode} ${p.city}, ${p.country}`,
    };
  } else {
    const plan = plans.get(p.product_id);
    if (!plan) return 'Product not found';
    const pr = pricing(plan, p.multiplier, cur);
    fields = { kind: 'plan', planId: plan.id, multiplier: pr.m, amount: pr.price, description: `${plan.name} x${pr.m}` };
  }
  const order = { id: nextId('ORD'), userId: u.id, currency: cur, status: 'pending', created: Date.now(), ...fields };
  state.orders.set(order.id, order);
  return order;
}

// The payment provider's webhook: marks the order paid and does what the purchase gives.
function pay(orderId) {
  const order = state.orders.get(String(orderId || ''));
  if (!order) return new Reply(404, { ok: false, error: 'Order not found' });
  if (order.status === 'paid') return new Reply(409, { ok: false, error: 'Order already paid' });
  order.status = 'paid';
  const u = state.users.get(order.userId);
  if (!u) return { ok: true, order_id: order.id, note: 'user no longer exists' };
  u.invoices.unshift({ id: nextId('INV'), orderId: order.id, amount: order.amount, currency: order.currency, date: Date.now(), description: order.description });
  notify(u, '2', `Payment received: ${order.description} (${order.amount.toFixed(2)} ${order.currency})`, 'images/notif-payment.png', order.id);
  if (order.kind === 'plan') {
    const plan = plans.get(order.planId);
    const mb = plan.size * 1024 * order.multiplier;
    u.plans.push({ id: nextId('B'), planId: plan.id, expire: Date.now() + parseInt(plan.validity, 10) * 86400000, allowance: mb, remaining: mb });
    events.emit('socket', u.phone, 'bundlePurchaseSuccess', { order_id: order.id, bundle_id: plan.id });
  } else if (order.kind === 'esim') {
    const stock = state.esimStock.shift();
    if (stock) u.esims.push((order.esim = { id: nextId('E'), ...stock, promo: false, activated: false }));
    events.emit('socket', u.phone, 'esimPurchaseSuccess', { esim_alloted: String(!!stock), order_id: order.id });
  }
  return { ok: true, order_id: order.id, kind: order.kind };
}

// WSSE: UsernameToken Username="<user id>", PasswordDigest="<Base64(SHA-1(nonce+created+access token))>", ...
function wsseUser(header) {
  const f = {};
  for (const [, k, v] of String(header || '').matchAll(/(\w+)="([^"]*)"/g)) f[k] = v;
  const u = state.users.get(f.Username);
  if (!u || !u.access || !f.PasswordDigest || !f.Nonce || !f.Created) return null;
  const digest = crypto.createHash('sha1').update(f.Nonce + f.Created + u.access, 'utf8').digest('base64');
  return digest === f.PasswordDigest ? u : null;
}

// ---- routes: path -> handler; wsse 'required' answers 403 without a valid header ----
const R = (wsse, fn) => ({ wsse, fn });
const routes = {
  // UserStore
  getVersion: R(null, () => ok(catalogue.version)),
  checkLogin: R(null, ({ p }) => {
    const u = state.users.get(p.user);
    return u && u.access && p.token === u.access ? ok(userOut(u)) : fail('Invalid session');
  }),
  refreshToken: R(null, ({ p }) => {
    const u = state.users.get(p.user);
    if (!u || !u.refresh || p.token !== u.refresh) return fail('Invalid refresh token');
    u.access = rand();
    u.refresh = rand();
    return ok({ access_token: u.access, refresh_token: u.refresh });
  }),
  deleteUser: R('required', ({ user }) => {
    state.users.delete(user.id);
    state.phones.delete(user.phone);
    return ok(null, 'Account deleted');
  }),
  logoutUserFromDevice: R('required', ({ p, user }) => {
    delete user.devices[p.device_id];
    delete user.firebase[p.device_id];
    user.access = user.refresh = null;
    return ok(null, 'Logged out');
  }),
  checkWsse: R('required', () => ok(true, 'Valid')),
  requestPermissionToken: R(null, ({ p }) => {
    const phone = phoneOf(p.phone);
    if (decrypt(p.signature || '') !== `${p.app_id || ''}${p.service_id}ANDROID`) return fail('Invalid signature');
    if (!validPhone(phone)) return fail('Invalid phone number');
    const code = newCode(phone);
    if (p.service_id === '1') return ok({ token: encrypt(code) }); // the app decrypts it and asks for the SMS
    if (p.service_id !== '0') return fail('Unknown service');
    // WhatsApp: the bot's answer to the prefilled message carries the code and a magic link.
    const token = rand();
    state.magic.set(token, phone);
    const link = `https://usims.example/login?token=${token}`; // the link LoginActivity's manifest entry opens
    send(phone, 'whatsapp', `Your USIMS code is ${code}. Or log in with this link: ${link}`, { code, token, link });
    return ok({ token: encrypt(token) });
  }),
  routeLoginCall: R(null, ({ p }) => {
    const phone = phoneOf(p.phone);
    if (!validPhone(phone)) return fail('Invalid phone number');
    const L = catalogue.login;
    if (L.whatsappPrefixes.some((x) => phone.startsWith(x))) {
      const text = encodeURIComponent(`USIMS login ${phone}`);
      return ok({ routeTo: 'whatsapp', value: L.whatsappNumber, link: `https://wa.me/${L.whatsappNumber}?text=${text}`, phoneNumber: phone });
    }
    return ok({ routeTo: 'sms', value: L.smsSender, link: '', phoneNumber: phone });
  }),
  requestSMSCode: R(null, ({ p }) => {
    const phone = phoneOf(p.phone);
    const code = state.codes.get(phone);
    if (!code || String(p.token || '') !== code) return fail('Invalid token');
    send(phone, 'sms', `Your USIMS code is ${code}`, { code });
    return ok(null, 'SMS sent');
  }),
  loginFromCode: R(null, ({ p }) => {
    const phone = phoneOf(p.phone);
    if (!state.codes.has(phone) || state.codes.get(phone) !== String(p.code || '').trim()) return fail('Wrong code. Please try again.');
    state.codes.delete(phone);
    return login(phone, p);
  }),
  loginFromToken: R(null, ({ p }) => {
    const phone = state.magic.get(p.token);
    if (!phone) return fail('Invalid token');
    state.magic.delete(p.token);
    return login(phone, p);
  }),
  setPhoneBrand: R('required', ({ p, user }) => {
    user.phoneInfo = { brand: p.phone_brand, type: p.phone_type, os: p.phone_os_version, manufacturer: p.phone_manufacturer, esim: p.phone_esim_compatible };
    return ok(null, 'Saved');
  }),
  activateSim: R('required', ({ p, user }) => {
    const serial = String(p.serial || '').trim();
    if (!state.simStock.has(serial)) return fail('Sim invalid or already active');
    state.simStock.delete(serial);
    user.sims = [serial]; // a new SIM replaces the previous one
    return ok({ serial }, 'SIM activated');
  }),
  getUserIP: R(null, ({ ip }) => ok(ip)),
  editProfile: R('required', ({ p, user }) => {
    const name = String(p.user_name || '').trim();
    const email = String(p.user_email || '').trim();
    if (email && !validEmail(email)) return fail('Invalid e-mail address');
    Object.assign(user, { name, email });
    return ok({ id: user.id, name, email }, 'Profile updated');
  }),
  contactUs: R('required', ({ p, user }) => {
    if (!validEmail(String(p.email || ''))) return fail('Invalid e-mail address');
    if (!String(p.subject || '').trim() || !String(p.description || '').trim()) return fail('Subject and message are required');
    state.contact.push({ userId: user.id, email: p.email, subject: p.subject, description: p.description });
    return ok(null, 'Message sent');
  }),

  // CategoryStore, AppStore
  getCategoriesWithCountries: R('optional', (ctx) => ok(catalogue.categories.map((c) => ({
    category: categoryOut(c, ctx.base), plans: c.plans.filter((x) => matches(x, ctx.p.search)).map((x) => planOut(x, ctx)),
  })))),
  getCategoriesWithTopCountries: R('optional', (ctx) => ok([...plans.values()].filter((x) => x.top && matches(x, ctx.p.search)).map((x) => planOut(x, ctx)))),
  getCategories: R('optional', (ctx) => ok(catalogue.categories.map((c) => ({
    ...categoryOut(c, ctx.base), count: String(c.plans.filter((x) => matches(x, ctx.p.search)).length),
  })))),
  getAllApps: R(null, ({ base }) => ok(catalogue.apps.map((a) => ({ ...a, icon: url(base, a.icon), url: url(base, a.url) })))),

  // DataStore
  getPlans: R('optional', (ctx) => ok(catalogue.categories
    .filter((c) => !ctx.p.cat || ctx.p.cat === 'null' || c.id === ctx.p.cat)
    .map((c) => ({ category: categoryOut(c, ctx.base), plans: c.plans.filter((x) => matches(x, ctx.p.search)).map((x) => planOut(x, ctx)) })))),
  getFeaturedBanner: R(null, ({ base }) => ok(catalogue.banners.map((b) => ({ id: b.id, image: url(base, b.image), url: url(base, b.url) })))),
  getCurrentPlans: R('required', (ctx) => ok(activePlans(ctx.user).filter((b) => matches(plans.get(b.planId), ctx.p.search)).map((b) => ownedOut(b, ctx)))),
  getPlanById: R('optional', (ctx) => {
    const plan = plans.get(ctx.p.bundle_id);
    return plan ? ok(planOut(plan, ctx)) : fail('Plan not found');
  }),
  useDataBundle: R('required', ({ p, user }) => {
    const country = String(p.country || '').toUpperCase();
    return ok(activePlans(user).some((b) => plans.get(b.planId).covers.includes(country)));
  }),
  getBundlePricing: R('optional', ({ p }) => {
    const plan = plans.get(p.bundle_id);
    if (!plan) return fail('Plan not found');
    const pr = pricing(plan, p.multiplier, p.cur);
    const iso = currency(p.cur).iso;
    return ok({ price: { value: pr.price, currency: iso }, discount: pr.discount, original_price: { value: pr.original, currency: iso } });
  }),
  getActivatedPlans: R('required', (ctx) => ok(catalogue.categories
    .filter((c) => !ctx.p.cat || ctx.p.cat === 'null' || c.id === ctx.p.cat)
    .map((c) => ({
      category: categoryOut(c, ctx.base),
      plans: activePlans(ctx.user).filter((b) => plans.get(b.planId).categoryId === c.id && matches(plans.get(b.planId), ctx.p.search)).map((b) => ownedOut(b, ctx)),
    }))
    .filter((c) => c.plans.length))),

  // NotificationStore
  getNotifications: R('required', ({ p, user, base }) => ({
    Status: true, Message: 'Success',
    Count: String(user.notifications.filter((n) => !n.opened).length),
    Result: page(user.notifications, p).map((n) => ({
      id: n.id, text: n.text, image: url(base, n.image), unopened: !n.opened,
      notification_type: { id: n.type, description: catalogue.notificationTypes[n.type] }, related_id: n.related_id, date: isoDate(n.date),
    })),
  })),
  removeNotification: R('required', ({ p, user }) => {
    const ids = parseIds(p.notification_id);
    const before = user.notifications.length;
    user.notifications = user.notifications.filter((n) => !ids.includes(n.id));
    return ok({ removed: before - user.notifications.length }, 'Notifications removed');
  }),
  refreshNotification: R('required', ({ user }) => {
    user.notifications.forEach((n) => (n.opened = true));
    return ok(null, 'Notifications opened');
  }),
  setFirebaseToken: R('required', ({ p, user }) => {
    user.firebase[p.device_token] = p.firebase_token;
    return ok(null, 'Token saved');
  }),

  // OtherStore
  getCountries: R(null, () => ok(catalogue.countries)),
  getCurrencies: R(null, () => ok(catalogue.currencies.map(({ id, iso, symbol }) => ({ id, iso, symbol })))),
  getLanguages: R(null, ({ base }) => ok(catalogue.languages.map((l) => ({ ...l, icon: url(base, l.icon) })))),
  getSupportLink: R(null, ({ base }) => ok({
    sim_page: url(base, catalogue.support.sim_page), data_page: url(base, catalogue.support.data_page),
    settings_page: url(base, catalogue.support.settings_page),
  })),
  getSupportWhatsappNumber: R(null, () => ok(catalogue.support.whatsapp)),

  // PaymentStore
  getPayments: R('required', ({ p, user, base }) => ok(page(user.invoices, p).map((i) => ({
    id: i.id, amount: i.amount.toFixed(2), invoice_url: `${base}/invoices/${i.id}.pdf`, currency: i.currency, date: isoDate(i.date),
  })))),
  getPaymentSheet: R('required', ({ p, user }) => {
    const order = newOrder(user, p);
    if (typeof order === 'string') return fail(order);
    return ok({
      customer: `cus_${user.id}`, ephemeralKey: `ek_test_${rand(12)}`, paymentIntent: `pi_${order.id}_secret_${rand(12)}`,
      publishableKey: catalogue.publishableKey, order_id: order.id,
    });
  }),
  createGooglePayment: R('required', ({ p, user }) => {
    if (!p.g_token) return fail('Missing Google Pay token');
    const order = newOrder(user, p);
    return typeof order === 'string' ? fail(order) : ok({ order_id: order.id }, 'Order created');
  }),
  finalizeGooglePay: R('required', ({ p }) => (p.token ? ok(null, 'Payment method received') : fail('Missing token'))),
  purchaseSim: R('required', ({ p, user }) => {
    if (!p.g_token) return fail('Missing Google Pay token');
    const order = newOrder(user, { ...p, product_id: 'SIM' });
    if (typeof order === 'string') return { ...fail(order), Result: { id: '', message: order } };
    return ok({ id: order.id, message: 'Your SIM will be shipped once the payment is confirmed' }, 'Order created');
  }),
  removePayment: R('required', ({ p, user }) => {
    const ids = parseIds(p.invoice_id);
    const before = user.invoices.length;
    user.invoices = user.invoices.filter((i) => !ids.includes(i.id));
    return ok({ removed: before - user.invoices.length }, 'Invoices removed');
  }),
  getPurchaseESimStatus: R('required', ({ p, user }) => {
    const order = state.orders.get(p.extOrderId);
    if (!order || order.userId !== user.id || order.kind !== 'esim') return fail('Order not found');
    if (order.status !== 'paid' || !order.esim) return fail('Order not ready');
    const { id, iccid, activation_code } = order.esim;
    return ok({ id, iccid, activation_code });
  }),
  activateESim: R('required', ({ p, user }) => {
    const esim = user.esims.find((e) => e.iccid === p.serial && !e.activated);
    if (!esim) return fail('Nothing to activate');
    esim.activated = true;
    return ok(null, 'eSIM activated');
  }),
  sendLog: R('required', ({ p, user }) => {
    state.logs.push({ userId: user.id, message: p.message });
    return ok(null, 'Logged');
  }),

  // SimStore
  getSims: R('required', ({ user }) => {
    const sims = [...user.sims.map((s) => [s, '1']), ...user.esims.filter((e) => e.activated).map((e) => [e.iccid, '2'])];
    if (!sims.length && pendingEsim(user)) sims.push(['eSim is not Active', '2']);
    return {
      Status: true, Message: 'Success', Result: sims.map((s) => s[0]), simType: sims.map((s) => s[1]),
      flag: sims.some((s) => s[0] !== 'eSim is not Active') ? 1 : 0,
    };
  }),
  getPendingeSIM: R('required', ({ user }) => {
    const esim = pendingEsim(user);
    return { Status: true, Message: esim ? 'Pending eSIM' : 'No pending eSIM', Result: esim ? esimOut(esim) : null };
  }),
  allocateFreeESIM: R('required', ({ user }) => {
    if (!catalogue.freeEsimPromo || user.freeEsimTaken || user.esims.length || !state.esimStock.length) {
      return { Status: true, Message: 'No free eSIM', Result: null };
    }
    const esim = { id: nextId('E'), ...state.esimStock.shift(), promo: true, activated: false };
    user.esims.push(esim);
    user.freeEsimTaken = true;
    notify(user, '3', 'You got a free eSIM! Install it from the SIM tab.', 'images/notif-free-esim.png', esim.id);
    return ok(esimOut(esim), 'Free eSIM allocated');
  }),
  getProductPrice: R('required', ({ p }) => {
    const prod = product(String(p.product_id));
    if (!prod) return fail('Product not found');
    return ok({ id: prod.id, price: { value: Math.round(money(prod.price, p.cur)), currency: currency(p.cur).iso } });
  }),
  activateDataBundle: R('required', ({ user }) => (user.sims.length || user.esims.length ? ok(null, 'Data bundle activated') : fail('No SIM to activate'))),
  getSimOrders: R('required', ({ user }) => ok([...state.orders.values()]
    .filter((o) => o.userId === user.id && o.kind === 'sim' && o.status === 'paid').reverse().map((o) => simOrderOut(o, 'Processing')))),
  getSimOrdersHistory: R('required', ({ user }) => ok([...state.orders.values()]
    .filter((o) => o.userId === user.id && o.kind === 'sim' && o.status === 'paid').reverse().map((o) => simOrderOut(o, 'Success')))),
  getPromoStatus: R(null, () => ok(!!catalogue.freeEsimPromo && state.esimStock.length > 0)),
  getTrafficOfUser: R('required', ({ user }) => ok(Math.round(activePlans(user).reduce((sum, b) => sum + b.allowance - b.remaining, 0)))),
  getProfileDetails: R('required', ({ user }) => ok([{ id: user.id, phone: user.phone, name: user.name, email: user.email }])),

  // MainActivity, JSON body through OkHttp: {"items": [{"id": ...}]} -> {clientSecret}
  'create-payment-intent': R(null, ({ p }) => {
    let amount = 0;
    for (const item of Array.isArray(p.items) ? p.items : []) {
      const price = plans.has(item.id) ? plans.get(item.id).price : product(String(item.id))?.price;
      if (price === undefined) return new Reply(400, { error: `Unknown item ${item.id}` });
      amount += price;
    }
    const id = nextId('pi_');
    state.intents.set(id, round2(amount));
    return { clientSecret: `${id}_secret_${rand(12)}` };
  }),
};

// Invoice PDF lines, or null when no user holds that invoice.
function invoice(id) {
  for (const u of state.users.values()) {
    const i = u.invoices.find((x) => x.id === id);
    if (i) return [`USIMS invoice ${i.id}`, `Date: ${isoDate(i.date)}`, `Customer: +${u.phone}`, `Order: ${i.orderId}`, `Item: ${i.description}`, `Total: ${i.amount.toFixed(2)} ${i.currency}`];
  }
  return null;
}

module.exports = { routes, state, events, Reply, pay, wsseUser, invoice, phoneOf, catalogue, currency, money, product };
