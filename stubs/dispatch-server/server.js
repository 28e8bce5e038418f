// Stand-in for the fleet's dispatch server that the driver app talks to (socket.io 2 on one port,
// plus the app's HTTP calls and a small control API for tests). Written from the app's callers;
// every reply is computed from the request and the in-memory state loaded from the seed file.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const argv = process.argv.slice(2);
const opt = (n) => { const i = argv.indexOf('--' + n); return i >= 0 ? argv[i + 1] : undefined; };
const PORT = Number(opt('port') || process.env.PORT || 3000);
const HOST = opt('host') || process.env.HOST || '127.0.0.1';
const SEED = path.resolve(opt('seed') || process.env.SEED || path.join(__dirname, 'seed.json'));
const VERBOSE = !!process.env.VERBOSE;

// Events the app emits under a name it also listens to as a push, or that it answers from other
// pushes: these are never echoed back under their own name.
const NO_ECHO = ['rqJob', 'ack', 'cancel', 'complete', 'chat', 'payForHardWare', 'busy'];
const OPEN = ['register', 'sendMailApp'];
// Pushes the app acknowledges by id.
const WITH_ID = ['assignedJob', 'cancel', 'newInbox', 'continue', 'accepted', 'wrongPax', 'editBooking', 'complete', 'incident', 'chat'];
const ACTIVE = ['booked', 'arrived', 'engaged', 'droppedOff'];
const PAID_BY = {0: 'Cash', 1: 'Personal card', 2: 'Credit', 3: 'Fleet card', 4: 'Credit', 6: 'Direct billing', 7: 'B2BTerminal', 8: 'Prepaid', 11: 'AirPay'};
// Completion payment type -> the report screen's filter code (ReportActivity spinner, 11 -> 14).
const REPORT_TYPE = {0: 2, 1: 1, 2: 1, 3: 6, 4: 1, 6: 9, 7: 1, 8: 10, 11: 14};

let S, received, log, seq, sockets;

function reset(seed) {
  S = JSON.parse(JSON.stringify(seed || JSON.parse(fs.readFileSync(SEED, 'utf8'))));
  received = {}; log = []; seq = 0;
  for (const s of Object.values(sockets || {})) s.disconnect(true);
  sockets = {};
  Object.assign(S, {reports: [], mails: [], acks: [], resets: []}, {tickets: S.tickets || []});
  for (const d of S.drivers) {
    Object.assign(d, {status: d.status || (d.vehicleId ? 'bookIn' : 'bookOff'), devices: d.devices || [],
      inbox: d.inbox || [], settlements: d.settlements || [], revUser: 1, revOp: 1, cancels: 0, queueId: ''});
  }
  for (const b of S.bookings) b.server = Object.assign({chat: []}, b.server);
  // A booking seeded as dropped off has its receipt, as after `drop`.
  for (const b of S.bookings) if (b.status === 'droppedOff' && !b.server.receipt) b.server.receipt = computeReceipt(b, fleetOf(b.fleetId), tripMetres(b, {}));
}

// ---- helpers ----
const fleetOf = (id) => S.fleets.find((f) => f.fleetId === id);
const driverOf = (id) => S.drivers.find((d) => d.userId === id);
const bookingOf = (id) => S.bookings.find((b) => b.bookId === id);
const vehicleOf = (f, id) => f.vehicles.find((v) => v.vehicleId === id);
const digits = (s) => String(s == null ? '' : s).replace(/\D/g, '').replace(/^0+/, '');
const round2 = (x) => Math.round(x * 100) / 100;
const num = (x) => Number(x) || 0;
const iso = (t) => new Date(t || Date.now()).toISOString();
const nextId = (p) => p + '-' + (++seq);

function haversine(a, b) { // [lng, lat] pairs, metres
  const r = Math.PI / 180, dLat = (b[1] - a[1]) * r, dLng = (b[0] - a[0]) * r;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[1] * r) * Math.cos(b[1] * r) * Math.sin(dLng / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}
function olderRev(a, b) { // true when version a is below version b
  const x = String(a || '0').split('.').map(Number), y = String(b || '0').split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) < (y[i] || 0);
  return false;
}
function localTime(t, tz) { // "yyyy-MM-dd HH:mm:ss" in the zone, as the report requests send dates
  try { return new Date(t).toLocaleString('sv-SE', {timeZone: tz}); } catch (e) { return new Date(t).toLocaleString('sv-SE', {timeZone: 'UTC'}); }
}
function inShift(d) {
  if (d.shiftEnded) return false;
  const s = d.shift || {};
  if (s.full === 1) return true;
  const parts = new Intl.DateTimeFormat('en-US', {timeZone: d.timezone || 'UTC', weekday: 'short', hour: '2-digit', minute: '2-digit', hourCycle: 'h23'}).formatToParts(new Date());
  const get = (t) => parts.find((p) => p.type === t).value;
  const m = String(s[get('weekday').toLowerCase()] || '').match(/(\d+):(\d+)\s*-\s*(\d+):(\d+)/);
  if (!m) return false;
  const now = +get('hour') * 60 + +get('minute'), a = +m[1] * 60 + +m[2], b = +m[3] * 60 + +m[4];
  return a <= b ? now >= a && now <= b : now >= a || now <= b;
}
const onShift = (d) => d.status !== 'bookOff' && inShift(d);
function leaveQueue(d) {
  for (const q of fleetOf(d.fleetId).queues) q.drivers = q.drivers.filter((id) => id !== d.userId);
  d.queueId = '';
}
const queuePos = (d) => { const q = fleetOf(d.fleetId).queues.find((x) => x._id === d.queueId); return q ? q.drivers.indexOf(d.userId) + 1 : 0; };
const current = (d) => { const b = bookingOf(d.current); return b && ACTIVE.includes(b.status) ? b : null; };

// ---- JSON shapes the app reads ----
function userInfo(d) {
  return {userId: d.userId, fleetId: d.fleetId, firstName: d.firstName, lastName: d.lastName, email: d.email, avatar: d.avatar,
    isAgreement: d.isAgreement, isForceMeter: d.isForceMeter,
    phoneFormat: {country: d.phone.country, number: d.phone.number, full: d.phone.code + ' ' + d.phone.number},
    driverInfo: {driverLicenseNumber: d.driverLicenseNumber, company: {name: d.company}}};
}
function vehicleJson(d) {
  const v = vehicleOf(fleetOf(d.fleetId), d.vehicleId);
  return v ? {vehicleId: v.vehicleId, type: v.type, plateNumber: v.plateNumber, vhcId: v.vhcId, isHwMetered: !!v.isHwMetered} : null;
}
function bookJson(b) { const o = Object.assign({}, b); delete o.server; return o; }
function rvs(d, f) {
  return {userInfo: d.revUser, operation: d.revOp, maskedPhoneNumber: 1, version: S.currentRev, inbox: d.inbox.filter((i) => !i.isRead).length,
    fleetInfo: [Object.assign({fleetId: f.fleetId}, f.revision)]};
}
function place(p) {
  return {name: p.name, vicinity: p.city, formatted_address: `${p.address}, ${p.city}, ${p.state} ${p.zip}, ${p.country}`,
    geometry: {location: {lat: p.lat, lng: p.lng}},
    address_components: [{long_name: p.address, short_name: p.address, types: ['route']}, {long_name: p.city, short_name: p.city, types: ['locality', 'political']},
      {long_name: p.state, short_name: p.state, types: ['administrative_area_level_1', 'political']},
      {long_name: p.zip, short_name: p.zip, types: ['postal_code']}, {long_name: p.country, short_name: p.country, types: ['country', 'political']}]};
}
const nearest = (geo) => S.places.reduce((best, p) => (!best || haversine(geo, [p.lng, p.lat]) < haversine(geo, [best.lng, best.lat]) ? p : best), null);
const nearAirport = (geo) => { const p = geo && nearest(geo); return !!(p && p.airport !== false && /airport/i.test(p.name) && haversine(geo, [p.lng, p.lat]) < 500); };

function computeReceipt(b, f, metres, hwFare) {
  const fare = f.fare, s = b.server, pick = b.request.pickup || {}, dest = b.request.destination || {};
  const units = metres / (f.info.unitDistance === 'mi' ? 1609.344 : 1000);
  const raw = round2(num(fare.startingFee) + num(fare.feePerUnit) * units);
  const air = nearAirport(pick.geo) || nearAirport(dest.geo);
  const r = {bookId: b.bookId, bookFrom: b.bookFrom, currencyISO: f.info.currency.iso, pickup: pick.address, destination: dest.address,
    pickupTime: iso(s.pickedUpAt), customerName: [b.psgInfo && b.psgInfo.firstName, b.psgInfo && b.psgInfo.lastName].filter(Boolean).join(' '),
    psgEmail: s.psgEmail || '', token: s.token || '', paymentType: s.paymentType || 0, pricingType: 0, distanceTour: Math.round(metres),
    actualFare: true, fare: hwFare > 0 ? round2(hwFare) : Math.max(raw, num(fare.minimum)), minimum: num(fare.minimum), isMinimum: !(hwFare > 0) && raw < num(fare.minimum) ? 1 : 0,
    tip: b.request.tip != null ? num(b.request.tip) : num(fare.tips), tipActive: true, editTip: true,
    taxValue: num(fare.tax), taxActive: num(fare.tax) > 0, editTax: true, airportSurcharge: air ? num(fare.airportSurcharge) : 0, airportActive: air,
    heavyTraffic: num(fare.heavyTrafficSurcharge), heavyTrafficActive: num(fare.heavyTrafficSurcharge) > 0, rushHour: num(fare.rushHour), rushHourActive: num(fare.rushHour) > 0,
    otherFees: 0, otherFeeActive: true, editOtherFees: true, tollFee: 0, tollFeeActive: true, editBasicFare: true, meetDriverFee: 0, meetDriverActive: false,
    techFeeActive: false, techFeeValue: 0, techFeeType: 'amount', commissionType: 'amount', commissionValue: 0, bookingFee: 0, bookingFeeActive: 0,
    promoCode: '', promoAmount: 0, couponValue: 0, couponType: 'amount', partnerCommission: 0, travellerSignature: !!s.travellerSignature, rating: false,
    trackingLog: !!s.trackingLog, addNote: false, timeZoneDestination: dest.timezone || pick.timezone || ''};
  r.subTotal = round2(r.fare + r.airportSurcharge + r.rushHour);
  r.taxFee = round2(r.subTotal * r.taxValue / 100); r.tax = r.taxFee;
  r.tipFee = round2(r.subTotal * r.tip / 100);
  r.total = round2(r.subTotal + r.taxFee + r.tipFee);
  return r;
}
function tripMetres(b, p) {
  if (num(p.distanceTour) > 0) return num(p.distanceTour);
  if (num(p.distanceGG) > 0) return num(p.distanceGG);
  if (b.server.track && b.server.track.dist > 0) return b.server.track.dist;
  const a = b.request.pickup && b.request.pickup.geo, z = b.request.destination && b.request.destination.geo;
  return a && z ? haversine(a, z) : 0;
}
const location = (p) => { const o = Object.assign({}, p); delete o.bookId; delete o.distanceGG; return o; };

function pay(d, f, p) {
  const b = bookingOf(p.bookId), m = num(p.paymentType);
  if (!b || b.server.driverId !== d.userId || b.status !== 'droppedOff') return {returnCode: 404, response: {message: 'Booking not found'}};
  const s = b.server, active = (t) => (f.info.paymentClearanceHouses || []).some((x) => x.type === t && x.isActive);
  const allowed = {0: active('cash'), 1: !!s.token, 2: active('credit'), 3: active('fleetCard'), 4: active('credit'), 6: s.paymentType === 5 || !!b.corporateInfo,
    7: active('B2BTerminal'), 8: s.paymentType === 7, 11: s.paymentType === 11}[m];
  if (!allowed) return {returnCode: 403, response: {message: 'Payment method not available for this booking'}};
  const declined = (m === 2 || m === 4) && cardError(p, f);
  if (declined) return {returnCode: 401, response: {message: declined}};
  const total = round2(num(p.total));
  if (m === 8) {
    if (num(s.prepaidBalance) < total) return {returnCode: b.corporateInfo ? 450 : 451, response: {message: 'Prepaid balance too low'}};
    s.prepaidBalance = round2(s.prepaidBalance - total);
  }
  if (p.destination) b.request.destination = p.destination;
  const tax = num(p.tax), tip = num(p.tip), txFee = round2(total * num(f.fare.transactionFee) / 100);
  const approvalCode = m === 1 || m === 2 || m === 4 ? nextId('AP') : '';
  const ticket = Object.assign({}, s.receipt, {userId: d.userId, completedTime: iso(), paymentType: m, paidBy: PAID_BY[m] || 'Other', reportType: REPORT_TYPE[m] || 0,
    approvalCode, isMinimum: num(p.isMinimum), actualFare: false, total, fare: num(p.fare), tip, tipFee: tip, tax, taxFee: tax, techFee: num(p.techFee), tollFee: num(p.tollFee),
    otherFees: num(p.otherFees), otherFee: num(p.otherFees), subTotal: num(p.subTotal), promoCode: p.promoCode || '', promoAmount: num(p.promoAmount),
    partnerCommission: num(p.partnerCommission), heavyTraffic: num(p.heavyTraffic), airportSurcharge: num(p.airportSurcharge), rushHour: num(p.rushHour),
    ridePayment: total, grossEarning: round2(total - tax), transactionFee: txFee, netEarning: round2(total - tax - txFee - num(p.partnerCommission))});
  S.tickets.push(ticket);
  b.status = 'completed'; d.current = null;
  // The reply carries what the "complete" push does: the ticket, the payment and onShift.
  return {returnCode: 200, response: {ticket, payment: {approvalCode}, onShift: onShift(d), message: ''}};
}
// A swiped card (paymentType 4): its trackData is "Shuttle:MagSwipe:" and the reader's frame in hex.
// The reader stand-in doesn't encrypt: after the masked track 1 (its length in byte 5, from byte 10)
// the frame carries the clear track 1, "%B{PAN}^NAME^YYMM...?". Its number and expiry (as MMYY).
function swipedCard(trackData) {
  const frame = Buffer.from(String(trackData || '').replace(/^Shuttle:MagSwipe:/, ''), 'hex');
  const t1 = /%B(\d+)\^[^^]*\^(\d\d)(\d\d)/.exec(frame.length > 10 ? frame.toString('latin1', 10 + frame[5]) : '');
  return t1 ? {cardNumber: t1[1], expiredDate: t1[3] + t1[2]} : {};
}
// A card typed in (paymentType 2) or swiped (4): the number (Luhn), the expiry MMYY not past, the
// CVV of a typed card, and the zip code where the fleet asks for it; the reason, or undefined when
// the card is taken.
function cardError(p, f) {
  const swiped = num(p.paymentType) === 4, card = swiped ? swipedCard(p.trackData) : p;
  const n = String(card.cardNumber || ''), e = String(card.expiredDate || '').match(/^(\d\d)(\d\d)$/), now = new Date();
  const luhn = [...n].reverse().reduce((a, c, i) => a + (i % 2 ? [0, 2, 4, 6, 8, 1, 3, 5, 7, 9][c] : +c), 0) % 10 === 0;
  if (!/^\d{12,19}$/.test(n) || !luhn) return 'Card number is not valid';
  if (!e || +e[1] < 1 || +e[1] > 12 || (2000 + +e[2]) * 12 + +e[1] < now.getFullYear() * 12 + now.getMonth() + 1) return 'Card has expired';
  if (!swiped && !/^\d{3,4}$/.test(String(p.cvv || ''))) return 'CVV is not valid';
  if (f.askZipCode && num(p.pricingType) !== 1 && !p.zipCode) return 'Zip code is required';
}

// ---- socket events: each handler returns the reply (undefined = none) ----
const H = {
  register(p, c) {
    const f = fleetOf(p.fleetId);
    if (!f) return {returnCode: 4};
    if (S.maintenance) return {returnCode: 6};
    if (olderRev(p.rv, S.minRevSupport)) return {returnCode: 7};
    const ph = p.phone || {};
    const d = S.drivers.find((x) => x.fleetId === f.fleetId && digits(x.phone.number) === digits(ph.number) && (!ph.country || ph.country === x.phone.country));
    if (!d) return {returnCode: 5};
    if (!d.active) return {returnCode: 8};
    if (d.message) return {returnCode: 10, msg: d.message};
    if (f.passwordRequired && !p.password) return {returnCode: 9};
    if (f.passwordRequired && p.password !== d.password) return {returnCode: 11};
    if (f.verifyDevice && !d.devices.includes(p.ime)) {
      if (p.verifyCode == null || p.verifyCode === '') return {returnCode: 2};
      if (String(p.verifyCode) !== d.verifyCode) return {returnCode: 3};
      d.devices.push(p.ime);
    }
    const old = sockets[d.userId];
    if (old && old !== c.sock) { if (old.ime !== p.ime) old.emit('duplicatedAccount', {}); old.driver = null; }
    sockets[d.userId] = c.sock; c.sock.driver = d.userId; c.sock.ime = p.ime;
    d.deviceToken = p.deviceToken; d.shiftEnded = false;
    const b = current(d), v = vehicleJson(d);
    const operation = {status: b ? b.status : d.status, currentBook: b ? bookJson(b) : {}, queueId: d.queueId, position: String(queuePos(d))};
    if (v) operation.vehicle = v;
    return {returnCode: 1, currentRev: S.currentRev, info: userInfo(d), rvsSetting: rvs(d, f), operation,
      imagesUrl: S.imagesUrl || `http://${c.sock.handshake.headers.host}/`, tokenMapProvider: f.mapToken, loginPw: {driver: !!f.passwordRequired}};
  },
  getDriverInfo(p, {d, f}) {
    const r = {fleetInfo: Object.assign({fleetId: f.fleetId}, f.info), fleetFare: f.fare, userInfo: userInfo(d),
      operation: {status: d.status, disLiked: d.disLiked, liked: d.liked, timezone: d.timezone, vehicle: vehicleJson(d) || {}, shift: d.shift},
      listVTConfig: f.vehicleTypes.map(({ty, ea, eb, hideDesOD, hideDesRV, ch}) => ({ty, ea, eb, hideDesOD, hideDesRV, ch}))};
    if (f.info.maskedPhoneNumber) r.maskedPhoneNumber = f.info.maskedPhoneNumber;
    return r;
  },
  agreement: (p, {d}) => { d.isAgreement = true; d.revUser++; return {code: 1}; },
  logout: (p, {d, sock}) => { d.status = 'bookOff'; leaveQueue(d); delete sockets[d.userId]; sock.driver = null; return {code: 1}; },
  updateDeviceToken: (p, {d}) => { d.deviceToken = p.deviceToken; return {code: 1}; },
  getTokenMapProvider: (p, {f}) => ({code: 1, tokenMapProvider: f.mapToken}),
  f1(p, {d}) {
    if (Array.isArray(p) && p.length >= 2) {
      d.position = {lat: num(p[0]), lng: num(p[1]), at: iso()};
      const b = p[2] && bookingOf(String(p[2])), pt = [num(p[1]), num(p[0])];
      if (b && b.status === 'engaged') {
        const t = b.server.track || (b.server.track = {dist: 0});
        if (t.last) t.dist += haversine(t.last, pt);
        t.last = pt;
      }
    }
    return {code: 1};
  },
  hwMeterStatus: (p, {d}) => { d.hwMeter = !!p.status; return {code: 1, status: d.hwMeter}; },
  disableMeter: (p, {d}) => { d.meterDisabled = !!p.status; return {code: 1}; },
  received: (p) => { const b = bookingOf(p.bookId); if (b) b.server.received = true; return {code: 1}; },
  rqJob: (p) => { const b = bookingOf(p.bookId); if (b) b.server.received = true; },
  accept(p, {d}) {
    const b = bookingOf(p.bookId);
    if (!b || b.server.driverId !== d.userId || b.status !== 'offered' || b.server.changed) return 2;
    if (Date.now() - b.server.offeredAt > num(b.offerInterval) + 2000) { b.status = 'pending'; b.server.driverId = null; return 3; }
    b.status = 'booked'; d.current = b.bookId; leaveQueue(d);
    return 1;
  },
  acceptPre(p, {d}) {
    const b = bookingOf(p.bookId);
    if (!b || b.server.driverId !== d.userId || b.status !== 'offered') return {code: 2, start: false};
    if (Date.now() - b.server.offeredAt > num(b.offerInterval) + 2000) { b.status = 'pending'; b.server.driverId = null; return {code: 3, start: false}; }
    const start = !b.request.pickUpTime || Date.parse(b.request.pickUpTime) - Date.now() <= 30 * 60000;
    b.status = start ? 'booked' : 'confirmed';
    if (start) { d.current = b.bookId; leaveQueue(d); }
    return {code: 1, start};
  },
  deny: (p, {d}) => { const b = bookingOf(p.bookId); if (b && b.server.driverId === d.userId && b.status === 'offered') { b.status = 'pending'; b.server.driverId = null; } return {code: 1}; },
  busy: (p, c) => { H.deny({bookId: String(p)}, c); },
  startTrip(p, {d}) {
    const b = bookingOf(p.bookId), cur = current(d);
    if (!b || b.server.driverId !== d.userId) return {code: 0};
    if (d.status === 'bookOff') return {code: 3};
    if (cur && cur !== b) return {code: 2};
    b.status = 'booked'; d.current = b.bookId; leaveQueue(d);
    return {code: 1};
  },
  arrive: (p) => { const b = bookingOf(p.bookId); if (b) b.status = 'arrived'; return {code: 1}; },
  noShow: (p, {d}) => { const b = bookingOf(p.bookId); if (!b) return {code: 0}; b.status = 'noShow'; d.current = null; return {code: 1, onShift: onShift(d)}; },
  pickup(p) {
    const b = bookingOf(p.bookId);
    if (!b) return 0;
    b.status = 'engaged'; b.server.pickedUpAt = Date.now();
    if (Array.isArray(p.geo)) b.server.track = {dist: 0, last: p.geo};
    return 1;
  },
  cancel(p, {d, f, sock}) {
    const b = bookingOf(p.bookId);
    let r;
    if (!b || b.server.driverId !== d.userId) r = {code: 0};
    else if (b.status === 'canceled') { d.current = null; r = {code: 2, bookId: b.bookId}; }
    else if (b.status === 'engaged' || b.status === 'droppedOff') r = {code: 3};
    else {
      b.status = 'canceled'; b.server.canceller = 'driver'; d.current = null; d.cancels++;
      const pol = f.fare.cancellationPolicy;
      if (pol && pol.times > 0 && d.cancels >= pol.times) { d.status = 'bookOff'; leaveQueue(d); }
      r = {code: 1, bookId: b.bookId, onShift: onShift(d)};
    }
    sock.emit('cancelResult', r);
  },
  getMaskedPhoneNumber: (p, {f}) => (f.info.maskedPhoneNumber ? [f.info.maskedPhoneNumber] : []),
  getIconMapAndFactor(p, {f}) { const t = f.vehicleTypes.find((x) => x.ty === p.vehicleType) || f.vehicleTypes[0] || {}; return {ft: num(t.ft) || 1, iconOnMap: t.iconOnMap || ''}; },
  getFleetInfo: (p, {f}) => ({editDestination: !!f.editDestination, pobTimer: !!f.pobTimer}),
  updateBDestination: (p, {d}) => { const b = current(d); if (b) b.request.destination = location(p); return {code: 1}; },
  drop(p, {f}) {
    const b = bookingOf(p.bookId);
    if (!b) return {returnCode: '404'};
    b.request.destination = location(p);
    b.server.receipt = computeReceipt(b, f, tripMetres(b, p));
    b.status = 'droppedOff';
    return {returnCode: '200', response: b.server.receipt};
  },
  getFleetFareForHW(p, {f}) {
    const b = bookingOf(p.bookId);
    if (!b) return {code: '0'};
    b.server.receipt = computeReceipt(b, f, tripMetres(b, p), num(p.hwDFare));
    b.status = 'droppedOff';
    return {code: '1', data: b.server.receipt};
  },
  chat: (p, {sock}) => { const b = bookingOf(p.bookId); if (b) b.server.chat.push({from: 'driver', id: p.id, body: p.body, time: iso()}); sock.emit('ack', {id: p.id}); },
  ack: (p) => { S.acks.push(p); },
  complete: (p, {d, f, sock}) => { sock.emit('completeResult', pay(d, f, p)); },
  payForHardWare: (p, {d, f, sock}) => { sock.emit('completeResult', pay(d, f, p)); },
  isShowZipCode: (p, {f}) => !!f.askZipCode,
  ticketDetail(p, {d}) {
    const b = (p && p.bookId && bookingOf(p.bookId)) || current(d);
    return b && b.server.receipt ? {returnCode: '200', response: b.server.receipt} : {returnCode: '404'};
  },
  addSignature: (p) => { const b = bookingOf(p.bookId); if (!b) return {returnCode: 404}; b.server.signature = {type: p.type, size: String(p.data || '').length}; return {returnCode: 200}; },
  bookIn(p, {d}) {
    if (!d.vehicleId) return 0;
    if (!inShift(d)) return 2;
    d.status = 'bookIn';
    return 1;
  },
  bookOff: (p, {d}) => { d.status = 'bookOff'; leaveQueue(d); return 1; },
  cabHailing(p, {d, f}) {
    if (!f.info.carHailing) return {code: -1};
    if (d.status === 'bookOff' || !d.vehicleId) return {code: 2};
    const v = vehicleJson(d), bookId = String(Date.now()).slice(-6) + (++seq);
    S.bookings.push({bookId, fleetId: f.fleetId, status: 'engaged', bookFrom: 'Car-hailing', reservation: false, offerInterval: '0',
      request: {pickup: p.pickup, destination: p.destination, vehicleType: [v.type], tip: num(f.fare.tips)}, psgInfo: {},
      server: {driverId: d.userId, paymentType: 0, token: '', pickedUpAt: Date.now(), chat: []}});
    d.current = bookId; leaveQueue(d);
    return {code: 1, bookId, tip: num(f.fare.tips)};
  },
  getListQueue(p, {f}) {
    if (!f.info.standInQueue) return [];
    const at = [num(p.lon), num(p.lat)];
    return f.queues.slice().sort((a, b) => haversine(at, [a.lon, a.lat]) - haversine(at, [b.lon, b.lat])).map((q) => ({_id: q._id, name: q.name}));
  },
  joinQueue(p, {d, f}) {
    const q = f.queues.find((x) => x._id === p.queueId);
    if (!q || !f.info.standInQueue || d.status === 'bookOff') return {code: 0};
    leaveQueue(d); q.drivers.push(d.userId); d.queueId = q._id;
    return {code: 1, position: String(queuePos(d)), queueId: q._id};
  },
  leaveQueue: (p, {d}) => { leaveQueue(d); return {code: 1}; },
  getPosition: (p, {d}) => String(queuePos(d)),
  getBannerAds: (p, {f}) => ({banners: f.banners || []}),
  changePassword(p, {d}) {
    if (String(p.oldPw) !== d.password || !p.newPw) return {code: '0'};
    d.password = String(p.newPw); d.revUser++;
    return {code: '1'};
  },
  editProfile(p, {d}) {
    if (!p.dataObjEncode) return {returnCode: '400'};
    d.avatar = `avatars/${d.userId}.png`; d.avatarSize = String(p.dataObjEncode).length; d.revUser++;
    return {returnCode: '200', response: {avatar: d.avatar}};
  },
  getCars: (p, {d, f}) => d.vehicleIds.map((id) => vehicleOf(f, id)).filter(Boolean)
    .map((v) => ({_id: v.vehicleId, plateNumber: v.plateNumber, type: {name: v.type}, isDefault: v.vehicleId === d.vehicleId, vhcId: v.vhcId})),
  setVehicle(p, {d, f}) {
    const id = String(p);
    if (!d.vehicleIds.includes(id) || !vehicleOf(f, id) || S.drivers.some((o) => o !== d && o.vehicleId === id && sockets[o.userId])) return {code: 0};
    d.vehicleId = id; d.revOp++;
    return {code: 1, vehicle: vehicleJson(d)};
  },
  reportSettlement(p, {d}) {
    const t = tickets(d, p);
    const sum = (k, l = t) => round2(l.reduce((a, x) => a + num(x[k]), 0));
    return {returnCode: 200, response: {netEarning: sum('netEarning'), totalRides: t.length, ridePayments: sum('ridePayment'), tip: sum('tip'),
      grossEarning: sum('grossEarning'), totalCash: sum('total', t.filter((x) => x.paymentType === 0)), transactionFee: sum('transactionFee')}};
  },
  settlementHistory(p, {d}) {
    if (!d.settlements.length) return {returnCode: 405, response: {settlement: []}};
    const start = num(p.start), n = num(p.num) || 20;
    return {returnCode: 200, response: {settlement: d.settlements.slice().reverse().slice(start, start + n),
      total: {totalAmount: round2(d.settlements.reduce((a, x) => a + num(x.paidAmount), 0))}}};
  },
  reportReceiptPagination(p, {d, f}) {
    const t = tickets(d, p).filter((x) => !num(p.paymentType) || x.reportType === num(p.paymentType));
    if (!t.length) return {returnCode: 405, response: {ticket: []}};
    const start = num(p.start), n = num(p.num) || 20, fare = f.fare, total = {totalReceipts: t.length};
    // The sums over the whole range (ReportTotal), and which fee columns the fleet charges.
    for (const k of ['fare', 'partnerCommission', 'promoAmount', 'total', 'subTotal', 'netEarning', 'grossEarning', 'ridePayment', 'transactionFee',
      'techFee', 'rushHour', 'otherFees', 'heavyTraffic', 'tax', 'airportSurcharge', 'meetDriverFee', 'tip', 'tollFee']) total[k] = round2(t.reduce((a, x) => a + num(x[k]), 0));
    Object.assign(total, {techFeeActive: false, rushHourActive: num(fare.rushHour) > 0, otherFeeActive: true, heavyTrafficActive: num(fare.heavyTrafficSurcharge) > 0,
      taxActive: num(fare.tax) > 0, airportActive: num(fare.airportSurcharge) > 0, meetDriverActive: false, tipActive: true, tollFeeActive: true});
    return {returnCode: 200, response: {ticket: t.slice(start, start + n), total}};
  },
  sendMailApp(p, {d}) {
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(String(p && p.email))) return {returnCode: '400'};
    S.mails.push(Object.assign({userId: d && d.userId, at: iso()}, p));
    return {returnCode: '200'};
  },
  listTicketsByUserAndStatus(p, {d}) {
    const start = num(p.start), n = num(p.num) || 20;
    return {returnCode: '200', response: tickets(d, {}).slice(start, start + n)};
  },
  getListInbox(p, {d}) {
    const start = num(p.start), n = num(p.end) || 20;
    return {returnCode: 200, response: d.inbox.slice().sort((a, b) => (a.createdDate < b.createdDate ? 1 : -1)).slice(start, start + n)};
  },
  readInbox: (p, {d}) => { const i = d.inbox.find((x) => x._id === p.id); if (i) i.isRead = true; return {code: i ? 1 : 0}; },
  deleteListInbox: (p, {d}) => { const ids = p.listInbox || []; d.inbox = d.inbox.filter((x) => !ids.includes(x._id)); return {code: 1}; },
  getMyTrips: (p, {d}) => S.bookings.filter((b) => b.server.driverId === d.userId && ACTIVE.concat('confirmed').includes(b.status))
    .slice(num(p.skip), num(p.skip) + (num(p.limit) || 20)).map(bookJson),
};

// Tickets of the driver, newest first, within {startDate, endDate} (local times in p.timezone) when given.
function tickets(d, p) {
  let tz = d.timezone || 'UTC';
  try { if (p.timezone) tz = decodeURIComponent(decodeURIComponent(p.timezone)); new Intl.DateTimeFormat('en', {timeZone: tz}); } catch (e) { tz = d.timezone || 'UTC'; }
  return S.tickets.filter((t) => t.userId === d.userId).filter((t) => {
    const at = localTime(t.completedTime, tz);
    return (!p.startDate || at >= p.startDate) && (!p.endDate || at <= p.endDate);
  }).sort((a, b) => (a.completedTime < b.completedTime ? 1 : -1));
}

function onEvent(sock, packet) {
  const ack = typeof packet[packet.length - 1] === 'function' ? packet.pop() : null;
  const [event, payload] = packet;
  const d = sock.driver && driverOf(sock.driver);
  received[event] = payload;
  log.push({at: iso(), userId: d ? d.userId : null, event, payload});
  if (log.length > 1000) log.shift();
  if (VERBOSE) console.log('<-', event, JSON.stringify(payload));
  if (ack) ack({code: 1});
  if (!H[event] || (!d && !OPEN.includes(event))) return;
  let reply;
  try { reply = H[event](payload == null ? {} : payload, {sock, d, f: d && fleetOf(d.fleetId)}); } catch (e) { log.push({at: iso(), event, error: String(e.stack || e)}); return; }
  if (reply !== undefined && !NO_ECHO.includes(event)) { sock.emit(event, reply); if (VERBOSE) console.log('->', event, JSON.stringify(reply)); }
}

// ---- pushes for tests (/control/push, /control/offer) ----
function push(event, payload, userId) {
  const d = driverOf(userId) || driverOf(Object.keys(sockets)[0]);
  if (!d) return {status: 409, body: {error: 'no driver connected'}};
  const f = fleetOf(d.fleetId), b = current(d) || S.bookings.find((x) => x.server.driverId === d.userId && x.status === 'confirmed');
  const bookId = b && b.bookId;
  const defaults = {
    cancel: {info: {bookId, canceller: 'CC'}}, chat: {bookId, body: 'Hello from the passenger'},
    newInbox: {subject: 'Notice', content: '<p>A message from the fleet.</p>'}, completeResult: {returnCode: 200, response: {onShift: true}},
    editBooking: {info: {bookId, dt: {request: {note: 'Changed by the dispatcher'}}}}, forceUpdate: {minRevSupport: S.currentRev},
    doAnything: {action: 'kickOut'}, accepted: {bookId}, continue: {bookId, status: b && b.status}, wrongPax: {info: {bookId}},
    complete: {info: {ticket: {bookId}, onShift: true}}, incident: {info: {bookId}}, rating: {like: true},
    changeConfigDrv: ['carHailing', 'licensePlate', 'standInQueue', 'hardwareMeter', 'format24Hour', 'multipleOptions', 'googleAddress', 'arrive', 'showEnterCard']
      .reduce((o, k) => Object.assign(o, {[k]: f.info[k]}), {}),
    changeSettingVT: f.vehicleTypes, changeSettingPayment: {paymentClearanceHouses: f.info.paymentClearanceHouses},
  };
  const p = payload !== undefined ? payload : (defaults[event] || {});
  if (WITH_ID.includes(event) && p && typeof p === 'object' && !p.id) p.id = nextId(event);
  const info = (p && p.info) || p || {}, bk = bookingOf(info.bookId);
  if (event === 'cancel' && bk) { bk.status = 'canceled'; bk.server.canceller = info.canceller; }
  if (event === 'editBooking' && bk && info.dt && info.dt.request) { Object.assign(bk.request, info.dt.request); bk.server.changed = true; }
  if (event === 'accepted' && bk) { bk.status = 'booked'; bk.server.driverId = 'other'; }
  if (event === 'chat' && bk) bk.server.chat.push({from: 'passenger', id: p.id, body: p.body, time: iso()});
  if (event === 'newInbox') { Object.assign(p, {_id: p._id || p.id, createdDate: p.createdDate || iso(), isRead: false}); d.inbox.push(Object.assign({}, p)); }
  if (event === 'endShift') { d.shiftEnded = true; d.status = 'bookOff'; leaveQueue(d); }
  if (event === 'kickOutQueue') leaveQueue(d);
  const sock = sockets[d.userId];
  if (sock) sock.emit(event, p);
  return {status: 200, body: {sent: sock ? 1 : 0, userId: d.userId, event, payload: p}};
}
function offer(q) {
  const d = driverOf(q.userId) || driverOf(Object.keys(sockets)[0]);
  if (!d) return {status: 409, body: {error: 'no driver connected'}};
  const b = q.bookId ? bookingOf(q.bookId) : S.bookings.find((x) => x.fleetId === d.fleetId && x.status === 'pending');
  if (!b) return {status: 404, body: {error: 'no such booking'}};
  const event = q.event || (b.reservation ? 'rqJobPre' : 'rqJob');
  if (q.offerInterval) b.offerInterval = String(q.offerInterval);
  if ((b.reservation || event === 'assignedJob') && !b.request.pickUpTime) b.request.pickUpTime = iso(Date.now() + num(b.server.pickUpInMinutes || 60) * 60000);
  if (d.position) {
    const m = haversine([d.position.lng, d.position.lat], b.request.pickup.geo);
    b.offeredInfo = {distanceValue: Math.round(m), estimateValue: Math.round(m / (num(S.speedKmh || 30) / 3.6))};
  }
  Object.assign(b.server, {driverId: d.userId, offeredAt: Date.now(), changed: false, received: false});
  b.status = 'offered';
  return push(event, event === 'assignedJob' ? {info: bookJson(b)} : bookJson(b), d.userId);
}

// ---- HTTP: the app's REST calls, map provider, control ----
function route(req, u, body) {
  const q = Object.fromEntries(u.searchParams), p = u.pathname, post = req.method === 'POST';
  if (post && p === '/api/driver/verifyFleetCode') {
    const f = fleetOf(body.fleetId);
    return f ? {returnCode: 200, password: !!f.passwordRequired, response: {password: {driver: !!f.passwordRequired}}} : {returnCode: 404, response: {}};
  }
  if (post && p === '/api/driver/resetPassword') {
    if (!fleetOf(body.fleetId)) return {code: 0};
    const n = digits(body.phone);
    const d = S.drivers.find((x) => x.fleetId === body.fleetId && (n === digits(x.phone.code + x.phone.number) || n === digits(x.phone.number)));
    if (!d) return {code: -1};
    d.password = String(100000 + Math.floor(Math.random() * 900000)); d.revUser++;
    S.resets.push({userId: d.userId, phone: body.phone, password: d.password, at: iso()});
    return {code: 1};
  }
  if (p === '/api/report/add') {
    if (post) for (const r of [].concat(body)) S.reports.push(r);
    return post ? {returnCode: 200, count: S.reports.length} : S.reports;
  }
  if (p.startsWith('/api/mapProvider/')) {
    received[p] = q; // the app's map look-ups, under their path, beside its socket events
    if (!S.fleets.some((f) => f.mapToken && f.mapToken === q.token)) return {status: 401, body: {status: 'REQUEST_DENIED'}};
    if (p === '/api/mapProvider/place/autocomplete') {
      const s = String(q.input || '').toLowerCase();
      const l = s ? S.places.filter((x) => `${x.name} ${x.address} ${x.city}`.toLowerCase().includes(s)) : [];
      return {status: l.length ? 'OK' : 'ZERO_RESULTS', predictions: l.map((x) => ({description: `${x.name}, ${x.address}, ${x.city}`, result: place(x)}))};
    }
    const geo = (s) => { const m = String(s || '').split(','); return m.length === 2 && !isNaN(m[0]) && !isNaN(m[1]) ? [Number(m[1]), Number(m[0])] : null; };
    const find = (s) => { const x = s && S.places.find((pl) => pl.name.toLowerCase().includes(String(s).toLowerCase())); return geo(s) || (x && [x.lng, x.lat]); };
    if (p === '/api/mapProvider/geoCoding') {
      const g = geo(q.latlng);
      return g ? {status: 'OK', result: place(nearest(g))} : {status: 'INVALID_REQUEST', results: []};
    }
    if (p === '/api/mapProvider/directions') {
      const a = find(q.origin), z = find(q.destination);
      if (!a || !z) return {status: 'NOT_FOUND', routes: []};
      const m = Math.round(haversine(a, z)), sec = Math.round(m / (num(S.speedKmh || 30) / 3.6)), mi = q.units === 'imperial';
      return {status: 'OK', routes: [{summary: 'straight line', overview_polyline: {points: polyline([[a[1], a[0]], [z[1], z[0]]])},
        bounds: {northeast: {lat: Math.max(a[1], z[1]), lng: Math.max(a[0], z[0])}, southwest: {lat: Math.min(a[1], z[1]), lng: Math.min(a[0], z[0])}},
        legs: [{distance: {value: m, text: mi ? `${round2(m / 1609.344)} mi` : `${round2(m / 1000)} km`}, duration: {value: sec, text: `${Math.max(1, Math.round(sec / 60))} mins`},
          start_location: {lat: a[1], lng: a[0]}, end_location: {lat: z[1], lng: z[0]}}]}]};
    }
  }
  if (p === '/control/state') return {received, log, connected: Object.keys(sockets), state: S};
  if (post && p === '/control/reset') { reset(typeof body.seed === 'string' ? JSON.parse(fs.readFileSync(body.seed, 'utf8')) : body.seed); return {ok: true}; }
  if (post && p === '/control/push') return body.event ? push(body.event, body.payload, body.userId) : {status: 400, body: {error: 'event required'}};
  if (post && p === '/control/offer') return offer(body);
  // Cuts the drivers' connections without a goodbye, as a lost network does; the app reconnects.
  if (post && p === '/control/drop') {
    const l = Object.values(sockets);
    for (const s of l) { const t = s.conn.transport; if (t.socket) t.socket.terminate(); else s.conn.close(); }
    return {dropped: l.length};
  }
  return {status: 404, body: {error: 'not found'}};
}
function polyline(points) { // Google's encoded polyline of [lat, lng] points
  const enc = (v) => { v = v < 0 ? ~(v << 1) : v << 1; let s = ''; while (v >= 0x20) { s += String.fromCharCode((0x20 | (v & 0x1f)) + 63); v >>= 5; } return s + String.fromCharCode(v + 63); };
  let out = '', pl = 0, pg = 0;
  for (const [lat, lng] of points) { const a = Math.round(lat * 1e5), b = Math.round(lng * 1e5); out += enc(a - pl) + enc(b - pg); pl = a; pg = b; }
  return out;
}

// The banner images the app loads from imagesUrl + a banner's url: a 1x1 PNG for each banner the state holds.
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==', 'base64');
const server = http.createServer((req, res) => {
  if (S.fleets.some((f) => (f.banners || []).some((b) => '/' + b.url === req.url))) { res.writeHead(200, {'Content-Type': 'image/png'}); res.end(PNG); return; }
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let out;
    try {
      let body = {};
      try { body = raw ? JSON.parse(raw) : {}; } catch (e) { out = {status: 400, body: {error: 'bad JSON'}}; }
      out = out || route(req, new URL(req.url, 'http://localhost'), body || {});
    } catch (e) { out = {status: 500, body: {error: String(e)}}; }
    // {status, body} marks a reply with its own HTTP status; anything else is a 200 body.
    const wrapped = out && out.status && out.body !== undefined;
    res.writeHead(wrapped ? out.status : 200, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(wrapped ? out.body : out));
  });
});
const io = require('socket.io')(server, {serveClient: false});
io.on('connection', (sock) => {
  sock.use((packet) => onEvent(sock, packet));
  sock.on('disconnect', () => { if (sock.driver && sockets[sock.driver] === sock) delete sockets[sock.driver]; });
});

reset();
server.listen(PORT, HOST, () => console.log(`dispatch stand-in listening on http://${HOST}:${server.address().port} (seed ${SEED})`));
