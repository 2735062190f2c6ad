// Stand-in for the company's dispatch server (and the drivers' side of it), which cannot be had here: the passenger
// app's API at /<companyCode>/<path> plus socket.io driver updates, all data in memory, seeded from seed.json.
// Run: node stubs/server/server.js [port]   (default 8085, loopback).
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');
const { Server } = require('socket.io');

const companies = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8')).companies;
for (const c of Object.values(companies)) { c.outbox = []; c.recoveryCodes = {}; }
const DOCS = path.join(__dirname, 'documents');
const CLOSED = ['Done', 'Cancelled'];
const CLIENT_FIELDS = ['title', 'first_name', 'last_name', 'email', 'mobile', 'password', 'news_subscribed', 'postcode',
    'street', 'city', 'residence_number', 'alternative_mobile', 'observations', 'online', 'last_login', 'visit_number',
    'account_source', 'account_type', 'is_registered'];
const DTC_FIELDS = ['lat', 'lng', 'online', 'available', 'status'];

//region Helpers
class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
const str = v => (v === undefined || v === null ? '' : String(v));
const pad = n => String(n).padStart(2, '0');
const now = (d = new Date()) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
    `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const nextId = (list, key) => String(list.reduce((m, x) => Math.max(m, parseInt(x[key], 10) || 0), 0) + 1);
const sameText = (a, b) => str(a).trim().toLowerCase() === str(b).trim().toLowerCase();
const csv = v => str(v).split(',').map(s => s.trim()).filter(Boolean);
const nonEmptyArray = (v, what) => (Array.isArray(v) && v.length ? v : fail(400, `${what} missing`));

function basicClient(c, req) {   // the client of the Basic credentials, null when none or wrong
    const m = /^Basic\s+(\S+)/i.exec(req.headers.authorization || '');
    if (!m) return null;
    const s = Buffer.from(m[1], 'base64').toString('utf8'), i = s.indexOf(':');
    return c.clients.find(x => i > 0 && sameText(x.email, s.slice(0, i)) && x.password === s.slice(i + 1)) || null;
}

function ownBooking(c, client, id) {
    return c.bookings.find(b => b.Booking.id_booking === str(id) && b.Booking.id_client === client.id_client) ||
        fail(404, 'booking not found');
}

const withoutPassword = ({ password, ...client }) => client;   // client answers; the app keeps the password it sent
const listedDriver = d => ({ id: d.id_driver, ...d });   // a monitoring_list record

function activeVoucher(c, id) {
    const v = c.vouchers.find(x => x.id_voucher === str(id));
    return v && v.status === '1' && v.expiry_date > now() ? v : null;
}

function send(c, template, to, data) {   // fills a notification template into the outbox
    const t = c.notification_templates.find(x => x.name === template) || fail(404, 'unknown notification template');
    const fill = text => text.replace(/\{(\w+)\}/g, (_, k) => str(data[k]));
    const mail = { to, subject: fill(t.subject), body: fill(t.body), kind: template };
    c.outbox.push(mail);
    return mail;
}

function updateDriverToCar(io, d, patch) {   // pushes only the changed fields to the passengers' sockets
    const changed = {};
    for (const k of DTC_FIELDS) if (patch[k] !== undefined && str(patch[k]) !== d[k]) changed[k] = d[k] = str(patch[k]);
    if (Object.keys(changed).length) io.emit('monitoring_list', { DriverToCar: { [d.id_driver_to_car]: changed } });
    return listedDriver(d);
}
//endregion

//region Prices and routes
const point = p => (p && +p.lat && +p.lng ? [+p.lat, +p.lng] : null);   // 0 / empty coordinates count as absent

function km([lat1, lng1], [lat2, lng2]) {
    const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
        Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
    return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
}

// Checkpoints of a booking: its RouteInfo.points_list when it has any, else pickup, JourneyWaypoint vias, dropoff.
function checkpoints(b) {
    const B = b.Booking, list = (b.RouteInfo && b.RouteInfo.points_list) || [];
    const raw = list.some(point) ? list : [{ lat: B.pickup_lat, lng: B.pickup_lng, type: 'Pickup' },
        ...(b.JourneyWaypoint || []), { lat: B.dropoff_lat, lng: B.dropoff_lng, type: 'Dropoff' }];
    const hasDropoff = !!point({ lat: B.dropoff_lat, lng: B.dropoff_lng }) || raw.some(p => p.type === 'Dropoff' && point(p));
    const pts = raw.map(point).filter(Boolean);
    if (!pts.length) fail(400, 'pickup location is required');
    return hasDropoff ? pts : pts.slice(0, 1);   // no dropoff (taxi regime): only the pickup counts
}

function priceBooking(c, b) {
    if (!b || !b.Booking) fail(400, 'booking data missing');
    const B = b.Booking, type = c.car_types.find(t => t.id_type === str(B.id_car_type)) || fail(400, 'unknown car type');
    const pts = checkpoints(b), route = [];
    let distance = 0;
    for (let i = 0; i + 1 < pts.length; i++) {
        const [a, z] = [pts[i], pts[i + 1]];
        distance += km(a, z);
        for (let k = 0; k < 4; k++) route.push([a[0] + (z[0] - a[0]) * k / 4, a[1] + (z[1] - a[1]) * k / 4]);
    }
    route.push(pts[pts.length - 1]);
    const voucher = B.id_voucher ? activeVoucher(c, B.id_voucher) : null;
    const total = Math.max(0, +type.base_price + (pts.length > 1 ? distance * +type.price_per_km : 0) -
        (voucher ? +voucher.discount : 0));
    return { total: Math.round(total * 100) / 100, route: route.map(([lat, lng]) => ({ lat: lat.toFixed(6), lng: lng.toFixed(6) })) };
}
//endregion

//region Routes: [method, path pattern, access ('public' | 'client'), handler]; company data
const routes = [];
const route = (method, pattern, access, handler) => routes.push({ method, access, handler,
    re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$') });

route('GET', 'settings', 'public', ({ c }) => c.settings);
route('GET', 'payment_details', 'public', ({ c }) => c.payment_details);
route('GET', 'page/terms', 'public', ({ c }) => ({ content: c.pages.terms }));
route('GET', 'notification_templates', 'public', ({ c }) => c.notification_templates);
route('GET', 'car_types', 'client', ({ c }) => c.car_types);
route('GET', 'monitoring_list', 'public', ({ c }) => c.driver_to_car.map(listedDriver));
route('GET', 'drivers/:id', 'public', ({ c, p }) => c.drivers.find(d => d.id_driver === p.id) || fail(404, 'driver not found'));
route('GET', 'cars/:id', 'public', ({ c, p }) => c.cars.find(x => x.id_car === p.id) || fail(404, 'car not found'));
route('GET', 'ratings', 'public', ({ c, q }) => {
    const id = q.get('id_driver') || fail(400, 'id_driver is required');
    return c.ratings.filter(r => r.id_driver === id);
});
route('GET', 'documents/(?<file>.+)', 'public', ({ p }) => {
    const file = path.resolve(DOCS, p.file);
    if (!file.startsWith(DOCS + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) fail(404, 'document not found');
    const ext = path.extname(file).toLowerCase();
    return { raw: fs.readFileSync(file), type: ext === '.png' ? 'image/png' : /\.jpe?g$/.test(ext) ? 'image/jpeg' : 'application/octet-stream' };
});
//endregion

//region Accounts
route('POST', 'login', 'public', ({ c, body }) => {
    const client = c.clients.find(x => sameText(x.email, body.email) && x.password === str(body.password)) ||
        fail(401, 'wrong email or password');
    Object.assign(client, { last_login: now(), online: '1', visit_number: String((parseInt(client.visit_number, 10) || 0) + 1) });
    return withoutPassword(client);
});
route('POST', 'clients', 'public', ({ c, body }) => {
    if (!str(body.email).trim() || !str(body.password)) fail(400, 'email and password are required');
    if (c.clients.some(x => sameText(x.email, body.email))) fail(409, 'this email is already registered');
    const client = { id_client: nextId(c.clients, 'id_client') };
    for (const k of CLIENT_FIELDS) client[k] = str(body[k]);
    client.email = client.email.trim();
    c.clients.push(client);
    return withoutPassword(client);
});
route('PUT', 'clients/:id', 'client', ({ c, p, body, client }) => {
    if (p.id !== client.id_client) fail(403, 'you can only change your own account');
    if (body.email !== undefined && !str(body.email).trim()) fail(400, 'email is required');
    if (c.clients.some(x => x !== client && sameText(x.email, body.email))) fail(409, 'this email is already registered');
    for (const k of CLIENT_FIELDS) if (body[k] !== undefined && body[k] !== null) client[k] = str(body[k]);
    return withoutPassword(client);
});
route('POST', 'recover_password', 'public', ({ c, body }) => {
    if (body.type !== 'client') fail(400, 'unsupported account type');
    const client = c.clients.find(x => sameText(x.email, body.email)) || fail(404, 'no account with this email address');
    if (body.code === undefined || body.code === null || body.code === '') {
        const code = String(crypto.randomInt(100000, 1000000));
        c.recoveryCodes[client.id_client] = code;
        send(c, 'PasswordRecoveryCode', client.email, { ...client, code });
        return { email: client.email };
    }
    if (c.recoveryCodes[client.id_client] !== str(body.code).trim()) fail(400, 'invalid verification code');
    delete c.recoveryCodes[client.id_client];
    client.password = crypto.randomBytes(6).toString('base64').replace(/[+/]/g, 'x');
    send(c, 'NewPassword', client.email, client);
    return { email: client.email };
});
//endregion

//region Bookings
route('GET', 'bookings', 'client', ({ c, q, client }) => {
    if (q.has('id_client') && q.get('id_client') !== client.id_client) fail(403, 'you can only see your own bookings');
    const ids = csv(q.get('ids')), statuses = csv(q.get('statuses'));
    const offset = parseInt(q.get('offset'), 10) || 0, count = parseInt(q.get('count'), 10) || 0;
    const list = c.bookings.filter(b => b.Booking.id_client === client.id_client &&
        (!q.has('ids') || ids.includes(b.Booking.id_booking)) && (!statuses.length || statuses.includes(b.Booking.status)))
        .sort((a, b) => b.Booking.id_booking - a.Booking.id_booking);
    return list.slice(offset, count > 0 ? offset + count : undefined);
});
route('POST', 'bookings', 'client', ({ c, body, client }) => {
    const priced = nonEmptyArray(body.bookings, 'bookings').map(b => [b, priceBooking(c, b)]);
    return priced.map(([b, price]) => {
        const o = JSON.parse(JSON.stringify(b));
        o.Booking = { ...o.Booking, id_booking: nextId(c.bookings.map(x => x.Booking), 'id_booking'),
            id_client: client.id_client, id_driver: '', status: 'Unallocated', pickup_time: o.Booking.pickup_time || now() };
        o.Payment = { order_id: '', payment_status: 'Pending' };
        o.BookingCharge = { total_journey: price.total.toFixed(2) };
        o.Driver = null;
        c.bookings.push(o);
        return o;
    });
});
route('POST', 'price', 'client', ({ c, body }) => {
    const bookings = [], points = [];
    let total = 0;
    for (const b of nonEmptyArray(body.bookings, 'bookings')) {
        const price = priceBooking(c, b);
        bookings.push({ ...b, BookingCharge: { ...(b.BookingCharge || {}), total_journey: price.total.toFixed(2) } });
        points.push(...price.route);
        total += price.total;
    }
    return { bookings, total: Math.round(total * 100) / 100, route: points };
});
route('PUT', 'bookings/status', 'client', ({ c, body, client }) => {
    if (body.status !== 'Cancelled') fail(400, 'a passenger can only cancel bookings');
    const list = nonEmptyArray(body.ids, 'booking ids').map(id => ownBooking(c, client, id));
    if (list.some(b => CLOSED.includes(b.Booking.status))) fail(409, 'booking cannot be cancelled');
    list.forEach(b => { b.Booking.status = 'Cancelled'; });
    return list;
});
route('PUT', 'payments', 'client', ({ c, body, client }) => {
    const b = ownBooking(c, client, body.id_booking);
    if (body.payment_status != null && !['Pending', 'Paid'].includes(body.payment_status)) fail(400, 'invalid payment status');
    b.Payment = { order_id: '', payment_status: 'Pending', ...b.Payment };
    for (const k of ['order_id', 'payment_status']) if (body[k] !== undefined && body[k] !== null) b.Payment[k] = str(body[k]);
    if (body.payment_method) b.Booking.payment_method = str(body.payment_method);
    return b;
});
route('POST', 'client/pir/:id', 'client', ({ c, p, client }) => {
    const b = ownBooking(c, client, p.id);
    return send(c, 'ReadyForPickup', c.settings.CSCompanyEmail, { ...client, ...b.Booking });
});
route('POST', 'reviews', 'client', ({ c, body, client }) => {
    c.drivers.find(d => d.id_driver === str(body.id_driver)) || fail(404, 'driver not found');
    if (body.id_booking) ownBooking(c, client, body.id_booking);
    const review = { id_rating: nextId(c.ratings, 'id_rating'), id_booking: str(body.id_booking), id_client: client.id_client,
        id_driver: str(body.id_driver), feed_back: str(body.feed_back), driver_rating: str(body.driver_rating),
        service_rating: str(body.service_rating) };
    c.ratings.push(review);
    return review;
});
route('GET', 'vouchers/:code', 'client', ({ c, p }) =>
    c.vouchers.find(v => sameText(v.code, p.code)) || fail(404, 'invalid voucher code'));
//endregion

//region Notifications
route('POST', 'notifications/email', 'client', ({ c, body, client }) =>   // always to the signed-in client
    send(c, str(body.template) || fail(400, 'template is required'), client.email, client));
route('POST', 'notifications/bookings', 'client', ({ c, body, client }) =>
    nonEmptyArray(body.ids, 'booking ids').map(id => ownBooking(c, client, id))
        .map(b => send(c, 'NewBooking', c.settings.CSCompanyEmail, { ...client, ...b.Booking })));
//endregion

//region Cards and payments (the server keeps only the encrypted card_data)
const ownCard = (c, client, id) => c.card_details.find(x => x.id_card === str(id) && x.id_client === client.id_client) ||
    fail(404, 'card not found');
const cardData = body => str(body.card_data) || fail(400, 'card data is required');
route('GET', 'card_details', 'client', ({ c, q, client }) => {
    if (q.has('id_client') && q.get('id_client') !== client.id_client) fail(403, 'you can only see your own card');
    return c.card_details.find(x => x.id_client === client.id_client) || fail(404, 'no card');
});
route('POST', 'card_details', 'client', ({ c, body, client }) => {   // one card per client: a new one replaces the old
    const card = { id_card: nextId(c.card_details, 'id_card'), id_client: client.id_client, card_data: cardData(body) };
    c.card_details = c.card_details.filter(x => x.id_client !== client.id_client).concat([card]);
    return card;
});
route('PUT', 'card_details/:id', 'client', ({ c, p, body, client }) =>
    Object.assign(ownCard(c, client, p.id), { card_data: cardData(body) }));
route('DELETE', 'card_details/:id', 'client', ({ c, p, client }) => {
    const card = ownCard(c, client, p.id);
    c.card_details = c.card_details.filter(x => x !== card);
    return card;
});
route('GET', 'braintree/token', 'client', () => ({ token: crypto.randomBytes(24).toString('base64') }));
route('POST', 'braintree/nonce', 'client', () => fail(402, 'payment declined'));   // billing answers unpaid
route('POST', 'instapago', 'client', () => fail(402, 'payment declined'));
//endregion

//region Drivers' side and operator controls
route('POST', '_drivers/:id', 'public', ({ c, p, body, io }) =>
    updateDriverToCar(io, c.driver_to_car.find(d => d.id_driver_to_car === p.id) || fail(404, 'driver not found'), body));
route('POST', '_bookings/:id/allocate', 'public', ({ c, p, body, io }) => {
    const b = c.bookings.find(x => x.Booking.id_booking === p.id) || fail(404, 'booking not found');
    const driver = c.drivers.find(d => d.id_driver === str(body.id_driver)) || fail(404, 'driver not found');
    if (CLOSED.includes(b.Booking.status)) fail(409, 'booking cannot be allocated');
    Object.assign(b.Booking, { status: 'Allocated', id_driver: driver.id_driver });
    b.Driver = { ...driver };
    const dtc = c.driver_to_car.find(d => d.id_driver === driver.id_driver);
    if (dtc) updateDriverToCar(io, dtc, { available: '0' });   // the driver is busy with this job now
    return b;
});
route('POST', '_settings', 'public', ({ c, body }) => {
    const { payment_details, ad_rule, ...settings } = body;
    Object.assign(c.settings, settings);
    if (payment_details) Object.assign(c.payment_details, payment_details);
    if (ad_rule) {
        const old = c.settings.ad_rule || {};
        c.settings.ad_rule = { ...old, ...ad_rule, rules: { ...(old.rules || {}), ...(ad_rule.rules || {}) } };
    }
    return { settings: c.settings, payment_details: c.payment_details };
});
route('GET', '_outbox', 'public', ({ c }) => c.outbox);
//endregion

//region HTTP
function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        req.on('data', d => chunks.push(d)).on('error', reject).on('end', () => {
            const text = Buffer.concat(chunks).toString('utf8');
            try { resolve(text.trim() ? JSON.parse(text) : {}); } catch (e) { reject(new HttpError(400, 'invalid JSON body')); }
        });
    });
}

function reply(res, status, object) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(object));
}

async function handle(req, res, io) {
    try {
        let url, parts;
        try {
            url = new URL(req.url, 'http://localhost');
            parts = url.pathname.split('/').slice(1).map(decodeURIComponent);
        } catch (e) { fail(400, 'malformed URL'); }
        const [code, ...rest] = parts;
        const c = Object.prototype.hasOwnProperty.call(companies, code) ? companies[code] : fail(404, 'unknown company code');
        const sub = rest.join('/').replace(/\/+$/, '');
        let match;
        const r = routes.find(x => x.method === req.method && (match = x.re.exec(sub))) || fail(404, 'unknown endpoint');
        const client = basicClient(c, req);
        if (r.access === 'client' && !client) fail(401, 'invalid credentials');
        const body = await readBody(req);
        const records = r.handler({ c, p: match.groups || {}, q: url.searchParams, body: body || {}, client, io });
        if (records && records.raw) { res.writeHead(200, { 'Content-Type': records.type }); return res.end(records.raw); }
        reply(res, 200, { records });
    } catch (e) {
        if (!(e instanceof HttpError)) console.error(e);
        reply(res, e instanceof HttpError ? e.status : 500, { error: e instanceof HttpError ? e.message : 'internal server error' });
    }
}

const port = parseInt(process.argv[2], 10) || 8085;
const server = http.createServer((req, res) => handle(req, res, io));
const io = new Server(server);
server.listen(port, '127.0.0.1', () => console.log(`listening on ${port}`));
//endregion
