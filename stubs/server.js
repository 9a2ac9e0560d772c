// Stand-in for the Supabase platform (auth, REST/RPC, Realtime) for local runs and tests; not the real service.
// Over a fresh local PostgreSQL (start.sh): anonymous sign-in, PostgREST-style reads and RPC, Realtime postgres_changes.
'use strict';
const http = require('http'), crypto = require('crypto'), fs = require('fs'), path = require('path');
const { Pool, Client } = require('pg');
const { WebSocketServer } = require('ws');

const env = process.env;
const PORT = +(env.AA_SUPABASE_PORT || 54321), TTL = 3600;
const ANON = env.AA_ANON_KEY || 'local-anon-key';
const SECRET = env.AA_JWT_SECRET || 'aa-local-jwt-secret-for-the-stand-in-only';
const SCHEMA = env.AA_SCHEMA_FILE || path.join(__dirname, '..', 'supabase', 'schema.sql');
const PG = { host: '127.0.0.1', port: +(env.AA_PG_PORT || 54322), user: 'postgres', database: 'postgres', options: '-c TimeZone=UTC' };

// What the Supabase platform itself provides and the project's schema relies on.
const BOOT = `create role anon nologin noinherit;
create role authenticated nologin noinherit;
create publication supabase_realtime;
create schema auth;
create table auth.users (id uuid primary key default gen_random_uuid(), created_at timestamptz not null default now());
create or replace function auth.uid() returns uuid language sql stable
  as $f$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $f$;
grant usage on schema auth, public to anon, authenticated;
grant execute on all functions in schema auth to anon, authenticated;
alter default privileges in schema public grant all on tables to anon, authenticated; -- as Supabase does: RLS guards rows
alter default privileges in schema public grant all on sequences to anon, authenticated;
create schema realtime;
create or replace function realtime.aa_notify() returns trigger language plpgsql as $f$ begin
  perform pg_notify('aa_realtime', json_build_object('schema', TG_TABLE_SCHEMA, 'table', TG_TABLE_NAME, 'type', TG_OP,
    'record', to_jsonb(NEW), 'old_record', to_jsonb(OLD))::text);
  return null;
end $f$;`;

const pool = new Pool({ ...PG, max: 10 });
pool.on('error', e => console.error('pg pool:', e.message));
const q = id => '"' + String(id).replace(/"/g, '""') + '"';
const now = () => Math.floor(Date.now() / 1000);
const fail = (status, body) => Object.assign(new Error(body.message || body.error_description), { status, body });
const pgErr = (status, code, message) => fail(status, { code, details: null, hint: null, message });
const statusOf = c => !/^[0-9A-Z]{5}$/.test(c || '') ? 500 : c === '42501' ? 403 : c === '42P01' ? 404 : /^2350[35]$/.test(c) ? 409 : 400;

function send(res, status, body) {
  const text = body === undefined ? '' : typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, text ? { 'Content-Type': 'application/json; charset=utf-8' } : {});
  res.end(text);
}

const readJson = req => new Promise((ok, ko) => {
  let s = '';
  req.setEncoding('utf8').on('data', d => { s += d; if (s.length > 1e6) req.destroy(); });
  req.on('end', () => { try { ok(s.trim() ? JSON.parse(s) : {}); } catch { ko(pgErr(400, 'PGRST102', 'Empty or invalid json')); } });
  req.on('error', ko);
});

// ---- Auth: HS256 access tokens; opaque refresh tokens, kept in memory and rotated on use.
const b64 = x => Buffer.from(JSON.stringify(x)).toString('base64url');
const hmac = s => crypto.createHmac('sha256', SECRET).update(s).digest();
const refreshTokens = new Map(); // token -> user id

function verifyJwt(token) {
  const [h, p, s] = String(token).split('.');
  let claims;
  try {
    if (s !== hmac(h + '.' + p).toString('base64url')) throw 0;
    if (JSON.parse(Buffer.from(h, 'base64url')).alg !== 'HS256') throw 0;
    claims = JSON.parse(Buffer.from(p, 'base64url'));
  } catch { throw pgErr(401, 'PGRST301', 'invalid JWT'); }
  if (!(claims.exp > now())) throw pgErr(401, 'PGRST301', 'JWT expired');
  if (!claims.sub) throw pgErr(401, 'PGRST301', 'invalid JWT');
  return claims;
}

function issueSession(res, user) {
  const iat = now(), exp = iat + TTL, refresh = crypto.randomBytes(24).toString('base64url');
  refreshTokens.set(refresh, user.id);
  const head = b64({ alg: 'HS256', typ: 'JWT' }) + '.' + b64({ aud: 'authenticated', exp, iat, iss: `http://127.0.0.1:${PORT}/auth/v1`,
    sub: user.id, role: 'authenticated', is_anonymous: true, session_id: crypto.randomUUID() });
  send(res, 200, { access_token: head + '.' + hmac(head).toString('base64url'), token_type: 'bearer', expires_in: TTL,
    expires_at: exp, refresh_token: refresh, user: { id: user.id, aud: 'authenticated', role: 'authenticated',
      app_metadata: { provider: 'anonymous', providers: ['anonymous'] }, user_metadata: {},
      created_at: user.created_at, updated_at: user.created_at, is_anonymous: true } });
}

async function auth(req, res, p, u) {
  const body = await readJson(req);
  if (req.method === 'POST' && p === '/auth/v1/signup') { // anonymous sign-in: {"data":{}}
    return issueSession(res, (await pool.query('insert into auth.users default values returning id, created_at')).rows[0]);
  }
  if (req.method !== 'POST' || p !== '/auth/v1/token') throw fail(404, { message: 'Not found' });
  if (u.searchParams.get('grant_type') !== 'refresh_token') throw fail(400, { error: 'unsupported_grant_type', error_description: 'grant_type' });
  const token = String(body.refresh_token), id = refreshTokens.get(token);
  refreshTokens.delete(token);
  const user = id && (await pool.query('select id, created_at from auth.users where id = $1', [id])).rows[0];
  if (!user) throw fail(400, { error: 'invalid_grant', error_description: 'Invalid Refresh Token' });
  issueSession(res, user);
}

// ---- REST: one statement in a transaction as role authenticated with the JWT claims set, like PostgREST.
async function asUser(claims, sql, vals) {
  const c = await pool.connect();
  try {
    await c.query('begin');
    const r = await c.query(`select set_config('request.jwt.claim.sub', $1, true), set_config('request.jwt.claims', $2, true), exists (select from auth.users where id::text = $1) known`, [claims.sub, JSON.stringify(claims)]);
    if (!r.rows[0].known) throw pgErr(401, 'PGRST301', 'invalid JWT: unknown user'); // e.g. a token from before a fresh start
    await c.query('set local role authenticated');
    const out = await c.query(sql, vals);
    await c.query('commit');
    return out.rows[0];
  } catch (e) {
    await c.query('rollback').catch(() => {});
    throw e;
  } finally { c.release(); }
}

function filterSql(col, v, vals) { // col=eq.value | col=is.null, the filters the app sends
  if (v === 'is.null') return `${col} is null`;
  if (v.startsWith('eq.')) return `${col} = $${vals.push(v.slice(3))}`;
  throw pgErr(400, 'PGRST100', `failed to parse filter (${v})`);
}

async function read(res, rel, u, claims) { // GET /rest/v1/<table or view>?select=&<col>=<op>.<v>&order=&limit=
  const cols = (await pool.query(`select column_name c from information_schema.columns
    where table_schema = 'public' and table_name = $1`, [rel])).rows.map(r => r.c);
  if (!cols.length) throw pgErr(404, '42P01', `relation "public.${rel}" does not exist`);
  const col = c => { if (!cols.includes(c = c.trim())) throw pgErr(400, '42703', `column ${rel}.${c} does not exist`); return q(c); };
  const vals = [], where = [];
  let sel = '*', order = '', tail = '';
  for (const [k, v] of u.searchParams) {
    if (k === 'select') sel = v.trim() === '*' ? '*' : v.split(',').map(col).join(', ');
    else if (k === 'order') {
      const [c, dir = 'asc'] = v.split('.');
      if (!/^(asc|desc)$/.test(dir)) throw pgErr(400, 'PGRST100', `failed to parse order (${v})`);
      order = ` order by ${col(c)} ${dir}`;
    } else if (k === 'limit') {
      if (!/^\d+$/.test(v)) throw pgErr(400, 'PGRST100', `failed to parse limit (${v})`);
      tail = ` limit ${v}`;
    } else where.push(filterSql(col(k), v, vals));
  }
  const sql = `select coalesce(json_agg(t), '[]')::text r from (select ${sel} from public.${q(rel)}` +
    `${where.length ? ' where ' + where.join(' and ') : ''}${order}${tail}) t`;
  send(res, 200, (await asUser(claims, sql, vals)).r);
}

async function rpc(req, res, fn, claims) { // POST /rest/v1/rpc/<fn> with the named arguments as a JSON object
  const body = await readJson(req);
  if (!body || typeof body !== 'object' || Array.isArray(body)) throw pgErr(400, 'PGRST102', 'Expected a JSON object');
  const keys = Object.keys(body);
  const f = (await pool.query(`select p.proargnames names,
      array(select format_type(t, null) from unnest(p.proargtypes::oid[]) with ordinality a(t, i) order by i) types
    from pg_proc p where p.pronamespace = 'public'::regnamespace and p.proname = $1 and p.prokind = 'f'`, [fn])).rows[0];
  if (!f || !keys.every(k => (f.names || []).includes(k))) {
    throw pgErr(404, 'PGRST202', `Could not find the function public.${fn}(${keys.join(', ')}) in the schema cache`);
  }
  const vals = [];
  const args = keys.map(k => { // each value cast to the declared type: JSON arrays -> SQL arrays, objects -> json
    const t = f.types[f.names.indexOf(k)], v = body[k];
    return `${q(k)} => $${vals.push(v !== null && typeof v === 'object' && !Array.isArray(v) ? JSON.stringify(v) : v)}::${t}`;
  });
  send(res, 200, (await asUser(claims, `select to_json(public.${q(fn)}(${args.join(', ')}))::text r`, vals)).r ?? 'null');
}

async function handle(req, res) {
  const u = new URL(req.url, 'http://localhost'), p = u.pathname.replace(/\/+$/, '');
  if (p === '/auth/v1/health') return send(res, 200, { status: 'ok' });
  const key = req.headers.apikey || u.searchParams.get('apikey');
  u.searchParams.delete('apikey');
  if (key !== ANON) throw fail(401, { message: key ? 'Invalid API key' : 'No API key found in request' });
  if (p.startsWith('/auth/v1/')) return auth(req, res, p, u);
  const m = /^\/rest\/v1\/(rpc\/)?([^/]+)$/.exec(p);
  if (!m || req.method !== (m[1] ? 'POST' : 'GET')) throw fail(404, { message: 'Not found' });
  const tok = (/^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '') || [])[1];
  if (!tok) throw pgErr(401, 'PGRST301', 'invalid JWT: no bearer token');
  const claims = verifyJwt(tok), name = decodeURIComponent(m[2]);
  return m[1] ? rpc(req, res, name, claims) : read(res, name, u, claims);
}

// ---- Realtime: Phoenix channels, vsn 1.0.0 JSON object frames, postgres_changes only.
const sockets = new Set(), columns = new Map();
let nextId = 0;

function out(ws, topic, event, payload, ref = null) {
  if (ws.readyState === 1) ws.send(JSON.stringify({ topic, event, payload, ref }));
}

function onFrame(ws, data) {
  const m = JSON.parse(data), { topic, event, ref = null } = m;
  if (topic === 'phoenix' && event === 'heartbeat') return out(ws, topic, 'phx_reply', { status: 'ok', response: {} }, ref);
  if (event === 'phx_leave') return void ws.topics.delete(topic);
  if (event !== 'phx_join') return; // access_token, broadcast, presence: no answer needed
  const subs = [], reply = [];
  for (const c of m.payload?.config?.postgres_changes || []) {
    const f = c.filter ? /^([^=]+)=eq\.(.*)$/s.exec(c.filter) : [];
    if (!f) return out(ws, topic, 'phx_reply', { status: 'error', response: { reason: `Unsupported filter: ${c.filter}` } }, ref);
    subs.push({ id: ++nextId, schema: c.schema || 'public', table: c.table || '*', event: String(c.event || '*').toUpperCase(), col: f[1], val: f[2] });
    reply.push({ ...c, id: nextId });
  }
  ws.topics.set(topic, subs);
  out(ws, topic, 'phx_reply', { status: 'ok', response: { postgres_changes: reply } }, ref);
}

function onChange(n) { // a committed row change from realtime.aa_notify()
  const m = JSON.parse(n.payload), record = m.record || {}, old = m.old_record || {}, row = m.type === 'DELETE' ? old : record;
  const data = { schema: m.schema, table: m.table, type: m.type, commit_timestamp: new Date().toISOString(),
    columns: columns.get(m.schema + '.' + m.table) || [], record, old_record: old, errors: null };
  const str = v => v == null ? null : typeof v === 'object' ? JSON.stringify(v) : String(v);
  for (const ws of sockets) {
    for (const [topic, subs] of ws.topics) {
      const ids = subs.filter(s => s.schema === m.schema && (s.table === '*' || s.table === m.table)
        && (s.event === '*' || s.event === m.type) && (!s.col || str(row[s.col]) === s.val)).map(s => s.id);
      if (ids.length) out(ws, topic, 'postgres_changes', { ids, data });
    }
  }
}

async function main() {
  await pool.query(BOOT);
  if (!fs.existsSync(SCHEMA)) console.warn(`no schema file at ${SCHEMA}; serving without the app schema`);
  else {
    const text = fs.readFileSync(SCHEMA, 'utf8');
    await pool.query(text).catch(e => {
      console.error(`loading ${SCHEMA} failed at line ${e.position ? text.slice(0, +e.position).split('\n').length : '?'}: ${e.code} ${e.message}`);
      process.exit(1);
    });
    console.log(`loaded ${SCHEMA}`);
  }
  const pub = (await pool.query(`select t.schemaname s, t.tablename t,
      coalesce((select json_agg(json_build_object('name', c.column_name, 'type', c.udt_name) order by c.ordinal_position)
        from information_schema.columns c where c.table_schema = t.schemaname and c.table_name = t.tablename), '[]') cols
    from pg_publication_tables t where t.pubname = 'supabase_realtime'`)).rows;
  for (const { s, t, cols } of pub) {
    await pool.query(`create trigger aa_realtime after insert or update or delete on ${q(s)}.${q(t)} for each row execute function realtime.aa_notify()`);
    columns.set(s + '.' + t, cols);
  }
  console.log(`realtime on: ${pub.map(r => r.s + '.' + r.t).join(', ') || '(none)'}`);
  const listener = new Client(PG);
  listener.on('error', e => { console.error('pg listener:', e.message); process.exit(1); });
  listener.on('notification', onChange);
  await listener.connect();
  await listener.query('listen aa_realtime');

  const server = http.createServer((req, res) => handle(req, res).catch(e => {
    if (!e.status && !e.code) console.error(e);
    send(res, e.status || statusOf(e.code), e.body || { code: e.code ?? null, details: e.detail ?? null, hint: e.hint ?? null, message: e.message });
  }));
  const wss = new WebSocketServer({ noServer: true });
  server.on('upgrade', (req, sock, head) => {
    const u = new URL(req.url, 'http://localhost');
    const bad = u.pathname.replace(/\/+$/, '') !== '/realtime/v1/websocket' ? '404 Not Found'
      : (u.searchParams.get('apikey') || req.headers.apikey) !== ANON ? '401 Unauthorized' : null;
    if (bad) return sock.end(`HTTP/1.1 ${bad}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n`);
    wss.handleUpgrade(req, sock, head, ws => {
      ws.topics = new Map();
      sockets.add(ws);
      ws.on('message', d => { try { onFrame(ws, d); } catch {} });
      ws.on('close', () => sockets.delete(ws));
      ws.on('error', () => {});
    });
  });
  server.listen(PORT, '127.0.0.1', () => console.log(`stand-in listening on http://127.0.0.1:${PORT}`));
}

main().catch(e => { console.error('startup failed:', e.message); process.exit(1); });
