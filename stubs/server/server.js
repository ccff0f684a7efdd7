/*
 * A small working replacement for the app's API server, for this machine only.
 *
 * It listens on 127.0.0.1 only: HTTPS on 443 and HTTP on 80 for every path the app calls, whatever
 * the Host header (the app keeps its URLs; stubs/server/hosts maps their hosts to 127.0.0.1), and
 * Socket.IO (2.x protocol) on 31179 for the lab chat. Answers use the envelope the app parses:
 * {"err_no":0,"err_msg":"success","result":...}; an account error is {"err_code","err_msg","err_des"}
 * inside result, a token the server never issued answers err_code 303301. State lives in memory and
 * is saved to data/state.json. The certificate is self-signed, made with openssl at first start.
 * Uploads: /token/get hands out a token of this server; the Qiniu SDK's uploads (form and resumable)
 * are taken at api.uploads.example and served back at https://image.cdn.example/<key>.
 * Start: node stubs/server/server.js   (after: npm ci --prefix stubs/server)
 */
'use strict';
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const { execFileSync } = require('child_process');

const DIR = __dirname;
const DATA = path.join(DIR, 'data');
const BIND = '127.0.0.1';
const HTTPS_PORT = +(process.env.HTTPS_PORT || 443);
const HTTP_PORT = +(process.env.HTTP_PORT || 80);
const SOCKET_PORT = +(process.env.SOCKET_PORT || 31179);
const SOCKET_HOST = 'ws.api.service.example';   // in stubs/server/hosts, so no address is fixed in the app
const UPLOAD_DOMAIN = 'image.cdn.example';       // files come back at https://<domain>/<key>
const UPLOAD_HOST = 'api.uploads.example';       // where the Qiniu SDK posts the files
fs.mkdirSync(path.join(DATA, 'files'), { recursive: true });

// ---- settings shared with the app (WaCrypto) ----
function readProps(file) {
  const out = {};
  for (const line of fs.readFileSync(file, 'utf8').split(/\r?\n/)) {
    const m = /^\s*([^#!=\s][^=]*?)\s*=\s*(.*)$/.exec(line);
    if (m) out[m[1]] = m[2].trim();
  }
  return out;
}
const shared = readProps(path.join(DIR, '../../src/main/resources/wa_crypto.properties'));
const secret = readProps(path.join(DIR, 'wa_crypto_server.properties'));
const privateKey = crypto.createPrivateKey({ key: Buffer.from(secret.rsa_private_key, 'base64'), format: 'der', type: 'pkcs8' });

function aesDecode(text) {
  const d = crypto.createDecipheriv('aes-128-cbc', Buffer.from(shared.aes_key, 'utf8'), Buffer.from(shared.aes_iv, 'utf8'));
  return Buffer.concat([d.update(Buffer.from(text, 'base64')), d.final()]).toString('utf8');
}
// RSA/ECB/PKCS1Padding decryption done by hand (Node 20 refuses PKCS#1 v1.5 in privateDecrypt).
function rsaDecrypt(text) {
  const jwk = privateKey.export({ format: 'jwk' });
  const big = (b64) => BigInt('0x' + Buffer.from(b64, 'base64url').toString('hex'));
  const n = big(jwk.n), d = big(jwk.d);
  let c = BigInt('0x' + Buffer.from(text, 'base64').toString('hex')), m = 1n;
  for (let e = d, b = c % n; e > 0n; e >>= 1n, b = b * b % n) if (e & 1n) m = m * b % n;
  let hex = m.toString(16);
  const len = Buffer.from(jwk.n, 'base64url').length;
  const em = Buffer.from(hex.padStart(len * 2, '0'), 'hex');
  if (em[0] !== 0 || em[1] !== 2) throw new Error('bad padding');
  const sep = em.indexOf(0, 2);
  if (sep < 10) throw new Error('bad padding');
  return em.subarray(sep + 1).toString('utf8');
}
// {data, sign} -> the JSON the app encrypted; throws when sign does not carry the shared payload
function openSealed(body) {
  if (!body.data || !body.sign) throw new ApiError(1, 'data and sign required');
  let sign;
  try { sign = rsaDecrypt(body.sign); } catch (e) { throw new ApiError(1, 'bad sign'); }
  if (sign !== secret.sign_payload) throw new ApiError(1, 'bad sign');
  try { return JSON.parse(aesDecode(body.data)); } catch (e) { throw new ApiError(1, 'bad data'); }
}

// ---- state ----
const STATE_FILE = path.join(DATA, 'state.json');
const empty = () => ({
  seq: 100000, users: {}, phones: {}, tokens: {}, vcodes: {}, groups: {}, legos: {}, comments: {},
  likes: {}, favorites: {}, commentLikes: {}, danmu: {}, votes: {}, activities: {}, notifications: [],
  friends: {}, applications: [], blocked: {}, rooms: {}, messages: [], tasks: {}, beans: {}, prizes: {},
  signins: {}, topics: {}, files: {}, records: {}, abconfig: {}
});
let S = empty();
try { S = Object.assign(empty(), JSON.parse(fs.readFileSync(STATE_FILE, 'utf8'))); } catch (e) { /* fresh start */ }
let saveTimer = null;
function save() {
  if (saveTimer) return;
  saveTimer = setTimeout(() => { saveTimer = null; fs.writeFileSync(STATE_FILE, JSON.stringify(S)); }, 200);
}
const nextId = () => ++S.seq;
const now = () => Date.now();
// the featured groups that the app's banner (AutoScrollBanner) names by id
['4604009a765f7b9947d74d662e250e87', '74847a86b77b1e59b0f26f2350244ecb', 'ba90175b7806c9cd27143ce19f579484', 'cebbcbe81b22018b25b049ea7852e7fe'].forEach((id, i) => {
  S.groups[id] = S.groups[id] || { group: id, name: '推荐圈子' + (i + 1), desc: '', avatar: '', background: '', style: '', visibility: 'PUBLIC',
    host_uid: 0, members: [], auditors: [], blocked: [], topics: [], created_at: now() };
});
// the group whose titled members the app's 妆娘区 tab and hot lists show (CertifiedUserView, HotListPage name it by id)
const CERTIFIED_GROUP = 'd706832d1e2a47fd25df58cb1b7d3b26';
S.groups[CERTIFIED_GROUP] = S.groups[CERTIFIED_GROUP] || { group: CERTIFIED_GROUP, name: '妆娘区', desc: '', avatar: '', background: '', style: '', visibility: 'PUBLIC',
  host_uid: 0, members: [], auditors: [], blocked: [], topics: [], created_at: now() };

class ApiError extends Error { constructor(no, msg) { super(msg); this.no = no; } }
const accountError = (code, msg) => ({ err_code: code, err_msg: msg, err_des: msg, error: { err_code: code, err_msg: msg } });
const ok = (extra) => Object.assign({ err_code: 0, error: { err_code: 0, err_msg: '' } }, extra || {});

// ---- generic helpers: list paging by cursor (or by page number: page=0, 1, ...), records ----
const defaultKey = (q) => (q.start_created_at !== undefined ? (x) => x.created_at : (x) => x.id);
function page(list, q, keyOf) {
  keyOf = keyOf || defaultKey(q);
  let items = list.slice().sort((a, b) => keyOf(b) - keyOf(a));
  const limit = Math.max(1, Math.min(100, +q.limit || +q.count || 20));
  const start = q.start_id || q.start_key || q.start_lego_id || q.start_created_at || q.start_msg_id || q.start || q.end_time;
  if (q.orient === 'up' && start && +start > 0) {
    items = items.filter((x) => keyOf(x) > +start).reverse().slice(0, limit).reverse();
    return items;
  }
  if (start && +start > 0) items = items.filter((x) => keyOf(x) < +start);
  const offset = (+q.offset || 0) + (+q.page || 0) * limit;
  return items.slice(offset, offset + limit);
}
function listResult(items, q, keyOf) {
  keyOf = keyOf || defaultKey(q);
  const got = page(items, q, keyOf);
  const last = got.length ? keyOf(got[got.length - 1]) : 0;
  return { list: got, total: items.length, has_more: got.length > 0 && items.some((x) => keyOf(x) < last),
    next_key: last, next_start_id: last, offset: (+q.offset || 0) + got.length };
}
// records: plain rows kept under a name, for what the app sends and only lists back (reports, stats, todos, shares)
function records(fam) { return (S.records[fam] = S.records[fam] || []); }

// ---- users ----
function userView(u, full) {
  if (!u) return null;
  const v = { uid: u.uid, name: u.name || '', avatar: u.avatar || '', background: u.background || '', descr: u.descr || '', desc: u.descr || '', title: { name: '', type: 'calc', level: levelOf(u.uid) }, active_score: (S.beans[u.uid] || {}).total_score || 0,
    gender: u.gender || '', birthday: u.birthday || 0, school: u.school || '', career: u.career || null,
    level: levelOf(u.uid), avatar_widget: u.avatar_widget || '', taste: (u.taste || []).map((t) => S.topics[t]).filter(Boolean).map(topicBrief), source: u.source || '',
    is_login: !!u.phone, created_at: u.created_at };
  if (full) { v.phone = u.phone || ''; v.has_password = !!u.password; }
  return v;
}
function newUser(fields) {
  const uid = nextId();
  const u = Object.assign({ uid, name: '', created_at: now() }, fields);
  S.users[uid] = u;
  S.beans[uid] = S.beans[uid] || { total_bean: 0, total_score: 0 };
  return u;
}
function issueToken(uid) {
  const token = crypto.randomBytes(24).toString('hex');
  S.tokens[token] = uid;
  return token;
}
function loginResult(u, welcome) {
  const token = issueToken(u.uid);
  const user = userView(u, true);
  return Object.assign({ err_code: 0 }, user, { token, user, welcome_msg: welcome || '' });
}
function levelOf(uid) { const b = S.beans[uid] || {}; return 1 + Math.floor((b.total_score || 0) / 100); }
function addBeans(uid, beans, score, reason) {
  const b = (S.beans[uid] = S.beans[uid] || { total_bean: 0, total_score: 0 });
  b.total_bean += beans; b.total_score += score || 0;
  (b.history = b.history || []).push({ id: nextId(), delta: beans, reason, created_at: now() });
  return b;
}
function checkVcode(phone, code) {
  const v = S.vcodes[phone];
  return v && v.code === String(code) && now() - v.at < 30 * 60 * 1000;
}
function notify(uid, type, data) {
  if (!uid) return;
  const key = nextId();
  S.notifications.push({ key, id: key, uid: +uid, type: String(type), created_at: now(), data, read: false });
}

// ---- groups, posts ----
function groupView(g, uid) {
  if (!g) return null;
  const members = g.members || [];
  const host = S.users[g.host_uid];
  return Object.assign({}, g, {
    group: g.group, id: g.group, visibility_code: undefined, scores: undefined, titles: undefined,
    members: members.slice(0, 10).map((m) => userView(S.users[m])).filter(Boolean),
    total: members.length, member_total: members.length, size: members.length, count: members.length, audited: +uid === g.host_uid || (g.auditors || []).includes(+uid),
    topped_at: ((S.users[uid] || {}).topped_groups || []).includes(g.group) ? 1 : 0, subscribe: (g.subscribers || {})[uid] === 0 ? 0 : 1, room_expert_count: Object.values(S.rooms).filter((r) => r.group === g.group).length,
    joined: members.includes(+uid), is_holder: +uid === holderOf(g), location: g.location || { address: '' },
    host: userView(host), holder: userView(S.users[holderOf(g)]), founder: userView(host), auditors: (g.auditors || []).map((m) => userView(S.users[m])).filter(Boolean),
    active_members: members.slice(0, 10).map((m) => userView(S.users[m])).filter(Boolean),
    topics: (g.topics || []).filter((t) => S.topics[t]).map((t) => Object.assign(topicBrief(S.topics[t]), { score: (g.topic_scores || {})[t] || 0 })), lego_total: Object.values(S.legos).filter((l) => l.groups.includes(g.group) && !l.deleted).length
  });
}
// the group's owner (圈主): whoever took it (holder_uid, 0 once given up), else its host
const holderOf = (g) => (g.holder_uid !== undefined ? g.holder_uid : g.host_uid);
const groupBrief = (g) => g && { group: g.group, name: g.name, avatar: g.avatar };
function getGroup(id) {
  const g = S.groups[id];
  if (!g) throw new ApiError(404, 'group not found: ' + id);
  return g;
}
function createGroup(uid, fields) {
  const group = crypto.createHash('md5').update('group_' + nextId() + '_' + uid).digest('hex');
  const g = Object.assign({ group, name: '', desc: '', avatar: '', background: '', style: '', visibility: 'PUBLIC',
    host_uid: +uid, members: [+uid], auditors: [+uid], blocked: [], topics: [], created_at: now() }, fields);
  S.groups[group] = g;
  return g;
}
function legoView(l, uid) {
  return Object.assign({}, l, { R: withActivityStatus(l.R), answer: withActivityStatus(l.answer), liked: !!(S.likes[l.lego_id] || {})[uid], favorited: !!(S.favorites[l.lego_id] || {})[uid],
    likes: Object.keys(S.likes[l.lego_id] || {}).length, comments_total: (S.comments[l.lego_id] || []).filter((c) => !c.deleted).length });
}
// the app sends a comment's content as {"data": <message>}; its answer is that message, as the cards' comment parser reads it
function commentAnswer(content) {
  let data = content;
  try { data = (typeof content === 'string' ? JSON.parse(content) : content).data; } catch (e) { /* plain text */ }
  data = data === undefined ? content : data;
  return typeof data === 'string' ? data : JSON.stringify(data);
}
function commentView(c, uid) {
  const parent = c.reply_to && (S.comments[c.lego_id] || []).find((p) => p.msg_id === c.reply_to);
  return Object.assign({}, c, { answer: commentAnswer(c.content), author: userView(S.users[c.uid]),
    refer_author: parent ? userView(S.users[parent.uid]) : null, likes: Object.keys(S.commentLikes[c.msg_id] || {}).length, liked: !!(S.commentLikes[c.msg_id] || {})[uid] });
}
function findComment(msgId) { for (const list of Object.values(S.comments)) for (const x of list) if (x.msg_id === +msgId && !x.deleted) return x; return null; }
function sessionView(l, uid) {
  const comments = (S.comments[l.lego_id] || []).filter((c) => !c.deleted);
  const theme = legoView(l, uid);
  return {
    id: l.lego_id, lego_id: l.lego_id, theme, lego: theme, like: theme.liked, timestamp: l.created_at, created_at: l.created_at,
    author: userView(S.users[l.uid]), comments: comments.slice(-3).map((c) => commentView(c, uid)),
    theme_status: { liked: theme.liked, likes: theme.likes, danmus: (S.danmu[l.lego_id] || []).length, forwards: l.forwards || 0,
      favorites: Object.keys(S.favorites[l.lego_id] || {}).length, favorited: theme.favorited, comments: comments.length,
      pop_score: theme.likes + comments.length },
    group: l.groups[0] ? groupView(S.groups[l.groups[0]], uid) : null,
    from_group: l.groups[0] ? groupView(S.groups[l.groups[0]], uid) : null,
    group_status: { topped_at: l.topped ? l.topped_at : 0, selected_at: l.selected ? l.selected_at : 0, publish: 1, unaudit: !l.audited, published_at: l.created_at },
    jump_groups: l.groups.map((g) => S.groups[g]).filter(Boolean).map((g) => ({ group: g.group, name: g.name, avatar: g.avatar })),
    sources: l.groups.map((g) => S.groups[g]).filter(Boolean).map((g) => ({ group: groupBrief(g) })),   // the app's parser needs both arrays
    danmus: (S.danmu[l.lego_id] || []).map((d) => Object.assign({}, d, { did: d.id, positions: d.positions || [] }))
  };
}
// the app pages each list by end_time: the last card's lego id, or its time where the list orders by time (byTime)
const byTime = (l) => l.created_at;
function sessions(filter, q, uid, keyOf) {
  const items = Object.values(S.legos).filter((l) => !l.deleted && filter(l));
  const got = page(items, q, keyOf || ((l) => l.lego_id));
  return { sessions: got.map((l) => sessionView(l, uid)), list: got.map((l) => sessionView(l, uid)), total: items.length };
}
function newLego(uid, q, groups) {
  const id = nextId();
  const l = { lego_id: id, id, uid: +uid, from: 'userbot_' + uid, R: q.R || q.content || '', answer: q.R || q.content || '',
    T: q.T || '', groups: groups || [], created_at: now(), topped: false, selected: false, msg_total: 0, brick_id: id,
    audited: (groups || []).every((g) => S.groups[g].host_uid === +uid || S.groups[g].auditors.includes(+uid)) };   // others' posts wait for review
  let flags = {}; try { flags = typeof l.T === 'string' ? JSON.parse(l.T || '{}') : l.T || {}; } catch (e) { /* T as text */ }
  l.other = JSON.stringify(Object.assign({}, flags, { group: l.groups[0] || '', publish: 1 }));
  S.legos[id] = l;
  return l;
}
function getLego(id) { const l = S.legos[id]; if (!l || l.deleted) throw new ApiError(404, 'post not found: ' + id); return l; }
function toggle(map, key, uid, on) { const m = (map[key] = map[key] || {}); if (on) m[uid] = now(); else delete m[uid]; return Object.keys(m).length; }

// ---- chat rooms ----
function privateRoomId(a, b) { const [x, y] = [+a, +b].sort((m, n) => m - n); return 'private_' + x + '_' + y; }
function roomOf(id, uid) {
  let r = S.rooms[id];
  if (!r && /^private_\d+_\d+$/.test(id)) {
    const [, a, b] = id.split('_');
    r = S.rooms[id] = { room: id, id, type: 'private', members: [+a, +b], created_at: now() };
  }
  if (!r) throw new ApiError(404, 'room not found: ' + id);
  return r;
}
function roomView(r, uid) {
  const other = r.members.find((m) => m !== +uid);
  const u = S.users[r.type === 'private' ? other : r.host_uid] || {};
  return Object.assign({}, r, { name: r.name || u.name || '', avatar: r.avatar || u.avatar || '', uid: other || r.host_uid,
    host: userView(S.users[r.host_uid || other]), members: r.members.map((m) => userView(S.users[m])).filter(Boolean),
    member_uids: r.members });
}
function addMessage(room, from, data, type, createdAt) {
  const msg_id = nextId();
  const m = { msg_id, id: msg_id, room, type: type || '', content: { from, data: typeof data === 'string' ? data : JSON.stringify(data) },
    created_at: createdAt || now() };
  S.messages.push(m);
  return m;
}
// a system message (WaSystemCard reads content_type and R in its content), stored and sent to the room's members
function systemMessage(room, content, from) {
  const m = addMessage(room, from || 'system', '', 'system');
  Object.assign(m.content, content);
  relay(room, m, 'message');
  return m;
}
// the privity (默契) card of two new friends: their likes and comments on each other's posts, and who has greeted (claps)
function privityMessage(a, b) {
  const other = (l) => (l.uid === a ? b : l.uid === b ? a : 0), posts = Object.values(S.legos).filter((l) => !l.deleted && other(l));
  const likes = posts.filter((l) => (S.likes[l.lego_id] || {})[other(l)]).length;
  const comments = posts.reduce((n, l) => n + (S.comments[l.lego_id] || []).filter((x) => !x.deleted && x.uid === other(l)).length, 0);
  const card = { privity_score: likes + comments, user_session_like: likes, user_session_comment: comments,
    first_user: userView(S.users[a]), second_user: userView(S.users[b]), flower: '小红花', claps: [] };
  return systemMessage(privateRoomId(a, b), { content_type: 'privity_score_upgrade', R: JSON.stringify(card) });
}

// The group that the app's main page shows (FansGroupView's default id, unless the manifest's
// meta-data "groupId" names another): the app's own group, there before any user.
const APP_GROUP = '497189206bbead2ef2c057f2f8faf4aa';
if (!S.groups[APP_GROUP]) {
  const g = createGroup(newUser({ name: '圈主' }).uid, { name: '圈子' });
  delete S.groups[g.group];
  S.groups[g.group = APP_GROUP] = g;
  save();
}

// ---- routes: path -> (q, ctx) => result ----
const R = {};
const route = (paths, fn) => paths.split(/\s+/).filter(Boolean).forEach((p) => (R[p] = fn));
const need = (q, ...names) => { for (const n of names) if (q[n] === undefined || q[n] === '') throw new ApiError(2, 'missing ' + n); };

// account
route('/user/init', (q) => {
  const device = q.imei || q.mac || q.device_id || '';
  let u = device && Object.values(S.users).find((x) => x.device === device && !x.phone);
  if (!u) u = newUser({ device, channel: q.channel, version: q.version, version_code: q.version_code });
  return { user: userView(u), token: issueToken(u.uid), uid: u.uid };
});
route('/user/sync', (q, c) => {
  const u = c.me;
  Object.assign(u, { channel: q.channel || u.channel, version: q.version || u.version, version_code: q.version_code || u.version_code, synced_at: now() });
  return Object.assign(userView(u, true), { token: c.token || issueToken(u.uid) });
});
route('/profile/user/device_info/post', (q, c) => {
  const d = openSealed(q);
  const u = S.users[d.uid] || c.me;
  u.device_info = typeof d.device_info === 'string' ? JSON.parse(d.device_info) : d.device_info;
  return ok();
});
route('/user/vcode/get', (q) => {
  need(q, 'phone');
  const code = String(crypto.randomInt(100000, 1000000));
  S.vcodes[q.phone] = { code, action: q.action || '', at: now() };
  console.log('vcode for ' + q.phone + ' (' + (q.action || 'login') + '): ' + code);
  return ok({ sent: true });
});
route('/user/phone/available/check', (q) => (S.phones[q.phone] ? accountError(1006, '该手机号已注册') : ok()));
route('/user/app/register', (q, c) => {
  const d = openSealed(q);
  if (!d.phone || !d.password) return accountError(1001, '手机号或密码不能为空');
  if (!checkVcode(d.phone, d.captcha)) return accountError(1002, '验证码错误');
  let u = S.users[S.phones[d.phone]];
  if (!u) {
    u = S.users[d.uid] && !S.users[d.uid].phone ? S.users[d.uid] : newUser({});
    u.phone = d.phone; S.phones[d.phone] = u.uid;
  }
  u.password = d.password;
  delete S.vcodes[d.phone];
  return loginResult(u, '欢迎');
});
route('/user/app/login/with/password', (q) => {
  const d = openSealed(q);
  const u = S.users[S.phones[d.phone]];
  if (!u) return accountError(1005, '该手机号尚未注册');
  if (!u.password) return accountError(1009, '该账号尚未设置密码');
  if (u.password !== d.password) return accountError(1004, '手机号或密码错误');
  return loginResult(u);
});
route('/user/login/with/captcha', (q) => {
  need(q, 'phone');
  if (!checkVcode(q.phone, q.vcode)) return accountError(1002, '验证码错误');
  delete S.vcodes[q.phone];
  let u = S.users[S.phones[q.phone]];
  if (!u) {
    u = S.users[q.uid] && !S.users[q.uid].phone ? S.users[q.uid] : newUser({});
    u.phone = q.phone; S.phones[q.phone] = u.uid;
  }
  return loginResult(u);
});
route('/user/app/reset/password /user/app/modify/password', (q) => {
  const d = openSealed(q);
  const u = S.users[S.phones[d.phone]];
  if (!u) return accountError(1005, '该手机号尚未注册');
  if (!checkVcode(d.phone, d.captcha)) return accountError(1002, '验证码错误');
  u.password = d.password;
  delete S.vcodes[d.phone];
  return loginResult(u);
});
route('/user/third/party/login', () => accountError(1010, '第三方登录在本机不可用'));
route('/user/app/third/party/bind/with/phone', (q, c) => {
  need(q, 'phone');
  if (!checkVcode(q.phone, q.vcode || q.captcha)) return accountError(1002, '验证码错误');
  if (S.phones[q.phone] && S.phones[q.phone] !== c.me.uid) return accountError(1006, '该手机号已绑定其他账号');
  c.me.phone = q.phone; S.phones[q.phone] = c.me.uid;
  return Object.assign(ok(), userView(c.me, true), { user: userView(c.me, true) });
});
route('/authorizer/check/token', (q) => (S.tokens[q.token] ? q.echostr : ''));   // result: the echostr, only for a token it issued

// profile
const CAREERS = ['学生', '互联网', '金融', '教育', '医疗', '设计', '媒体', '其他'].map((name, i) => ({ id: String(i + 1), name, career_text: name, color: ['#4FC3F7', '#81C784', '#FFB74D', '#BA68C8', '#E57373', '#F06292', '#7986CB', '#90A4AE'][i] }));
route('/profile/user/introduction/get', (q, c) => {
  const u = S.users[q.other_uid || q.uid];
  if (!u) return accountError(404, '用户不存在');
  const b = S.beans[u.uid] || { total_score: 0 }, lv = levelOf(u.uid);
  const applied = S.applications.some((a) => a.from_uid === c.uid && a.to_uid === u.uid && a.status === 'pending');
  const g = Object.values(S.groups).find((x) => x.host_uid === u.uid && x.personal);
  return { user: userView(u), friends_count: Object.keys(S.friends[u.uid] || {}).length,
    friend_status: (S.friends[c.uid] || {})[u.uid] ? 1 : applied ? 2 : 0,
    points_level: { level: lv, total_score: b.total_score, level_score: b.total_score - (lv - 1) * 100, level_delta: lv * 100 - b.total_score },
    flowers: [], group: g ? groupView(g, c.uid) : null };
});
route('/user/app/get/user/by/uid', (q, c) => {
  const u = S.users[q.other_uid || q.target_uid || q.uid];
  if (!u) throw new ApiError(404, 'user not found');
  const friends = S.friends[u.uid] || {};
  return Object.assign(userView(u, u.uid === c.uid), { friends_total: Object.keys(friends).length, is_friend: !!friends[c.uid],
    groups: Object.values(S.groups).filter((g) => g.members.includes(u.uid)).map((g) => groupView(g, c.uid)),
    beans: S.beans[u.uid] || { total_bean: 0, total_score: 0 } });
});
route('/user/app/get/user/by/name', (q, c) => Object.values(S.users).filter((u) => u.name === q.name).map((u) => userView(u)));
const setField = (field, from) => (q, c) => { c.me[field] = q[from || field]; return Object.assign(ok(), userView(c.me, true)); };
route('/profile/user/name/post', setField('name'));
route('/profile/user/desc/post', (q, c) => { c.me.descr = q.descr !== undefined ? q.descr : q.desc; return Object.assign(ok(), userView(c.me, true)); });
route('/profile/user/avatar/post', setField('avatar', 'avatar_url'));
route('/profile/user/background/post', setField('background', 'image'));
route('/profile/user/school/post', setField('school'));
route('/user/app/update/gender', setField('gender'));
route('/user/app/update/birthday', setField('birthday'));
route('/profile/user/career/post', (q, c) => { const k = CAREERS.find((x) => x.id === String(q.career_id)); if (!k) throw new ApiError(2, 'no such career'); c.me.career = k; return ok(userView(c.me)); });
route('/profile/user/taste/post', (q, c) => { c.me.taste = [].concat(q.taste || []).map(Number); return ok(userView(c.me)); });
route('/profile/user/location/post', (q, c) => { c.me.location = { lat: q.lat || q.latitude, lng: q.lng || q.longitude, city: q.city, at: now() }; return ok(); });
route('/profile/user/search', (q, c) => {
  const k = String(q.keywords || q.keyword || q.name || '');
  return listResult(Object.values(S.users).filter((u) => u.name && u.name.includes(k) || String(u.uid) === k).map((u) => userView(u)), q, (u) => u.uid);
});
route('/profile/user/recommend/chat/list', (q, c) => listResult(Object.values(S.users)
  .filter((u) => u.uid !== c.uid && u.name && !(S.friends[c.uid] || {})[u.uid]).map((u) => userView(u)), q, (u) => u.uid));
route('/profile/user/recommend/chat/intent/get', (q, c) => ({ intent: c.me.intent || '' }));
route('/profile/user/recommend/chat/intent/post', (q, c) => { c.me.intent = q.intent; return ok({ intent: q.intent }); });
route('/user/ab/config/get', (q, c) => S.abconfig[c.uid] || {});
route('/user/ab/config/put', (q, c) => { S.abconfig[c.uid] = Object.assign(S.abconfig[c.uid] || {}, q.config || q); return ok(); });

// friends
route('/arena/user/friend/application/send', (q, c) => {
  const to = +(q.target_uid || q.other_uid || q.friend_uid || q.to_uid);
  if (to === c.uid || (S.friends[c.uid] || {})[to]) return accountError(6001, '已经是好友了');
  if (!S.users[to]) throw new ApiError(404, 'user not found');
  const a = { id: nextId(), from_uid: c.uid, to_uid: to, msg: q.msg || '', status: 'pending', created_at: now() };
  S.applications.push(a);
  notify(to, 'user_friend_apply', { application_id: a.id, source_user: userView(c.me), state: 0, created_at: a.created_at, msg: a.msg });
  return ok({ id: a.id });
});
route('/arena/user/friend/application/list', (q, c) => listResult(S.applications.filter((a) => a.to_uid === c.uid)
  .map((a) => Object.assign({}, a, { source_user: userView(S.users[a.from_uid]), state: a.status === 'pending' ? 0 : 1 })), q));
route('/arena/user/friend/application/accept', (q, c) => {
  const from = +(q.source_uid || q.from_uid), me = +(q.target_uid || c.uid);
  if (c.token && me !== c.uid) throw new ApiError(403, 'not your application');
  c.uid = me; c.me = S.users[me];
  const a = S.applications.find((x) => (x.id === +q.application_id || x.from_uid === from) && x.to_uid === c.uid && x.status === 'pending');
  if (!a) throw new ApiError(404, 'no such application');
  a.status = 'accepted';
  (S.friends[c.uid] = S.friends[c.uid] || {})[a.from_uid] = now();
  (S.friends[a.from_uid] = S.friends[a.from_uid] || {})[c.uid] = now();
  roomOf(privateRoomId(c.uid, a.from_uid), c.uid);
  privityMessage(a.from_uid, c.uid);
  notify(a.from_uid, 'user_friend_accept', { target_user: userView(c.me) });
  for (const n of S.notifications) if (n.uid === c.uid && n.type === 'user_friend_apply' && n.data.application_id === a.id) n.data.state = 1;
  return ok({ room: privateRoomId(c.uid, a.from_uid) });
});
route('/arena/user/friend/list', (q, c) => {
  const who = +(q.other_uid || q.target_uid || c.uid);
  const owner = S.users[who] || {};
  if (who !== c.uid && String(owner.friends_visibility).toUpperCase() === 'PRIVATE') return Object.assign(listResult([], q), { visibility: 'PRIVATE' });
  return Object.assign(listResult(Object.entries(S.friends[who] || {}).filter(([f]) => S.users[f]).map(([f, t]) => Object.assign(userView(S.users[f]), { created_at: t })), q, (u) => u.created_at),
    { visibility: owner.friends_visibility || 'PUBLIC' });   // the app sends and reads PUBLIC / PRIVATE
});
route('/arena/user/friend/visibility/put', (q, c) => { c.me.friends_visibility = q.visibility; return ok(); });
route('/group/joined/visibility/put', (q, c) => { getGroup(q.group).joined_visibility = q.joined_visibility; return ok(); });
route('/arena/room/private/blocked/user/list', (q, c) => Object.keys(S.blocked[c.uid] || {}).map(Number));
route('/arena/room/private/user/block', (q, c) => { toggle(S.blocked, c.uid, +q.targetId, true); return ok(); });
route('/arena/room/private/user/unblock', (q, c) => { toggle(S.blocked, c.uid, +q.targetId, false); return ok(); });

// chat rooms
route('/arena/server/address/get', () => ({ address: SOCKET_HOST + ':' + SOCKET_PORT }));
route('/arena/room/private/get', (q, c) => {
  const id = q.room || privateRoomId(c.uid, q.other_uid || q.target_uid);
  return roomView(roomOf(id, c.uid), c.uid);
});
route('/arena/room/expert/get', (q, c) => roomView(roomOf(q.room, c.uid), c.uid));
const offline = (prefix) => (q, c) => {
  const rooms = Object.values(S.rooms).filter((r) => r.room.startsWith(prefix) && r.members.includes(c.uid));
  const ids = new Set(rooms.map((r) => r.room));
  const start = +q.start_msg_id || 0, limit = +q.limit || 50;
  const msgs = S.messages.filter((m) => ids.has(m.room) && m.msg_id > start).slice(0, limit);
  // the rooms of this page's messages: the app pages on until a page names no room
  return { room_list: rooms.filter((r) => msgs.some((m) => m.room === r.room)).map((r) => roomView(r, c.uid)), message_list: msgs };
};
route('/arena/room/private/message/offline/fetch', offline('private'));
route('/arena/room/expert/message/offline/fetch', offline('expert'));
route('/arena/room/private/message/get', (q, c) => q.msg_id ? S.messages.find((m) => m.msg_id === +q.msg_id) || null   // a system card reloads its message by id
  : listResult(S.messages.filter((m) => m.room === q.room), q, (m) => m.msg_id));
route('/arena/room/expert/post', (q, c) => {
  const g = S.groups[q.group];
  const id = 'expert_' + nextId();
  const r = S.rooms[id] = { room: id, id, type: 'expert', group: q.group || '', name: q.name || (g && g.name) || '', avatar: q.avatar || '',
    desc: q.desc || '', background: q.background || '', visibility: q.visibility || '', host_uid: c.uid, members: [c.uid].concat((q.members || []).map(Number)), created_at: now() };
  return ok(Object.assign(roomView(r, c.uid), { room_expert: roomView(r, c.uid) }));   // the create screen opens result.room_expert
});
route('/arena/room/expert/put', (q, c) => {
  const r = roomOf(q.room, c.uid);
  if (r.host_uid !== c.uid) throw new ApiError(403, 'not the host');
  ['name', 'avatar', 'desc', 'background', 'visibility'].forEach((k) => q[k] !== undefined && (r[k] = q[k]));
  if (Array.isArray(q.members)) r.members = [r.host_uid].concat(q.members.map(Number).filter((m) => m !== r.host_uid));
  return ok(roomView(r, c.uid));
});
route('/arena/room/expert/members/list', (q, c) => { const r = roomOf(q.room);   // the members page reads the host and the other members
  return Object.assign(listResult(r.members.map((m) => userView(S.users[m])).filter(Boolean), q, (u) => u.uid),
    { host: userView(S.users[r.host_uid]), members: r.members.filter((m) => m !== r.host_uid).map((m) => userView(S.users[m])).filter(Boolean) }); });
route('/arena/room/expert/members/add', (q, c) => { const r = roomOf(q.room); [].concat(q.members || q.uids || q.target_uid || []).map(Number).forEach((m) => r.members.includes(m) || r.members.push(m)); return ok(); });
route('/arena/room/expert/members/remove', (q, c) => { const r = roomOf(q.room); const out = [].concat(q.members || q.uids || q.target_uid || []).map(Number); r.members = r.members.filter((m) => !out.includes(m)); return ok(); });
route('/arena/room/expert/all', (q, c) => listResult(Object.values(S.rooms)
  .filter((r) => r.type === 'expert' && (!q.group || r.group === q.group)).map((r) => roomView(r, c.uid)), q, (r) => r.created_at));
route('/arena/room/expert/under/group/list', (q, c) => Object.values(S.rooms).filter((r) => r.type === 'expert' && r.group === q.group).map((r) => roomView(r, c.uid)));
route('/arena/room/expert/candidate/members/under/group/list /arena/room/expert/candidate/members/under/group/search', (q, c) => {
  const g = getGroup(q.group); const k = q.keywords || q.keyword || '';
  // the room's invite picker reads candidate_members, paged up from start_created_at
  const start = +q.start_created_at || 0, limit = +q.limit || 20;
  const candidates = g.members.filter((m) => m !== c.uid).map((m) => userView(S.users[m])).filter((u) => u && (!k || u.name.includes(k)) && u.created_at >= start)
    .sort((x, y) => x.created_at - y.created_at).slice(0, limit);
  return Object.assign(listResult(g.members.map((m) => userView(S.users[m])).filter((u) => u && (!k || u.name.includes(k))), q, (u) => u.uid), { candidate_members: candidates });
});
route('/message/publish', (q, c) => ok(addMessage(q.room || 'topic_' + (q.topic || ''), 'userbot_' + c.uid, q.data || q.content || q._raw || '', q.type)));
route('/message/detail', (q) => S.messages.filter((m) => m.msg_id === +(q.msg_id || q.id) || (q.room && m.room === q.room)));
// the debug panel's 清除该用户ID的所有记录: the user's chat history, the messages they sent in every room
route('/context/history/clear', (q, c) => { const from = 'userbot_' + (q.uid || c.uid), before = S.messages.length; S.messages = S.messages.filter((m) => m.content.from !== from); return ok({ cleared: before - S.messages.length }); });

// groups
route('/group/get', (q, c) => groupView(getGroup(q.group), c.uid));
route('/group/by/host_uid', (q, c) => {
  const host = +(q.host_uid || q.other_uid || q.uid);
  let g = Object.values(S.groups).find((x) => x.host_uid === host && x.personal);
  if (!g && q.auto_create === 'true' && S.users[host]) g = createGroup(host, { personal: true, name: (S.users[host].name || '用户' + host) + '的圈子' });
  return g ? groupView(g, c.uid) : null;
});
route('/group/post', (q, c) => {
  need(q, 'name');
  if (Object.values(S.groups).some((g) => g.name === q.name)) return accountError(2003, '圈子名称已被使用');
  const g = createGroup(c.uid, { name: q.name, desc: q.desc || '', avatar: q.avatar || '', background: q.background || '', category: q.category || '',
    visibility: q.visibility || 'PUBLIC', visibility_code: q.visibility_code || '' });
  const b = addBeans(c.uid, 0, 10, 'create group');
  return ok(Object.assign(groupView(g, c.uid), { group: groupView(g, c.uid), beans: { total_bean_delta: 0, total_bean: b.total_bean } }));
});
for (const f of ['name', 'desc', 'avatar', 'background', 'style', 'visibility', 'location', 'subscribe', 'can_observed', 'can_contribute', 'members_visibility']) {
  route('/group/' + f.replace('members_', 'members/') + '/put' + (f === 'can_contribute' ? ' /group/can_contribute/parent/put' : ''), (q, c) => {
    const g = getGroup(q.group);
    if (g.host_uid !== c.uid && !g.auditors.includes(c.uid) && f !== 'subscribe') throw new ApiError(403, 'not the holder');
    if (f === 'subscribe') { (g.subscribers = g.subscribers || {})[c.uid] = +q.subscribe; return ok({ subscribe: +q.subscribe }); }
    g[f] = q[f] !== undefined ? q[f] : q.value;
    if (f === 'visibility' && q.visibility_code !== undefined) g.visibility_code = q.visibility_code;
    if (f === 'location') g.location = { id: nextId(), address: q.address || '', location: q.location || '', lat: q.lat, lng: q.lng };
    if (f === 'style') Object.assign(g, { bg: q.bg, highlight: q.highlight });
    return ok(groupView(g, c.uid));
  });
}
route('/group/visibility/code/put', (q, c) => { const g = getGroup(q.group); g.visibility_code = q.visibility_code || q.code; return ok(); });
route('/group/put', (q, c) => { const g = getGroup(q.group); ['name', 'desc', 'avatar', 'background', 'style', 'category'].forEach((k) => q[k] !== undefined && (g[k] = q[k])); return ok(groupView(g, c.uid)); });
route('/group/join', (q, c) => {
  const g = getGroup(q.group);
  if (g.blocked.includes(c.uid)) return accountError(2001, '你已被禁止加入该圈子');
  if (['INVISIBLE', 'PRIVATE'].includes(g.visibility) && g.visibility_code && g.visibility_code !== q.visibility_code) return accountError(2002, '口令错误');
  if (!g.members.includes(c.uid)) { g.members.push(c.uid); notify(g.host_uid, 'group_member_add', { group: groupBrief(g), source_user: userView(c.me) }); }
  return ok(groupView(g, c.uid));
});
route('/group/leave', (q, c) => { const g = getGroup(q.group); g.members = g.members.filter((m) => m !== c.uid); g.auditors = g.auditors.filter((m) => m !== c.uid); return ok(); });
// an admin leaves the admins (退出管理员), or the owner removes one (auditor_uid); both stay members
route('/group/auditor/leave', (q, c) => {
  const g = getGroup(q.group), t = +(q.auditor_uid || c.uid);
  if (t !== c.uid && g.host_uid !== c.uid && holderOf(g) !== c.uid) throw new ApiError(403, 'not the holder');
  g.auditors = g.auditors.filter((m) => m !== t); return ok();
});
const asArray = (fn) => (q, c) => fn(q, c).list;
const groupList = (pred) => (q, c) => { const items = Object.values(S.groups).filter((g) => pred(g, c, q)).map((g) => groupView(g, c.uid)); return Object.assign(listResult(items, q, (g) => g.created_at), { groups: page(items, q, (g) => g.created_at) }); };
route('/group/list/by/joined /group/recommend/joined/list', groupList((g, c, q) => g.members.includes(+(q.other_uid || c.uid))));
route('/group/user/list', groupList((g, c, q) => g.members.includes(+(q.other_uid || q.target_uid || c.uid))));
// a group the user may join: not a member, not marked 不再推荐
const joinable = (g, c) => !g.members.includes(c.uid) && !((c.me.unliked || {}).groups || []).includes(g.group);
route('/group/recommend/list /group/list/by/category /group/top_briefs/get', groupList((g, c, q) => joinable(g, c) && (!q.category || g.category === q.category)));
route('/group/list/by/topic', groupList((g, c, q) => (g.topics || []).includes(+q.topic_id)));
route('/group/search /group/observable/search', asArray(groupList((g, c, q) => (g.name || '').includes(q.keywords || q.keyword || ''))));
// 我的圈子 (FansGroupLoader2): the user's (or other_uid's) groups matching the keyword, by role; only joined_groups pages (offset)
route('/group/user/search', (q, c) => {
  const who = +(q.other_uid || c.uid), k = q.keywords || q.keyword || '', offset = +q.offset || 0, view = (g) => groupView(g, c.uid);
  const found = Object.values(S.groups).filter((g) => (g.name || '').includes(k)).sort((a, b) => b.created_at - a.created_at);
  const joined = found.filter((g) => g.members.includes(who)), topped = (S.users[who] || {}).topped_groups || [];
  return { hosted_groups: found.filter((g) => holderOf(g) === who).map(view), audited_groups: found.filter((g) => g.auditors.includes(who) && holderOf(g) !== who).map(view),
    topped_groups: joined.filter((g) => topped.includes(g.group)).map(view), joined_groups: joined.slice(offset, offset + (+q.limit || 20)).map(view), joined_count: joined.length };
});
// a member's title as the app reads it (WaMemberTitleModel): the owner's 圈主, an awarded title, or none (calc, by level)
const memberTitle = (g, uid) => (uid === holderOf(g) ? { name: '圈主', type: 'award', level: 0 } : (g.titles || {})[uid] ? { name: g.titles[uid], type: 'award', level: 0 }
  : { name: '', type: 'calc', level: levelOf(uid) });
route('/group/members/list/by/score /group/members/search', (q, c) => {
  const g = getGroup(q.group), k = q.keywords || q.keyword || '';
  const items = g.members.map((m) => S.users[m]).filter((u) => u && (!k || (u.name || '').includes(k)))
    .map((u) => Object.assign(userView(u), { score: (g.scores || {})[u.uid] || 0, title: memberTitle(g, u.uid), is_holder: u.uid === holderOf(g) }));
  return Object.assign(listResult(items, q, (u) => u.score * 1e9 + u.uid), { members: items });
});
route('/group/members/add', (q, c) => { const g = getGroup(q.group); [].concat(q.members || q.uids || q.target_uid || []).map(Number).forEach((m) => g.members.includes(m) || g.members.push(m)); return ok(groupView(g, c.uid)); });
route('/group/members/remove', (q, c) => { const g = getGroup(q.group); const out = [].concat(q.members || q.uids || q.target_uid || []).map(Number); g.members = g.members.filter((m) => !out.includes(m) || m === g.host_uid); return ok(groupView(g, c.uid)); });
route('/group/member/block /group/member/unblock', (q, c) => {
  const g = getGroup(q.group), t = +(q.target_uid || q.member_uid || q.other_uid);
  g.blocked = g.blocked.filter((m) => m !== t);
  if (c.path.endsWith('/block')) { g.blocked.push(t); g.members = g.members.filter((m) => m !== t); }
  return ok();
});
route('/group/member/status', (q, c) => { const g = getGroup(q.group), t = +(q.target_uid || c.uid); return { created_at: g.members.includes(t) ? g.created_at : 0, joined: g.members.includes(t), blocked: g.blocked.includes(t), is_holder: holderOf(g) === t, is_auditor: g.auditors.includes(t), score: (g.scores || {})[t] || 0 }; });
// a group without an owner gets the taker as owner (圈主), else the taker becomes an admin (WaGroupHostView's slots); either way with PICK rights
route('/group/holder/take', (q, c) => { const g = getGroup(q.group); if (!S.users[holderOf(g)]) g.holder_uid = c.uid; if (!g.auditors.includes(c.uid)) g.auditors.push(c.uid); return ok(); });
// 退出圈主: the owner gives the group up, and its PICK rights
route('/group/holder/untake', (q, c) => { const g = getGroup(q.group); if (holderOf(g) === c.uid) g.holder_uid = 0; g.auditors = g.auditors.filter((m) => m !== c.uid); return ok(); });
route('/group/user/title/post', (q, c) => { const g = getGroup(q.group); (g.titles = g.titles || {})[+(q.member_uid || q.target_uid)] = q.title; return ok(); });
route('/group/cipher/get/by/uid', (q, c) => ({ cipher: crypto.createHash('md5').update('cipher_' + c.uid).digest('hex').slice(0, 8) }));
route('/group/qrcode/get', (q, c) => ({ group: q.group, url: 'https://groups.example/group/card.html?from_uid=' + c.uid + '&group=' + q.group }));

// posts (legos)
route('/group/lego/multi/post /group/lego/moment/post', (q, c) => {
  const groups = [].concat(q.groups || q.group || []);
  for (const g of groups) if (!getGroup(g).members.includes(c.uid)) getGroup(g).members.push(c.uid);
  const l = newLego(c.uid, q, groups);
  addBeans(c.uid, 1, 10, 'post');
  for (const g of groups) if (S.groups[g].host_uid !== c.uid) notify(S.groups[g].host_uid, 'group_lego_post', { lego_id: l.lego_id, lego: legoView(l, c.uid), group: groupBrief(S.groups[g]), source_user: userView(c.me) });
  const parent = S.legos[+flagsOf(l).parent_lego];   // a forward (转圈): the original counts it, its author hears of it
  if (parent) { parent.forwards = (parent.forwards || 0) + groups.length; notify(parent.uid, 'group_lego_forward', { lego_id: parent.lego_id, parent_lego: legoView(parent, parent.uid), child_user: userView(c.me), group: groupBrief(S.groups[groups[0]]) }); }
  return ok({ list: [legoView(l, c.uid)], lego: legoView(l, c.uid) });
});
route('/group/lego/put /group/lego/moment/put', (q, c) => {
  const l = getLego(q.lego_id || q.lego);
  if (l.uid !== c.uid) throw new ApiError(403, 'not the author');
  ['R', 'T'].forEach((k) => q[k] !== undefined && (l[k] = q[k])); l.answer = l.R; l.updated_at = now();
  return [legoView(l, c.uid)];
});
route('/group/lego/del /group/activity/lego/del', (q, c) => { const l = getLego(q.lego_id || q.lego); const g = S.groups[q.group || l.groups[0]]; if (l.uid !== c.uid && !(g && g.host_uid === c.uid)) throw new ApiError(403, 'not allowed'); l.deleted = true; return ok(); });
const legoFlag = (flag, on) => (q, c) => { const l = getLego(q.lego_id || q.lego); l[flag] = on; l[flag + '_at'] = now(); return ok(legoView(l, c.uid)); };
route('/group/lego/top', legoFlag('topped', true)); route('/group/lego/untop', legoFlag('topped', false));
route('/group/lego/select', legoFlag('selected', true)); route('/group/lego/unselect', legoFlag('selected', false));
route('/group/lego/audit', (q, c) => {
  const l = getLego(q.lego_id || q.lego), g = getGroup(q.group || l.groups[0]);
  if (g.host_uid !== c.uid && !g.auditors.includes(c.uid)) throw new ApiError(403, 'not an auditor');
  l.audit_state = q.state; l.audited = q.state === 'PICK';   // the app's PICK / DISS
  notify(l.uid, 'group_lego_audit', { lego_id: l.lego_id, lego: legoView(l, l.uid), group: groupBrief(g), auditor: userView(c.me), state: l.audit_state });
  return ok({ beans: { total_bean_delta: 0, total_bean: (S.beans[c.uid] || {}).total_bean || 0 } });
});
route('/group/lego/report /stats/session/complain/post', (q, c) => { records('/report').push(Object.assign({ id: nextId(), uid: c.uid, created_at: now() }, q)); return ok(); });
route('/group/recommend/post/list', (q, c) => {
  const l = S.legos[q.lego_id], mine = (g) => g.members.includes(c.uid);
  const near = Object.values(S.groups).filter((g) => !l || !l.groups.includes(g.group));
  return { joined_list: near.filter(mine).map((g) => groupView(g, c.uid)), related_list: near.filter((g) => !mine(g)).map((g) => groupView(g, c.uid)) };
});
route('/converse/group/ugc/session/checked/list /converse/group/session/list /converse/group/session/list/by/created_at /converse/group/session/list/by/published_at',
  (q, c) => sessions((l) => l.audited && (!q.group || l.groups.includes(q.group)), q, c.uid, c.path.includes('/by/') && byTime));
route('/converse/group/joined/session/list', (q, c) => sessions((l) => l.groups.some((g) => S.groups[g] && S.groups[g].members.includes(c.uid)), q, c.uid));
route('/converse/group/user/moment/session/list /converse/user/delivered/session/list /converse/group/host/session/list', (q, c) => sessions((l) => l.uid === +(q.other_uid || q.uid) && (!q.group || l.groups.includes(q.group)), q, c.uid, c.path.includes('/delivered/') && byTime));
route('/converse/group/topped/session/list /group/top_post/get', (q, c) => sessions((l) => l.topped && (!q.group || l.groups.includes(q.group)), q, c.uid));
route('/converse/group/selected/session/list', (q, c) => sessions((l) => l.selected && (!q.group || l.groups.includes(q.group)), q, c.uid));
route('/converse/group/unaudit/session/list', (q, c) => sessions((l) => !l.audited && !l.audit_state && (!q.group || l.groups.includes(q.group)), q, c.uid));
route('/converse/group/session/search', (q, c) => sessions((l) => String(l.R).includes(q.keywords || q.keyword || '') && (!q.group || l.groups.includes(q.group)), q, c.uid));
route('/converse/user/commented/session/list', (q, c) => sessions((l) => (S.comments[l.lego_id] || []).some((x) => x.uid === c.uid && !x.deleted), q, c.uid, byTime));
route('/like_center/user/session/like/list', (q, c) => sessions((l) => !!(S.likes[l.lego_id] || {})[c.uid], q, c.uid, byTime));
route('/like_center/user/favorite/session/list', (q, c) => sessions((l) => !!(S.favorites[l.lego_id] || {})[c.uid], q, c.uid, byTime));
route('/converse/user/random/session/list', (q, c) => { const all = Object.values(S.legos).filter((l) => !l.deleted); const l = all[crypto.randomInt(0, Math.max(1, all.length))]; return { sessions: l ? [sessionView(l, c.uid)] : [] }; });
route('/converse/user/session/by/lego_id', (q, c) => {
  const l = getLego(q.lego_id || q.lego);
  const s = sessionView(l, c.uid);
  s.comments = (S.comments[l.lego_id] || []).filter((x) => !x.deleted).map((x) => commentView(x, c.uid));
  return Object.assign(s, { session: sessionView(l, c.uid) });
});
route('/like_center/user/like/post /like_center/user/session/like/post /like_center/user/like/del /like_center/user/session/like/del', (q, c) => {
  const sess = q.session && typeof q.session === 'object' ? q.session : {};
  const l = getLego(q.lego_id || q.lego || q.id || sess.lego_id || (sess.theme || {}).lego_id || sess.id);
  const on = c.path.endsWith('/post');
  if (q.sign && q.sign !== crypto.createHash('md5').update(c.uid + '_ws_' + l.lego_id).digest('hex')) throw new ApiError(3, 'bad sign');
  const was = !!(S.likes[l.lego_id] || {})[c.uid];
  const likes = toggle(S.likes, l.lego_id, c.uid, on);
  if (on && !was) { notify(l.uid, 'group_lego_like', { lego_id: l.lego_id, lego: legoView(l, l.uid), group: groupBrief(S.groups[l.groups[0]]), liker: userView(c.me) }); addBeans(l.uid, 0, 1, 'liked'); }
  return ok({ likes, liked: on });
});
route('/like_center/user/favorite/post /like_center/user/favorite/del', (q, c) => {
  const l = getLego(q.lego_id || q.lego || q.id);
  return ok({ favorites: toggle(S.favorites, l.lego_id, c.uid, c.path.endsWith('/post')), favorited: c.path.endsWith('/post') });
});
route('/arena/room/lego/comment/post', (q, c) => {
  const l = getLego(q.lego_id || q.lego);
  let t = now(); while (findComment(t)) t++;   // msg_id is the creation time, unique
  const x = { id: t, msg_id: t, comment_id: t, lego_id: l.lego_id, uid: c.uid, content: q.content !== undefined ? q.content : (q.R || q.text || ''),
    reply_to: +(q.refer_msg_id || q.reply_to || 0), created_at: t };
  (S.comments[l.lego_id] = S.comments[l.lego_id] || []).push(x);
  l.msg_total = (S.comments[l.lego_id] || []).filter((y) => !y.deleted).length;
  const parent = x.reply_to && findComment(x.reply_to);
  notify(parent ? parent.uid : l.uid, parent ? 'group_lego_comment_reply' : 'group_lego_comment', { lego_id: l.lego_id, lego: legoView(l, l.uid), group: groupBrief(S.groups[l.groups[0]]), commenter: userView(c.me), comment: commentView(x, c.uid) });
  return ok(Object.assign(commentView(x, c.uid), { comment: commentView(x, c.uid) }));   // the detail page reads result.comment.msg_id
});
route('/arena/room/lego/comment/del', (q, c) => {
  const x = findComment(q.msg_id || q.comment_id);
  if (!x) throw new ApiError(404, 'comment not found');
  if (x.uid !== c.uid && S.legos[x.lego_id].uid !== c.uid) throw new ApiError(403, 'not allowed');
  x.deleted = true; return ok();
});
route('/arena/room/lego/comment/like/post /arena/room/lego/comment/like/del', (q, c) => {
  const x = findComment(q.msg_id || q.comment_id);
  if (!x) throw new ApiError(404, 'comment not found');
  return ok({ likes: toggle(S.commentLikes, x.msg_id, c.uid, c.path.endsWith('/post')) });
});

// danmu
route('/group/danmu/post', (q, c) => {
  const l = getLego(q.lego_id);
  const d = Object.assign({}, q, { id: nextId(), lego_id: l.lego_id, uid: c.uid, created_at: now() });
  (S.danmu[l.lego_id] = S.danmu[l.lego_id] || []).push(d);
  return ok(d);
});
route('/group/danmu/del', (q, c) => {
  for (const k in S.danmu) { const d = S.danmu[k].find((x) => x.id === +(q.did || q.id)); if (d) { if (d.uid !== c.uid && S.legos[k].uid !== c.uid) throw new ApiError(403, 'not allowed'); S.danmu[k] = S.danmu[k].filter((x) => x !== d); return ok(); } }
  throw new ApiError(404, 'danmu not found');
});
// the danmu style menu: styles 0..5 of each kind; a style above the user's level stays locked until bought with beans
const DANMU_KINDS = ['background', 'foreground', 'bubble', 'animation'];
route('/group/danmu/menu/get', (q, c) => {
  const out = {}, lv = levelOf(c.uid), bought = c.me.danmu_styles || [];
  for (const type of DANMU_KINDS) out[type + '_menu'] = [0, 1, 2, 3, 4, 5].map((style) => ({ type, style, level: style, price: style * 10,
    desc: type + ' ' + style, locked: style > lv && !bought.includes(type + ':' + style) }));
  return out;
});
route('/group/danmu/menu/item/unlock', (q, c) => {
  const style = +q.style, key = q.type + ':' + style, price = style * 10;
  if (!DANMU_KINDS.includes(q.type) || !(style >= 0 && style <= 5)) throw new ApiError(2, 'no such style');
  if ((c.me.danmu_styles = c.me.danmu_styles || []).includes(key)) return ok();
  if (((S.beans[c.uid] || {}).total_bean || 0) < price) return accountError(3001, '豆子不足');
  addBeans(c.uid, -price, 0, 'danmu ' + key); c.me.danmu_styles.push(key);
  return ok({ beans: { total_bean: S.beans[c.uid].total_bean, total_bean_delta: -price } });
});

// votes, activities, rankings
route('/group/vote/post', (q, c) => {
  const v = Object.assign({}, q, { id: nextId(), uid: c.uid, status: 1, created_at: now(), voters: {} });
  delete v._raw; S.votes[v.id] = v;
  return ok({ group_vote: voteView(v) });
});
function voteView(v) {
  const counts = {}; for (const o of Object.values(v.voters || {})) [].concat(o).forEach((i) => (counts[i] = (counts[i] || 0) + 1));
  const options = (Array.isArray(v.options) ? v.options : []).map((o, i) => Object.assign(typeof o === 'object' ? o : { data: o }, { order: i, count: counts[i] || 0 }));
  return Object.assign({}, v, { voters: undefined, options, user_count: Object.keys(v.voters || {}).length });
}
route('/group/vote/get/by/id', (q) => { const v = S.votes[q.id || q.vote_id]; if (!v) throw new ApiError(404, 'vote not found'); return voteView(v); });
// an activity's ranking: the posts entered into it, by likes; each option's data names the author
function rank(a) {
  return (a.legos || []).map((id) => S.legos[id]).filter((l) => l && !l.deleted).map((l) => {
    const u = S.users[l.uid] || {};
    return { lego_id: l.lego_id, uid: l.uid, count: Object.keys(S.likes[l.lego_id] || {}).length, data: JSON.stringify({ uid: l.uid, user_avatar: u.avatar || '', user_name: u.name || '', lego_id: l.lego_id }) };
  }).sort((x, y) => y.count - x.count).map((x, i) => Object.assign(x, { order: i + 1 }));
}
// an activity's status follows its own times (epoch ms), as WaActivityModel reads it: 1 before its start, 2 collecting posts,
// then a game votes (3) from its deadline and has ended (4) at its end, while a theme has ended (3) at its end
function activityStatus(a, t = now()) {
  if (t < +a.start_time) return 1;
  if (a.classify === 'game') return t < +a.deadline ? 2 : t < +a.end_time ? 3 : 4;
  return t < +a.end_time ? 2 : 3;
}
// a post's activity rows carry the activity's status of now (the editor sent the card with none)
const withActivityStatus = (R) => typeof R !== 'string' ? R : R.split('||').map((row) => {
  let o = null; try { o = JSON.parse(row); } catch (e) { /* a text row */ }
  return o && o.type === 'activity' && S.activities[o.id] ? JSON.stringify(Object.assign(o, { status: activityStatus(S.activities[o.id]) })) : row;
}).join('||');
route('/group/activity/post', (q, c) => {
  const a = Object.assign({}, q, { id: nextId(), uid: c.uid, attendees: [], legos: [], created_at: now() });
  delete a._raw; delete a.status; S.activities[a.id] = a;
  return ok({ group_activity: Object.assign({}, a, { status: activityStatus(a) }) });
});
const getActivity = (q) => { const a = S.activities[q.activity_id || q.id]; if (!a) throw new ApiError(404, 'activity not found'); return a; };
route('/group/activity/get/by/id', (q, c) => {
  const a = getActivity(q), host = S.users[a.uid] || {};
  return Object.assign({}, a, { status: activityStatus(a), host_name: host.name || '', host_avatar: host.avatar || '', attended: a.attendees.includes(c.uid),
    user_count: a.attendees.length, users: a.attendees.map((u) => userView(S.users[u])).filter(Boolean), ranking: rank(a) });
});
route('/group/activity/vote/get/by/id', (q) => ({ id: +getActivity(q).id, options: rank(getActivity(q)) }));
route('/group/activity/attend', (q, c) => {
  const a = getActivity(q);
  if (!a.attendees.includes(c.uid)) { a.attendees.push(c.uid); a.award = (+a.award || 0) + 20; }   // each entrant adds 20 beans to the prize pool
  const groups = [].concat(q.groups || q.group || a.group || []).filter((g) => S.groups[g]);
  const l = newLego(c.uid, q, groups); l.activity_id = a.id; a.legos.push(l.lego_id);
  return ok({ list: [legoView(l, c.uid)], lego: legoView(l, c.uid) });
});
// a game's posts page by the last card's id, which the app sends as page
route('/group/activity/session/list', (q, c) => { const ids = getActivity(q).legos; return sessions((l) => ids.includes(l.lego_id), Object.assign({}, q, { end_time: q.page, page: 0 }), c.uid); });
// the top-ranked user of an ended game claims its award once (RankListView claims as that user)
route('/group/activity/top/user/reward/post', (q, c) => {
  const a = getActivity(q), top = rank(a)[0], award = +a.award || 0;
  if (!top || top.uid !== c.uid || activityStatus(a) !== 4) return accountError(4003, '不是比赛第一名');
  if (a.rewarded) return accountError(4001, '奖励已发放');
  const b = addBeans(c.uid, award, 10, 'activity award');
  a.rewarded = c.uid; return ok({ rewarded: a.rewarded, total_bean: b.total_bean, total_bean_delta: award });
});
// theme templates: the activities' themes, as a bare array of { id, name, cover_img, descr }, ascending by id after start_id (the app pages up from 1)
const templates = (q) => Object.values(S.activities).filter((a) => a.id > (+q.start_id || 0)).sort((a, b) => a.id - b.id).slice(0, +q.limit || 20).map((a) => ({ id: a.id, name: String(a.content || a.title || ''), cover_img: a.cover_img || '', descr: a.descr || '' }));
route('/group/activity/get/templates', (q) => templates(q));
route('/group/activity/templates/search', (q) => templates(q).filter((t) => t.name.includes(q.keywords || q.keyword || '')));

// notifications
route('/note_center/user/notification/list/by/types', (q, c) => {
  const types = String(q.types || '').split(',').filter(Boolean);
  const items = S.notifications.filter((n) => n.uid === c.uid && (!types.length || types.includes(n.type)));
  const r = listResult(items, q, (n) => n.key);
  if (+q.order === 1) r.list.reverse();
  r.unread_count = items.filter((n) => !n.read).length;
  return r;
});
route('/note_center/user/notification/get', (q, c) => { const n = S.notifications.find((x) => x.key === +(q.key || q.id) && x.uid === c.uid); if (!n) throw new ApiError(404, 'notification not found'); n.read = true; return n; });
// a post's heat: who liked, commented, sent danmu; each action's data is JSON text holding the user under liker/commenter/sharer
const HEAT_KINDS = { group_lego_like: 'user_session_like', group_lego_comment: 'user_session_comment', group_lego_comment_reply: 'user_session_comment' };
route('/bifrost/user/session/actions/list/by/types', (q, c) => {
  const lego = +q.lego_id, types = [].concat(q.types || []);
  const actions = S.notifications.filter((n) => n.data && +n.data.lego_id === lego && HEAT_KINDS[n.type])
    .map((n) => ({ type: HEAT_KINDS[n.type], data: JSON.stringify(n.data), timestamp: String(n.created_at) }))
    .concat((S.danmu[lego] || []).map((d) => ({ type: 'user_session_danmu', data: JSON.stringify(Object.assign({}, d, { sharer: userView(S.users[d.uid]) })), timestamp: String(d.created_at) })))
    .filter((a) => !types.length || types.includes(a.type)).sort((a, b) => +b.timestamp - +a.timestamp);
  return { actions };
});

// tasks, beans, sign-in, prizes
// tasks: status 0 = to do, 1 = done and reward waiting, 2 = reward taken; counted from what the user did
const day = () => new Date().toISOString().slice(0, 10);
const isToday = (t) => t && new Date(t).toISOString().slice(0, 10) === day();
const taskMarks = (uid) => (S.tasks[uid] = S.tasks[uid] || {});
const myLegos = (uid) => Object.values(S.legos).filter((l) => l.uid === uid && !l.deleted);
const flagsOf = (l) => { try { return JSON.parse(l.T || '{}'); } catch (e) { return {}; } };
const DAILY_COUNTERS = {
  lego_like: (uid) => Object.values(S.likes).filter((m) => isToday(m[uid])).length,
  lego_share: (uid) => taskMarks(uid)[day() + ':share'] || 0,
  quality_comment: (uid) => Object.values(S.comments).flat().filter((x) => x.uid === uid && !x.deleted && isToday(x.created_at)).length,
  quality_danmu: (uid) => Object.values(S.danmu).flat().filter((d) => d.uid === uid && isToday(d.created_at)).length,
  quality_lego: (uid) => myLegos(uid).filter((l) => isToday(l.created_at)).length,
  random_post: (uid) => myLegos(uid).filter((l) => isToday(l.created_at) && +flagsOf(l).square_visible === 1).length
};
const DAILY_DESC = { lego_like: '点赞投稿', lego_share: '分享投稿', quality_comment: '发表评论', quality_danmu: '发送弹幕', quality_lego: '发布投稿', random_post: '投稿到广场' };
const TIERS = [[1, 5], [3, 10], [5, 20]];
function dailyTasks(uid) {
  return Object.keys(DAILY_COUNTERS).map((name) => {
    const n = DAILY_COUNTERS[name](uid);
    const sub = TIERS.map(([times, beans]) => { const id = name + '_' + times;
      return { id, title: String(times), beans, count: n, status: taskMarks(uid)[day() + ':reward:' + id] ? 2 : n >= times ? 1 : 0 }; });
    return { name, desc: DAILY_DESC[name], beans: TIERS.reduce((a, t) => a + t[1], 0), count: n, sub_tasks: sub };
  });
}
const ownGroups = (u) => Object.values(S.groups).filter((g) => g.host_uid === u.uid);
const ONCE = {   // newcomer and advanced tasks: done when the state shows it, rewarded once with the beans the task centre shows
  avatar_task: [(u) => !!u.avatar, 18], nickname_task: [(u) => !!u.name, 18], gender_task: [(u) => !!u.gender, 18],
  school_career_task: [(u) => !!(u.school || u.career), 18], taste_task: [(u) => (u.taste || []).length > 0, 18],
  user_background_task: [(u) => !!u.background, 10], group_avatar_task: [(u) => ownGroups(u).some((g) => g.avatar), 18],
  group_background_task: [(u) => ownGroups(u).some((g) => g.background), 10],
  join_taste_group_task: [(u) => Object.keys(taskMarks(u.uid)).some((k) => k.startsWith('taste:')), 50],
  be_experiencer_task: [(u) => !!u.experiencer, 50], draw_prize_task: [(u) => prizeState(u.uid).total_prize > 0, 18],
  top_up_task: [(u) => (prizeState(u.uid).recharges || []).length > 0, 18],
  first_friend_application: [(u) => S.applications.some((a) => a.from_uid === u.uid), 18],
  first_group_danmu_task: [(u) => DAILY_COUNTERS.quality_danmu(u.uid) > 0 || Object.values(S.danmu).flat().some((d) => d.uid === u.uid), 18],
  first_join_group_task: [(u) => Object.values(S.groups).some((g) => g.host_uid !== u.uid && g.members.includes(u.uid)), 18],
  first_original_lego_task: [(u) => myLegos(u.uid).length > 0, 18],
  first_private_comment: [(u) => Object.values(S.comments).flat().some((x) => x.uid === u.uid), 18],
  first_random_lego_post_task: [(u) => myLegos(u.uid).some((l) => +flagsOf(l).square_visible === 1), 18]
};
const NEWCOMER = ['avatar_task', 'nickname_task', 'gender_task', 'school_career_task', 'taste_task', 'user_background_task', 'group_avatar_task', 'group_background_task', 'join_taste_group_task', 'be_experiencer_task', 'draw_prize_task', 'top_up_task'];
const onceList = (u, names) => names.map((name) => ({ name, beans: ONCE[name][1], status: taskMarks(u.uid)['reward:' + name] ? 2 : ONCE[name][0](u) ? 1 : 0 }));
route('/group/task/daily/list', (q, c) => ({ list: dailyTasks(c.uid) }));
route('/group/task/newcommer/status/get', (q, c) => ({ list: onceList(c.me, NEWCOMER) }));
route('/group/task/advanced/list', (q, c) => ({ is_unlock: 0, list: onceList(c.me, Object.keys(ONCE).filter((n) => !NEWCOMER.includes(n))) }));
const beanReply = (uid, delta) => ({ total_bean_delta: delta, total_bean: S.beans[uid].total_bean, beans: { total_bean_delta: delta, total_bean: S.beans[uid].total_bean } });
route('/group/task/daily/reawrd/post', (q, c) => {
  const t = dailyTasks(c.uid).flatMap((x) => x.sub_tasks).find((x) => x.id === String(q.id));
  if (!t) throw new ApiError(404, '没有这个任务');
  if (t.status === 2) throw new ApiError(4001, '奖励已领取');
  if (t.status === 0) throw new ApiError(4007, '任务还没完成');
  taskMarks(c.uid)[day() + ':reward:' + t.id] = now(); addBeans(c.uid, t.beans, t.beans, 'task ' + t.id);
  return beanReply(c.uid, t.beans);
});
route('/group/task/newcommer/task/reward/post', (q, c) => {
  const t = ONCE[q.name];
  if (!t) throw new ApiError(404, '没有这个任务');
  if (taskMarks(c.uid)['reward:' + q.name]) throw new ApiError(4001, '奖励已领取');
  if (!t[0](c.me)) throw new ApiError(4007, '任务还没完成');
  taskMarks(c.uid)['reward:' + q.name] = now(); addBeans(c.uid, t[1], t[1], 'task ' + q.name);
  return beanReply(c.uid, t[1]);
});
route('/group/task/daily/share/post /stats/user/session/share/post /stats/user/group/share/post /share/shared_weibo/post /thumbnail/task/post', (q, c) => { const m = taskMarks(c.uid); m[day() + ':share'] = (m[day() + ':share'] || 0) + 1; return ok(); });
route('/group/task/newcommer/taste/group/list', groupList((g, c) => !g.members.includes(c.uid)));
route('/group/task/newcommer/taste/group/task/post', (q, c) => { taskMarks(c.uid)['taste:' + q.group] = now(); return ok(); });
// daily sign-in: a week of days, the reward growing along an unbroken run
const SIGNIN_SCORES = [5, 5, 10, 10, 15, 15, 20];
function signinRun(uid) {
  const m = S.signins[uid] || {}; let run = 0;
  for (let d = new Date(); ; d = new Date(d.getTime() - 86400000)) {
    const k = d.toISOString().slice(0, 10);
    if (m[k]) run++; else if (k !== day()) break;
    if (run >= 7 * 52) break;
  }
  return run;
}
function signinDays(uid) {
  const run = signinRun(uid), signed = !!(S.signins[uid] || {})[day()];
  const doneInWeek = run === 0 ? 0 : ((run - 1) % 7) + 1;
  return SIGNIN_SCORES.map((score, i) => ({ reward_energy_score: score, state: i < doneInWeek ? 1 : 0, today: i === (signed ? doneInWeek - 1 : doneInWeek) }));
}
const signin = (q, c) => {
  const m = (S.signins[c.uid] = S.signins[c.uid] || {});
  if (m[day()]) return accountError(4002, '今天已签到');
  m[day()] = now();
  const score = SIGNIN_SCORES[(signinRun(c.uid) - 1) % 7];
  addBeans(c.uid, score, score, 'signin');
  return ok(Object.assign(beanReply(c.uid, score), { signin_count: Object.keys(m).length, days: signinDays(c.uid) }));
};
const signinStatus = (q, c) => { const m = S.signins[c.uid] || {}; return { state: m[day()] ? 1 : 0, signed: !!m[day()], signin_count: Object.keys(m).length, days: signinDays(c.uid) }; };
route('/points_center/user/daily/signin /group/event/user/daily/signin', signin);
route('/points_center/user/daily/signin/status /points_center/user/check/daily/signin /group/event/user/daily/signin/status', signinStatus);
const LEVELS = [1, 2, 3, 4, 5, 6].map((level) => ({ level, min_total_score: (level - 1) * 100, reward_bean: level * 10 }));
route('/points_center/user/beans/status/get', (q, c) => {
  const b = S.beans[+(q.other_uid || c.uid)] || { total_bean: 0, total_score: 0 };
  const unlocked = b.unlocked || [];
  return { total_bean: b.total_bean, total_score: b.total_score, level: levelOf(c.uid), points: b.total_score,
    level_status: LEVELS.map((l) => Object.assign({}, l, { state: unlocked.includes(l.level) ? 2 : b.total_score >= l.min_total_score ? 1 : 0 })) };
});
route('/points_center/user/bean/level/unlock', (q, c) => {
  const b = S.beans[c.uid] = S.beans[c.uid] || { total_bean: 0, total_score: 0 }; const l = LEVELS.find((x) => x.level === +q.level);
  if (!l || b.total_score < l.min_total_score) return accountError(4003, '等级未达到');
  if ((b.unlocked = b.unlocked || []).includes(l.level)) return accountError(4001, '奖励已领取');
  b.unlocked.push(l.level); addBeans(c.uid, l.reward_bean, 0, 'level ' + l.level); return ok({ total_bean: b.total_bean });
});
route('/points_center/user/be/experiencer', (q, c) => { c.me.experiencer = true; const b = S.beans[c.uid]; return ok({ total_bean: b.total_bean, bean_status: { total_bean: b.total_bean, total_score: b.total_score } }); });
// prizes: a wheel of 8 prizes per type; a draw (a new user's first free, then (draws of the day + 1) * 50 beans, as the wheel
// shows) gives a chip of the prize at that position; `required` chips exchange for the prize, which is then claimed with an address
const PRIZE_NAMES = ['头像框', '5元话费', '彩色弹幕', '圈子背景', '气泡', '称号', '10元话费', '神秘礼物'];
const PRIZE_COLORS = ['#FFB74D', '#4FC3F7', '#AED581', '#F06292', '#BA68C8', '#FFD54F', '#4DB6AC', '#E57373'];
const prizeCatalogue = (type) => PRIZE_NAMES.map((name, i) => ({ type: type || 'lottery', order: i + 1, name, descr: name, detail: name,
  icon: 'https://' + UPLOAD_DOMAIN + '/prize/' + (i + 1) + '.png', chip_icon: 'https://' + UPLOAD_DOMAIN + '/prize/chip_' + (i + 1) + '.png',
  share_icon: 'https://' + UPLOAD_DOMAIN + '/prize/' + (i + 1) + '.png', share_name: name, color: PRIZE_COLORS[i], required: (i % 4) + 2,
  fee: /话费/.test(name) ? parseInt(name, 10) : 0 }));
const prizeState = (uid) => (S.prizes[uid] = S.prizes[uid] || { chips: {}, prize_pack: 0, fee: 0, draws: {}, total_prize: 0, won: [] });
const drawsToday = (uid) => prizeState(uid).draws[day()] || 0;
const chance = (uid) => Math.max(0, 1 - drawsToday(uid));
const chipKey = (type, order) => (type || 'lottery') + ':' + order;
const withOwned = (uid, p) => Object.assign({}, p, { uid, owned: prizeState(uid).chips[chipKey(p.type, p.order)] || 0 });
route('/points_center/user/prize/list /points_center/user/prize/list/by/type', (q, c) => ({ chance: chance(c.uid), list: prizeCatalogue(q.type) }));
route('/points_center/user/prize/get/draw/info /points_center/user/check/draw/chance', (q, c) => ({ daily_count: drawsToday(c.uid), total_prize: prizeState(c.uid).total_prize, chance: chance(c.uid) }));
route('/points_center/user/prize/generate /points_center/user/draw/phone/fee', (q, c) => {
  const st = prizeState(c.uid), cost = st.total_prize === 0 ? 0 : (drawsToday(c.uid) + 1) * 50;
  if (((S.beans[c.uid] || {}).total_bean || 0) < cost) return accountError(3001, '豆子不足');
  if (cost) addBeans(c.uid, -cost, 0, 'draw');
  const p = prizeCatalogue(q.type)[crypto.randomInt(0, PRIZE_NAMES.length)];
  st.draws[day()] = drawsToday(c.uid) + 1; st.total_prize++;
  st.chips[chipKey(p.type, p.order)] = (st.chips[chipKey(p.type, p.order)] || 0) + 1;
  st.won.push({ order: p.order, type: p.type, name: p.name, at: now() });
  return ok({ uid: c.uid, position: p.order, chance: chance(c.uid), total_bean: S.beans[c.uid].total_bean, draw_count: st.draws[day()], prize: withOwned(c.uid, p) });
});
// the shard bag: the shards of every wheel type the user drew from (or of one type when asked)
route('/points_center/user/prize/get/by/uid', (q, c) => ({ list: (q.type ? prizeCatalogue(q.type) : Object.keys(prizeState(c.uid).chips).map((k) => prizeCatalogue(k.slice(0, k.lastIndexOf(':')))[+k.slice(k.lastIndexOf(':') + 1) - 1]).filter(Boolean))
  .map((p) => withOwned(c.uid, p)).filter((p) => p.owned > 0) }));
// without a type, a name means the prize of the wheel type the user holds shards of (else the default wheel)
const chipTypes = (uid) => Object.keys(prizeState(uid).chips).map((k) => k.slice(0, k.lastIndexOf(':')));
route('/points_center/user/prize/get/by/name', (q, c) => {
  const all = (q.type ? [q.type] : chipTypes(c.uid).concat([undefined])).map((t) => prizeCatalogue(t).find((x) => x.name === q.name)).filter(Boolean);
  const p = all.find((x) => withOwned(c.uid, x).owned > 0) || all[all.length - 1];
  if (!p) throw new ApiError(404, 'prize not found'); return withOwned(c.uid, p);
});
route('/points_center/user/prize/asset/get', (q, c) => { const st = prizeState(c.uid); return { total_bean: (S.beans[c.uid] || {}).total_bean || 0, prize_pack: st.prize_pack, fee: st.fee, user: { uid: c.uid, name: c.me.name || '' } }; });
route('/points_center/user/prize/list/notifycation', () => Object.entries(S.prizes).flatMap(([uid, st]) => (st.won || []).map((w) => ({ user: { uid: +uid, name: (S.users[uid] || {}).name || '' }, prize_info: w.name, at: w.at })))
  .sort((a, b) => b.at - a.at).slice(0, 20));
route('/points_center/user/prize/exchange', (q, c) => {
  const st = prizeState(c.uid), p = prizeCatalogue(q.type).find((x) => x.order === +q.order || x.name === q.name);
  if (!p) throw new ApiError(404, 'prize not found');
  const k = chipKey(p.type, p.order), need = p.required * (+q.count || 1);
  if ((st.chips[k] || 0) < need) return accountError(4004, '碎片不足');
  st.chips[k] -= need; st.fee += p.fee * (+q.count || 1);
  (st.exchanged = st.exchanged || []).push({ id: nextId(), name: p.name, order: p.order, type: p.type, url: q.url || '', claimed: !!p.fee, at: now() });
  return ok({ owned: st.chips[k] });
});
route('/points_center/user/prize/claim', (q, c) => {
  const e = (prizeState(c.uid).exchanged || []).find((x) => !x.claimed && (x.order === +q.order || x.name === q.name));
  if (!e) return accountError(4005, '没有可领取的奖品');
  Object.assign(e, { claimed: true, receiver: q.receiver, phone: q.phone, address: q.address }); return ok();
});
route('/points_center/user/prize/upgrade/pack', (q, c) => {
  const st = prizeState(c.uid), cost = 100;
  if (((S.beans[c.uid] || {}).total_bean || 0) < cost) return accountError(3001, '豆子不足');
  addBeans(c.uid, -cost, 0, 'prize pack'); st.prize_pack = Math.max(st.prize_pack + 1, +q.prize_pack || 0);
  return ok({ total_bean: S.beans[c.uid].total_bean, prize_pack: st.prize_pack });
});
route('/points_center/user/prize/del/by/name', (q, c) => { const st = prizeState(c.uid); for (const t of (q.type ? [q.type] : chipTypes(c.uid))) for (const p of prizeCatalogue(t)) if (p.name === q.name) delete st.chips[chipKey(p.type, p.order)]; return ok(); });
route('/points_center/user/fee/get', (q, c) => ({ fee: prizeState(c.uid).fee }));
route('/points_center/user/exchange/phone/fee', (q, c) => {
  const st = prizeState(c.uid), charge = +q.charge || 0;
  if (!q.phone || charge <= 0) return accountError(1001, '手机号或金额错误');
  if (st.fee < charge) return accountError(4006, '话费余额不足');
  st.fee -= charge; (st.recharges = st.recharges || []).push({ phone: q.phone, charge, at: now() });
  return ok({ fee: st.fee });
});

// topics
route('/topic/user/topics/follow /topic/user/follow/multi', (q, c) => { const ids = [].concat(q.topic_id_list || q.topics || q.topic_id || []); c.me.topics = Array.from(new Set((c.me.topics || []).concat(ids.map(String)))); return ok({ topics: c.me.topics }); });
route('/topic/user/topics/unfollow', (q, c) => { const ids = [].concat(q.topic_id_list || q.topics || q.topic_id || []).map(String); c.me.topics = (c.me.topics || []).filter((t) => !ids.includes(t)); return ok({ topics: c.me.topics }); });
// topics: groups join topics and gather heat in them (gifts, sign-ins, topic score); a topic's page ranks its groups
const topicBrief = (t) => ({ topic_id: t.topic_id, id: String(t.topic_id), text: t.text, display: t.display || t.text, subroot: t.subroot || '',
  size: Object.values(S.groups).filter((g) => (g.topics || []).includes(t.topic_id)).length });   // size: the topic's groups
const topicGroups = (tid, uid) => Object.values(S.groups).filter((g) => inTopic(g, tid))
  .map((g) => ({ group: g.group, avatar: g.avatar, name: g.name, desc: g.desc, fans_count: g.members.length, size: g.members.length,
    score: (g.topic_scores || {})[tid] || 0, joined: g.members.includes(+uid) }))
  .sort((a, b) => b.score - a.score).map((x, i) => Object.assign(x, { rank: i + 1 }));
function getTopic(id) { const t = S.topics[id]; if (!t) throw new ApiError(404, 'topic not found: ' + id); return t; }
function attachTopic(g, tid) { if (!g.topics.includes(tid)) g.topics.push(tid); (g.topic_scores = g.topic_scores || {})[tid] = g.topic_scores[tid] || 0; }
function heat(g, tid, uid, n) {
  attachTopic(g, tid); g.topic_scores[tid] += n;
  const by = ((g.topic_user_scores = g.topic_user_scores || {})[tid] = g.topic_user_scores[tid] || {});
  by[uid] = (by[uid] || 0) + n;
}
route('/group/topics/post/add', (q, c) => {
  const g = getGroup(q.group), text = String(q.text || q.display || '').trim();
  if (!text) throw new ApiError(2, 'missing text');
  let t = Object.values(S.topics).find((x) => x.text === text);
  if (!t) { const id = nextId(); t = S.topics[id] = { topic_id: id, text, display: q.display || text, subroot: q.subroot || '', created_at: now() }; }
  attachTopic(g, t.topic_id);
  return ok({ topic: topicBrief(t), topics: groupView(g, c.uid).topics });
});
route('/group/topics/add', (q, c) => { const g = getGroup(q.group); [].concat(q.topics || q.topic_id || []).forEach((t) => attachTopic(g, getTopic(+t).topic_id)); return ok({ topics: groupView(g, c.uid).topics }); });
route('/group/topics/remove', (q, c) => { const g = getGroup(q.group); const out = [].concat(q.topics || q.topic_id || []).map(Number); g.topics = g.topics.filter((t) => !out.includes(t)); return ok({ topics: groupView(g, c.uid).topics }); });
route('/group/topics/get/topic', (q, c) => {
  const t = getTopic(q.topic_id), groups = topicGroups(t.topic_id, c.uid);
  return Object.assign(topicBrief(t), { score: groups.reduce((a, g) => a + g.score, 0), size: groups.length, groups,
    followed: (c.me.topics || []).includes(String(t.topic_id)) });
});
route('/group/topics/status/get', (q, c) => {
  const t = getTopic(q.topic_id), groups = topicGroups(t.topic_id, c.uid), mine = groups.find((g) => g.group === q.group);
  return Object.assign(topicBrief(t), { group: mine || null, rank: mine ? mine.rank : 0, score: mine ? mine.score : 0, size: groups.length });
});
route('/group/topics/add/score', (q, c) => {
  const g = getGroup(q.group);
  for (const t of [].concat(q.topics || q.topic_id || [])) heat(g, getTopic(+t).topic_id, c.uid, +(q.score || 1));
  return ok({ topics: groupView(g, c.uid).topics });
});
// gifts as the app's gift panel prices them: beans paid, heat given to the group in the topic
const GIFTS = { '戴王冠': [5, 15], '送花花': [3, 9], '小心心': [1, 3], '翻白眼': [2, -6] };
route('/group/score/give/gift', (q, c) => {
  const gift = GIFTS[q.gift_name], g = getGroup(q.group), t = getTopic(+q.topic_id);
  if (!gift) throw new ApiError(2, 'no such gift: ' + q.gift_name);
  if (((S.beans[c.uid] || {}).total_bean || 0) < gift[0]) return accountError(3001, '豆子不足');
  addBeans(c.uid, -gift[0], 0, 'gift ' + q.gift_name);
  heat(g, t.topic_id, c.uid, gift[1]);
  const entry = topicGroups(t.topic_id, c.uid).find((x) => x.group === g.group);
  return ok({ group: entry, rank: entry.rank, score: entry.score, total_bean: S.beans[c.uid].total_bean });
});
route('/points_center/user/points/get', (q, c) => {
  const uid = +(q.other_uid || q.uid || c.uid), list = [];
  for (const g of Object.values(S.groups)) for (const [tid, by] of Object.entries(g.topic_user_scores || {})) if (by[uid] && S.topics[tid]) {
    const x = list.find((e) => e.topic_id === +tid) || (list.push({ name: S.topics[tid].text, topic_id: +tid, total_score: 0, total_score_delta: 0,
      ugc_score: 0, ugc_score_delta: 0, pop_score: 0, pop_score_delta: 0, energy_score: 0, energy_score_delta: 0, audit_score: 0, audit_score_delta: 0,
      creative_score: 0, creative_score_delta: 0 }), list[list.length - 1]);
    x.total_score += by[uid]; x.energy_score += by[uid];
  }
  return { list };
});
route('/topic/search', (q) => ({ topics: page(Object.values(S.topics).filter((t) => t.text.includes(q.text || '')).map(topicBrief), q, (t) => t.topic_id) }));

// versions, stats
// the newest version of a channel is the highest any client of it has reported (init, sync)
route('/versions/get/by/channel', (q) => {
  const seen = Object.values(S.users).filter((u) => (u.channel || '') === (q.channel || '')).reduce((m, u) => (+u.version_code > +m.version_code ? u : m), { version_code: +q.version_code || 0, version: q.version || '' });
  return { channel: q.channel || '', version: seen.version || '', version_code: +seen.version_code, des: seen.version ? '新版本 ' + seen.version : '',
    download_url: 'https://' + UPLOAD_DOMAIN + '/apk/' + (q.channel || 'default') + '_' + seen.version_code + '.apk' };
});
route('/stats/post/user/activate/time /stats/post/user/time/length /stats/user/session/click/post', (q, c) => { records('/stats').push(Object.assign({ uid: c.uid, at: now(), path: c.path }, q)); if (records('/stats').length > 2000) records('/stats').shift(); return ok(); });

// uploads: the token names this server; the Qiniu SDK asks uc.qbox.me for its upload host first
route('/token/get', (q) => {
  const policy = { scope: q.bucket_name || 'image', deadline: Math.floor(now() / 1000) + 3600 };
  const encoded = Buffer.from(JSON.stringify(policy)).toString('base64url');
  const sign = crypto.createHmac('sha1', secret.upload_secret || 'local').update(encoded).digest('base64url');
  return { domain: UPLOAD_DOMAIN, uptoken: 'local:' + sign + ':' + encoded, bucket: policy.scope };
});
function checkUptoken(token) {
  const [, sign, encoded] = String(token || '').split(':');
  if (!encoded || crypto.createHmac('sha1', secret.upload_secret || 'local').update(encoded).digest('base64url') !== sign) return null;
  const p = JSON.parse(Buffer.from(encoded, 'base64url').toString());
  return p.deadline * 1000 > now() ? p : null;
}

// group relations, observing, member roles
const rel = () => (S.relations = S.relations || []);
route('/group/child/relation/application/send /group/parent/relation/application/send', (q, c) => {
  getGroup(q.child_group); getGroup(q.parent_group);
  const r = { id: nextId(), child_group: q.child_group, parent_group: q.parent_group, source_uid: c.uid, status: 'pending', created_at: now() };
  rel().push(r); notify(getGroup(c.path.includes('/child/') ? q.parent_group : q.child_group).host_uid, 'group_relation_apply', { source_user: userView(c.me), created_at: r.created_at, relation_type: c.path.includes('/child/') ? 'child' : 'parent', status: 0, child_group: groupBrief(S.groups[q.child_group]), parent_group: groupBrief(S.groups[q.parent_group]) }); return ok({ id: r.id });
});
route('/group/relation/application/accept /group/relation/application/refuse', (q, c) => {
  const r = rel().find((x) => x.child_group === q.child_group && x.parent_group === q.parent_group && x.status === 'pending');
  if (!r) throw new ApiError(404, 'no such application');
  r.status = c.path.endsWith('/accept') ? 'accepted' : 'refused'; return ok();
});
route('/group/relation/application/list', (q, c) => listResult(rel().filter((r) => r.status === 'pending' && [r.child_group, r.parent_group].some((g) => S.groups[g] && S.groups[g].host_uid === c.uid))
  .map((r) => Object.assign({}, r, { child_group: groupView(S.groups[r.child_group], c.uid), parent_group: groupView(S.groups[r.parent_group], c.uid) })), q));
route('/group/relation/del', (q, c) => { S.relations = rel().filter((r) => !(r.child_group === q.child_group && r.parent_group === q.parent_group)); return ok(); });
route('/group/relation/related/group/list', (q, c) => {
  const acc = rel().filter((r) => r.status === 'accepted');
  return { parents: acc.filter((r) => r.child_group === q.group).map((r) => groupView(S.groups[r.parent_group], c.uid)),
    children: acc.filter((r) => r.parent_group === q.group).map((r) => groupView(S.groups[r.child_group], c.uid)),
    list: acc.filter((r) => r.child_group === q.group || r.parent_group === q.group).map((r) => groupView(S.groups[r.child_group === q.group ? r.parent_group : r.child_group], c.uid)) };
});
route('/group/observe/more', (q, c) => { const g = getGroup(q.observer_group); g.observed = g.observed || {}; [].concat(q.observed_groups || []).forEach((o) => { getGroup(o); g.observed[o] = now(); }); return ok(); });
route('/group/unobserve', (q, c) => { const g = getGroup(q.observer_group || q.group); [].concat(q.observed_groups || q.observed_group || []).forEach((o) => delete (g.observed || {})[o]); return ok(); });
route('/group/observed/list', (q, c) => { const g = getGroup(q.observer_group || q.group); const items = Object.entries(g.observed || {}).filter(([o]) => S.groups[o]).map(([o, t]) => Object.assign(groupView(S.groups[o], c.uid), { timestamp: t }));
  const got = page(items, { limit: q.limit, start_id: q.start_timestamp }, (x) => x.timestamp); return { list: got, total: items.length }; });
route('/group/third/source/observe /group/third/source/unobserve', (q, c) => { const g = getGroup(q.observer_group || q.group); g.sources = g.sources || {}; const k = q.source || q.name || q.url; if (c.path.endsWith('/observe')) g.sources[k] = { source: k, type: q.type || '', timestamp: now() }; else delete g.sources[k]; return ok(); });
route('/group/third/source/observed/list', (q, c) => { const g = getGroup(q.observer_group || q.group); const items = Object.values(g.sources || {}); return { list: page(items, q, (x) => x.timestamp), total: items.length }; });
route('/group/active/members/set /group/active/members/unset', (q, c) => { const g = getGroup(q.group); const ts = [].concat(q.members || q.member_uid || []).map(Number); g.active = (g.active || []).filter((m) => !ts.includes(m)); if (c.path.endsWith('/set')) g.active.push(...ts); return ok(); });
route('/group/user/excellent/post /group/user/excellent/delete', (q, c) => { const u = S.users[+(q.member_uid || q.uid)]; if (!u) throw new ApiError(404, 'user not found'); u.credit = (u.credit || 0) + (c.path.endsWith('/post') ? 1 : -1); return ok({ credit: u.credit }); });
route('/group/user/award/title/list', (q, c) => { const g = getGroup(q.group);   // the group's members holding a title the group gave them
  return listResult(g.members.filter((m) => (g.titles || {})[m] && S.users[m]).map((m) => Object.assign(userView(S.users[m]), { title: { level: levelOf(m), name: g.titles[m], type: 'award' } })), q); });
route('/group/user/top /group/user/untop', (q, c) => { const t = (c.me.topped_groups = (c.me.topped_groups || []).filter((g) => g !== q.group)); if (c.path.endsWith('/top')) t.unshift(q.group); return ok({ topped_groups: t }); });
route('/group/recommend/unlike/group/post /group/recommend/unlike/author/post /group/unlike/post', (q, c) => { const u = (c.me.unliked = c.me.unliked || { groups: [], authors: [] }); if (q.group) u.groups.push(q.group); if (q.author_uid) u.authors.push(+q.author_uid); return ok(); });
// each category has a topic of its own (the app takes topic_id as the topic of the category's feed and ranking)
function categoryTopic(k) {
  let t = Object.values(S.topics).find((x) => x.category === k);
  if (!t) { const id = nextId(); t = S.topics[id] = { topic_id: id, text: k, display: k, subroot: '', category: k, created_at: now() }; }
  return t.topic_id;
}
const inTopic = (g, tid) => (g.topics || []).includes(tid) || (S.topics[tid] || {}).category === (g.category || '其他');
// the personal list offers the user's own groups and those the user may join (not blocked, not 私密), newest first
route('/group/category/all/list /group/category/list /group/category/personal/list', (q, c) => {
  const cats = {};
  for (const g of Object.values(S.groups).sort((a, b) => b.created_at - a.created_at)) if (!c.path.includes('personal') || g.members.includes(c.uid) || (!g.blocked.includes(c.uid) && g.visibility !== 'INVISIBLE')) {
    const k = g.category || '其他', x = (cats[k] = cats[k] || { category: k, name: k, topic_id: categoryTopic(k), list: [], top_post: '' });
    x.list.push(groupView(g, c.uid));
    const top = Object.values(S.legos).filter((l) => !l.deleted && l.groups.includes(g.group)).pop();
    if (top && !x.top_post) x.top_post = String(top.R);
  }
  return Object.values(cats);
});
route('/group/default/background/list', () => ({ list: Array.from(new Set(Object.values(S.groups).map((g) => g.background).filter(Boolean))).map((url) => ({ url, background: url })) }));
route('/group/map/location/get/by/position', (q, c) => ({ list: Object.values(S.groups).filter((g) => g.location && (!q.name || JSON.stringify(g.location).includes(q.name))).map((g) => Object.assign({ group: g.group, name: g.name }, typeof g.location === 'object' ? g.location : { location: g.location })) }));
// the places (LocationSearchLoader: name, address, id) that groups are set at, matching the name; one per place, paged by offset
route('/group/map/shop/list/by/name', (q) => {
  const places = {};
  for (const g of Object.values(S.groups)) if (g.location && g.location.address && g.location.address.includes(q.name || '')) places[g.location.address] = places[g.location.address] || { id: g.location.id || 0, name: g.location.address, address: g.location.location || '' };
  return Object.values(places).slice(+q.offset || 0, (+q.offset || 0) + 20);
});
const todos = () => records('/group/todo');
const todoItems = (t, list) => (list || []).map((it) => Object.assign({}, it, { id: +it.id || nextId(), tid: t.id, created_at: it.created_at || now() }));
route('/group/todo/post', (q, c) => { const t = Object.assign({}, q, { id: nextId(), uid: c.uid, created_at: now() }); delete t._raw; t.list = todoItems(t, q.list); todos().push(t); return t; });
route('/group/todo/put', (q, c) => {
  const t = todos().find((x) => x.id === +q.id); if (!t) throw new ApiError(404, 'todo list not found');
  Object.assign(t, q, { id: t.id, uid: t.uid, created_at: t.created_at }); delete t._raw; t.list = todoItems(t, q.list); return t;
});
route('/group/todo/item/put', (q, c) => {
  const item = q.item || {}, t = todos().find((x) => x.id === +item.tid); if (!t) throw new ApiError(404, 'todo list not found');
  const it = t.list.find((x) => x.id === +item.id); if (!it) throw new ApiError(404, 'todo item not found');
  Object.assign(it, item, { id: it.id, tid: t.id });
  for (const l of Object.values(S.legos)) {   // the posts that carry the list show its items as they are now
    const R = String(l.R).split('||').map((row) => { let r; try { r = JSON.parse(row); } catch (e) { return row; } return r && r.type === 'todo' && +r.id === t.id ? JSON.stringify(Object.assign(r, { list: t.list })) : row; }).join('||');
    if (R !== l.R) l.R = l.answer = R;
  }
  return it;
});
// the colour cards (彩笺) of the post editor: each style's id, background and text colours (as Color.parseColor reads them), no images
const BOARD_STYLES = [['#ff7a00', '#ffffff'], ['#ff4d6d', '#ffffff'], ['#4a90e2', '#ffffff'], ['#2bb673', '#ffffff'], ['#8e5cf7', '#ffffff'], ['#ffe066', '#424242'], ['#f1f3f5', '#424242'], ['#333333', '#ffffff']]
  .map(([bg, text], i) => ({ id: i + 1, bg_color: bg, text_color: text, color_url: '', bg_url: '' }));
route('/group/text/lego/style/get', () => ({ list: BOARD_STYLES }));

// feeds, bots, contacts, sharing
// the recommend feed: newest audited posts, by topic when given, 10 at a time. The app's refresh (its context asks
// user_drag_up_with_group) starts the feed anew; other requests go on after the posts this user was sent, and an empty list ends the feed
route('/chat/recommend/card/list /chat/recommend/card/list/by/topic', (q, c) => {
  const sent = (c.me.recommended = c.me.recommended || {}), key = q.topic_id || 0;
  if (!sent[key] || [].concat(q.context || []).some((h) => h && h.asker === 'user_drag_up_with_group')) { sent[key] = []; c.me.related = {}; }
  const topical = (l) => !q.topic_id || l.groups.some((g) => S.groups[g] && inTopic(S.groups[g], +q.topic_id));
  const r = sessions((l) => l.audited && !sent[key].includes(l.lego_id) && !((c.me.unliked || {}).authors || []).includes(l.uid) && topical(l), Object.assign({ limit: 10 }, q), c.uid);
  sent[key].push(...r.sessions.map((x) => x.lego_id));
  return r;
});
// a feed card's 为你推荐 row (text: the post's group, limit 4): groups the user may join, as a list; each call goes on after the groups
// this user was offered for the post since the feed started, and a short list ends the row
route('/group/related/list', (q, c) => {
  const had = ((c.me.related = c.me.related || {})[q.lego_id] = c.me.related[q.lego_id] || []);
  const got = Object.values(S.groups).filter((g) => g.group !== q.text && !had.includes(g.group) && joinable(g, c)).slice(0, +q.limit || 4);
  had.push(...got.map((g) => g.group));
  return got.map((g) => groupView(g, c.uid));
});
// the GIF search (WaGifPlugin): C is a JSON array of the keyword; the images of the posts whose text holds it, each as R: its text || the image
route('/lego/engine/neighbors', (q, c) => {
  let words; try { words = [].concat(JSON.parse(q.C)); } catch (e) { words = [].concat(q.C || []); }
  const row = (r) => { try { const o = JSON.parse(r); if (o && typeof o === 'object') return o; } catch (e) { /* plain text */ } return { text: r }; };
  const found = [];
  for (const l of Object.values(S.legos).filter((x) => !x.deleted)) {
    const rows = String(l.R || '').split('||').filter(Boolean).map(row), text = rows.map((r) => r.text || '').join(' ');
    if (words.some((w) => w && text.includes(w))) rows.filter((r) => r.src).forEach((r) => found.push({ R: JSON.stringify({ text }) + '||' + JSON.stringify({ src: r.src, width: r.width, height: r.height }) }));
  }
  return found.slice(0, +q.size || 15);
});
route('/legobot/user/topic/get', (q, c) => ({ topics: (c.me.topics || []).map((t) => S.topics[t] || { topic_id: +t }) }));
route('/legobot/images/find', (q) => ({ list: Object.entries(S.files).filter(([k, f]) => /^image\//.test(f.type) && (!q.keywords || k.includes(q.keywords))).map(([k]) => ({ url: 'https://' + UPLOAD_DOMAIN + '/' + k })) }));
route('/topic/map/root/sub/list /topic/map/root/sub/tag/list', (q) => {
  const roots = {};
  for (const t of Object.values(S.topics)) (roots[t.subroot || '话题'] = roots[t.subroot || '话题'] || []).push(topicBrief(t));
  return Object.entries(roots).map(([root, sub]) => ({ root, sub }));
});
route('/profile/user/career/list', () => ({ list: CAREERS }));
route('/profile/user/recommend/chat/select/post', (q, c) => { (c.me.selected = c.me.selected || []).push(+(q.member_uid || q.target_uid)); return ok(); });
// status as the contacts list reads it: 1 may be invited, 2 invited, 3 may be added as a friend, 4 already a friend
route('/profile/user/contacts/post', (q, c) => { const list = [].concat(q.contacts || []); c.me.contacts = list; const invited = records('/invites').filter((r) => r.uid === c.uid).map((r) => r.phone);
  return list.map((x) => { const cu = S.phones[x.phone] || 0, u = S.users[cu] || {}; return { uid: c.uid, phone: x.phone, contact_uid: cu, name: x.name || u.name || '', avatar: u.avatar || '',
    status: !cu ? (invited.includes(x.phone) ? 2 : 1) : (S.friends[c.uid] || {})[cu] ? 4 : 3 }; }).filter((x) => x.contact_uid !== c.uid); });
route('/profile/user/contacts/invite', (q, c) => { records('/invites').push({ id: nextId(), uid: c.uid, phone: q.phone, created_at: now() }); return ok(); });
// a greeting on a privity card (uid, msg_id): recorded in the card's claps; the room hears of the first and the second
route('/arena/user/privity/claps/post', (q, c) => {
  const m = S.messages.find((x) => x.msg_id === +q.msg_id && x.content.content_type === 'privity_score_upgrade');
  if (!m) throw new ApiError(404, 'privity card not found: ' + q.msg_id);
  const card = JSON.parse(m.content.R), uid = +(q.uid || c.uid);
  if (!card.claps.includes(uid)) {
    card.claps.push(uid); m.content.R = JSON.stringify(card);
    systemMessage(m.room, { content_type: card.claps.length === 1 ? 'privity_first_claps' : 'privity_second_claps',
      R: ((S.users[uid] || {}).name || '') + (card.claps.length === 1 ? '打了个招呼' : '也打了招呼'), refer_msg_id: m.msg_id }, 'userbot_' + uid);
  }
  return ok({ claps: card.claps });
});
route('/bee/ghost/brick/post', (q, c) => { const r = Object.assign({}, q, { id: nextId(), uid: c.uid, created_at: now() }); records('/bee/ghost').push(r); return ok(r); });
route('/bee/ghost/getRelation', (q, c) => ({ list: records('/bee/ghost').filter((r) => r.uid === c.uid || String(r.group || '') === String(q.group || '-')) }));
// a shared link as the post editor loads it (R): a news row with the link's title and address
const newsRow = (url, title) => JSON.stringify({ title: title || url, url });
// a share answers the editor's R: the shared text (an article's without its tags) and then each of its links
route('/third/share /share/from/third/party/by/text', (q, c) => {
  const r = { id: nextId(), uid: c.uid, text: q.text || q.url || q.content || q._raw || '', created_at: now() }; records('/share').push(r);
  const urls = String(r.text).match(/https?:\/\/[^\s"'<>]+/g) || [], text = String(r.text).replace(/<[^>]*>/g, ' ').replace(/https?:\/\/[^\s"'<>]+/g, '').trim();
  return ok({ id: r.id, urls, R: [text].concat(urls.map((u) => newsRow(u))).filter(Boolean).join('||') });
});
route('/third/share/link/title/fetch', (q) => { const l = Object.values(S.legos).find((x) => String(x.R).includes(q.url || '-')); const title = l ? String(l.R).slice(0, 40) : q.url; return { url: q.url, title, R: newsRow(q.url, title) }; });
route('/share/dialog/list', (q, c) => records('/share').filter((r) => r.uid === c.uid).slice(-20).reverse());
route('/video/lego/link/extract', (q) => { const m = String(q.url || q.text || q.link || (S.legos[q.lego_id] || {}).R || '').match(/https?:\/\/[^\s"']+/); if (!m) return accountError(5001, '没有找到视频链接'); return { url: m[0], video_url: m[0] }; });
route('/source/get/by/name', (q) => { const f = Object.keys(S.files).find((k) => k === q.name || k.endsWith('/' + q.name)); return f ? { name: q.name, url: 'https://' + UPLOAD_DOMAIN + '/' + f } : null; });
route('/script/latest/fetch', (q) => { const f = S.files['script/' + (q.file || '')]; return f ? { file: q.file, url: 'https://' + UPLOAD_DOMAIN + '/script/' + q.file, version: f.at } : null; });

// ---- HTTP plumbing ----
function parseMultipart(buf, type) {
  const b = /boundary="?([^";]+)"?/.exec(type); if (!b) return {};
  const parts = {}, sep = Buffer.from('--' + b[1]);
  let i = buf.indexOf(sep);
  while (i >= 0) {
    const next = buf.indexOf(sep, i + sep.length); if (next < 0) break;
    const part = buf.subarray(i + sep.length + 2, next - 2);
    const h = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, h).toString(), body = part.subarray(h + 4);
    const name = /name="([^"]*)"/.exec(head);
    if (name) parts[name[1]] = /filename=/.test(head) ? { file: body, type: (/Content-Type:\s*(\S+)/i.exec(head) || [])[1] } : body.toString();
    i = next;
  }
  return parts;
}
function send(res, code, obj, headers) {
  const body = Buffer.from(typeof obj === 'string' ? obj : JSON.stringify(obj));
  res.writeHead(code, Object.assign({ 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length }, headers || {}));
  res.end(body);
}
function handleUpload(req, res, buf) {
  const parts = parseMultipart(buf, req.headers['content-type'] || '');
  const reqid = crypto.randomBytes(8).toString('hex');
  if (!checkUptoken(parts.token)) return send(res, 401, { error: 'bad token' }, { 'X-Reqid': reqid });
  if (!parts.file || !parts.file.file) return send(res, 400, { error: 'file missing' }, { 'X-Reqid': reqid });
  send(res, 200, storeFile(parts.key || crypto.createHash('sha1').update(parts.file.file).digest('hex'), parts.file.file, parts.file.type), { 'X-Reqid': reqid });
}
// the SDK's resumable upload for large files: /mkblk and /bput fill blocks, /mkfile joins them under the key
const blocks = {};
const crc32 = require('zlib').crc32 || ((b) => {   // zlib.crc32 is in Node 20.15+; the same CRC-32 by hand otherwise
  let c = ~0; for (const x of b) { c ^= x; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1)); } return (~c) >>> 0;
});
function storeFile(key, data, type) {
  const name = crypto.createHash('sha1').update(key).digest('hex');
  fs.writeFileSync(path.join(DATA, 'files', name), data);
  S.files[key] = { name, type: type || 'application/octet-stream', size: data.length, at: now() };
  save();
  return { key, hash: crypto.createHash('sha1').update(data).digest('base64url') };
}
function handleResumable(req, res, p, buf) {
  const reqid = crypto.randomBytes(8).toString('hex'), hdr = { 'X-Reqid': reqid };
  if (!checkUptoken(String(req.headers.authorization || '').replace(/^UpToken\s+/, ''))) return send(res, 401, { error: 'bad token' }, hdr);
  const seg = p.split('/').slice(1);
  const answer = (ctx) => send(res, 200, { ctx, checksum: '', crc32: crc32(buf), offset: blocks[ctx].length, host: 'https://' + UPLOAD_HOST, expired_at: Math.floor(now() / 1000) + 3600 }, hdr);
  if (seg[0] === 'mkblk') { const ctx = crypto.randomBytes(12).toString('base64url'); blocks[ctx] = buf; return answer(ctx); }
  if (seg[0] === 'bput') {
    const ctx = seg[1];
    if (!blocks[ctx] || blocks[ctx].length !== +seg[2]) return send(res, 400, { error: 'bad offset' }, hdr);
    blocks[ctx] = Buffer.concat([blocks[ctx], buf]); return answer(ctx);
  }
  const opts = {}; for (let i = 2; i + 1 < seg.length; i += 2) opts[seg[i]] = Buffer.from(seg[i + 1], 'base64url').toString();
  const ctxs = buf.toString().split(',').filter(Boolean);
  if (ctxs.some((x) => !blocks[x])) return send(res, 400, { error: 'unknown ctx' }, hdr);
  const data = Buffer.concat(ctxs.map((x) => blocks[x]));
  ctxs.forEach((x) => delete blocks[x]);
  if (data.length !== +seg[1]) return send(res, 400, { error: 'size mismatch' }, hdr);
  send(res, 200, storeFile(opts.key || crypto.createHash('sha1').update(data).digest('hex'), data, opts.mimeType), hdr);
}
function handle(req, res) {
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => {
    const buf = Buffer.concat(chunks);
    const url = new URL(req.url, 'http://local');
    const p = url.pathname.replace(/\/+$/, '') || '/';
    try {
      if (p === '/v2/query') {   // Qiniu zone query: every upload goes to this server
        const hosts = { main: [UPLOAD_HOST], backup: [UPLOAD_HOST] };
        return send(res, 200, { ttl: 86400, up: { acc: hosts, src: hosts, old_acc: hosts, old_src: hosts }, io: { src: { main: [UPLOAD_DOMAIN] } } });
      }
      if (req.method === 'POST' && p === '/' && /multipart/.test(req.headers['content-type'] || '')) return handleUpload(req, res, buf);
      if (req.method === 'POST' && /^\/(mkblk|bput|mkfile)\//.test(p)) return handleResumable(req, res, p, buf);
      const file = S.files[decodeURIComponent(p.slice(1))];
      if (file && req.method === 'GET') {
        const data = fs.readFileSync(path.join(DATA, 'files', file.name));
        res.writeHead(200, { 'Content-Type': file.type, 'Content-Length': data.length }); return res.end(data);
      }
      if (p === '/_local/vcode') {   // for tests on this machine: the code an SMS would carry
        const v = S.vcodes[url.searchParams.get('phone')];
        return send(res, 200, { err_no: v ? 0 : 1, err_msg: v ? 'success' : 'no code', result: v ? { code: v.code } : null });
      }
      const fn = R[p];
      if (!fn) return send(res, 404, { err_no: 404, err_msg: 'no such path: ' + p, result: null });
      const q = Object.fromEntries(url.searchParams);
      const text = buf.toString('utf8');
      if (text) {
        let body;
        try { body = JSON.parse(text); } catch (e) { body = /=/.test(text) ? Object.fromEntries(new URLSearchParams(text)) : { _raw: text }; }
        if (body && typeof body === 'object' && !Array.isArray(body)) Object.assign(q, body); else q._raw = body;
      }
      const token = req.headers.token || '';
      const c = { path: p, token };
      const open = /^\/user\/(init|vcode\/get|app\/login|app\/register|app\/reset|login\/with|third\/party\/login|phone\/available)/.test(p) || p === '/arena/server/address/get' || p === '/token/get' || p === '/versions/get/by/channel'
        || p === '/profile/user/device_info/post';   // its uid is inside the sealed data
      if (token && !S.tokens[token] && !open) return send(res, 200, { err_no: 0, err_msg: 'success', result: accountError(303301, '登录已过期，请重新登录') });
      c.uid = token && S.tokens[token] ? S.tokens[token] : +(q.uid || q.source_uid || q.founder_uid || q.auditor_uid || 0);
      c.me = S.users[c.uid];
      const readOnly = /\/(list|get|search|fetch|status|check|all)(\/|$)/.test(p) && !/\/(post|put|add|del|send|join|leave|accept)(\/|$)/.test(p);
      if (!c.me && readOnly) c.me = { uid: 0, name: '' };   // a caller with no user yet may read, not write
      if (!c.me && !open && !/^\/(stats|versions|token)\//.test(p)) throw new ApiError(401, 'unknown uid: ' + (q.uid || ''));
      const result = fn(q, c);
      save();
      send(res, 200, { err_no: 0, err_msg: 'success', result: result === undefined ? null : result });
    } catch (e) {
      if (!(e instanceof ApiError)) console.error(p, e);
      send(res, 200, { err_no: e.no || 500, err_msg: e.message, result: null });
    }
  });
}

// ---- TLS certificate naming every host of the app (made once with openssl) ----
const HOSTS = fs.readFileSync(path.join(DIR, 'hosts'), 'utf8').split(/\r?\n/).filter((l) => /^127\.0\.0\.1\s/.test(l))
  .flatMap((l) => l.split(/\s+/).slice(1)).filter(Boolean);
function certificate() {
  const key = path.join(DATA, 'server.key'), crt = path.join(DATA, 'server.crt'), names = path.join(DATA, 'server.names');
  const want = HOSTS.join(',');
  if (!fs.existsSync(crt) || !fs.existsSync(names) || fs.readFileSync(names, 'utf8') !== want) {
    execFileSync('/usr/bin/openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '3650', '-keyout', key, '-out', crt,
      '-subj', '/CN=chatbot.api.example/O=local test server', '-addext', 'subjectAltName=' + HOSTS.map((h) => 'DNS:' + h).join(',') + ',IP:127.0.0.1'], { stdio: 'ignore' });
    fs.writeFileSync(names, want);
    // the same certificate as a Java trust store, for clients that check trust (best effort: needs keytool)
    const store = path.join(DATA, 'truststore.p12');
    fs.rmSync(store, { force: true });
    try { execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'local-server', '-file', crt, '-keystore', store, '-storetype', 'PKCS12', '-storepass', 'changeit'], { stdio: 'ignore' }); } catch (e) { /* no JDK here */ }
  }
  return { key: fs.readFileSync(key), cert: fs.readFileSync(crt) };
}

// ---- Socket.IO: the lab chat (register, enter, rolling, message, withdraw -> message_withdrew) ----
let relay = () => {};   // (room, message, event): sends to the room's members once the socket server is up
function startSocket() {
  const server = http.createServer((req, res) => send(res, 404, { err_no: 404, err_msg: 'socket.io only' }));
  const io = require('socket.io')(server, { serveClient: false });
  const parse = (a) => { if (typeof a === 'string') { try { return JSON.parse(a); } catch (e) { return {}; } } return a || {}; };
  // one send to the union of rooms, so a socket in several of them gets it once; `from` (a socket) is left out
  const toRooms = (names, event, msg, from) => { let t = from || io; for (const n of names) t = t.to(n); t.emit(event, msg); };
  const toMembers = (room, msg, event, from) => toRooms((S.rooms[room] ? S.rooms[room].members.map((m) => 'uid_' + m) : []).concat('room_' + room), event, msg, from);
  relay = toMembers;
  io.on('connection', (socket) => {
    socket.on('register', (a) => { a = parse(a); if (a.uid) { socket.uid = +a.uid; socket.join('uid_' + a.uid); } });
    socket.on('app_start', (a) => { a = parse(a); if (S.users[a.uid]) S.users[a.uid].online = true; });
    socket.on('app_end', (a) => { a = parse(a); if (S.users[a.uid]) S.users[a.uid].online = false; });
    socket.on('enter', (a) => { a = parse(a); const room = a.room || a.room_id || (a.legoid ? 'lego_' + a.legoid : ''); if (room) { socket.join('room_' + room); socket.room = room; } });
    socket.on('rolling', (a) => {   // e.g. "typing" on a post: to those in its room and to its author
      a = parse(a); const l = S.legos[a.legoid], room = a.legoid ? 'lego_' + a.legoid : socket.room;
      if (room) toRooms(['room_' + room].concat(l ? ['uid_' + l.uid] : []), 'rolling', a, socket);
    });
    socket.on('message', (a, ack) => {   // the sender learns the stored message (its msg_id) through the ack
      a = parse(a);
      if (!a.room || !a.content) return;
      const from = a.content.from || 'userbot_' + (socket.uid || 0);
      try { roomOf(a.room); } catch (e) { return; }
      const r = S.rooms[a.room];
      if (socket.uid && !r.members.includes(socket.uid)) return;
      if (r.type === 'private' && r.members.some((m) => (S.blocked[m] || {})[socket.uid])) return;   // blocked by the other side
      const m = addMessage(a.room, from, a.content.data, a.type, a.created_at);
      m.content = Object.assign({}, a.content, m.content);   // the content's other fields (content_type, R, ...) travel with it
      save();
      toMembers(a.room, m, 'message', socket);
      if (typeof ack === 'function') ack(m);
    });
    socket.on('withdraw', (a) => {
      a = parse(a);
      const m = S.messages.find((x) => x.msg_id === +a.msg_id && x.room === a.room);
      if (!m || m.content.from !== a.from) return;
      m.type = 'withdrew'; m.withdrawn_at = now(); save();
      toMembers(a.room, Object.assign({}, m, { type: 'withdrew' }), 'message_withdrew');
    });
  });
  server.listen(SOCKET_PORT, BIND, () => console.log('socket.io on ' + BIND + ':' + SOCKET_PORT));
}

https.createServer(certificate(), handle).listen(HTTPS_PORT, BIND, () => console.log('https on ' + BIND + ':' + HTTPS_PORT));
http.createServer(handle).listen(HTTP_PORT, BIND, () => console.log('http on ' + BIND + ':' + HTTP_PORT));
startSocket();
console.log(Object.keys(R).length + ' paths served; state in ' + STATE_FILE);
