-- Backend schema of the AA split-bill app (PostgreSQL 15; Supabase provides auth.users,
-- auth.uid(), the role authenticated and the publication supabase_realtime). The app reads rooms,
-- archives and the four views, and writes only through the RPC functions (errors: AA_* codes).

create table rooms (
  id uuid primary key default gen_random_uuid(),
  name text not null check (char_length(name) between 1 and 40),
  invite_code text not null unique,
  invite_code_expires_at timestamptz not null,
  owner_member_id uuid not null,
  status text not null default 'active' check (status in ('active', 'settling', 'archived')),
  created_at timestamptz not null default now(),
  archived_at timestamptz
);

create table members (
  id uuid primary key default gen_random_uuid(),
  room_id uuid not null references rooms on delete cascade,
  user_id uuid references auth.users,
  nickname text not null check (char_length(nickname) between 1 and 20),
  avatar_color text not null,
  status text not null default 'active' check (status in ('active', 'left', 'archived')),
  joined_at timestamptz not null default now(),
  left_at timestamptz
);
create index on members (room_id);
create index on members (user_id);
-- One seat per user and room; a user may also have older Left rows there.
create unique index members_one_seat on members (room_id, user_id) where status <> 'left';

alter table rooms add foreign key (owner_member_id) references members deferrable initially deferred;

create table bills (
  id uuid primary key default gen_random_uuid(),
  room_id uuid not null references rooms on delete cascade,
  title text check (char_length(title) between 1 and 40),
  amount_cents bigint not null check (amount_cents between 1 and 999999999),
  payer_member_id uuid not null references members,
  created_by_member_id uuid not null references members,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  deleted_at timestamptz
);
create index on bills (room_id);

create table bill_participants (
  id uuid primary key default gen_random_uuid(),
  room_id uuid not null references rooms on delete cascade,
  bill_id uuid not null references bills on delete cascade,
  member_id uuid not null references members,
  share_cents bigint not null check (share_cents >= 0),
  created_at timestamptz not null default now(),
  unique (bill_id, member_id)
);
create index on bill_participants (room_id);
create index on bill_participants (member_id);

create table settlements (
  id uuid primary key default gen_random_uuid(),
  room_id uuid not null references rooms on delete cascade,
  from_member_id uuid not null references members,
  to_member_id uuid not null references members,
  amount_cents bigint not null check (amount_cents > 0),
  status text not null default 'final' check (status = 'final'),
  created_at timestamptz not null default now()
);
create index on settlements (room_id);

create table archives (
  id uuid primary key default gen_random_uuid(),
  room_id uuid not null references rooms on delete cascade,
  created_by_member_id uuid not null references members,
  created_at timestamptz not null default now()
);
create index on archives (room_id);

-- Read access: the caller has an active or archived member row in the room. Security definer so
-- that policies and views can ask it without recursion.
create function is_room_member(p_room_id uuid) returns boolean
language sql stable security definer set search_path = public as $$
  select exists (
    select 1 from members
    where room_id = p_room_id and user_id = auth.uid() and status in ('active', 'archived')
  )
$$;

alter table rooms enable row level security;
alter table archives enable row level security;
create policy rooms_select on rooms for select to authenticated using (is_room_member(id));
create policy archives_select on archives for select to authenticated using (is_room_member(room_id));

-- Members shown like the app's snapshot: active ones while the room is active or settling, the
-- ones archived with the room once it is archived.
create view room_members_view as
select m.id, m.room_id, m.nickname, m.avatar_color, m.id = r.owner_member_id as is_owner,
       m.status, m.joined_at, m.left_at
from members m join rooms r on r.id = m.room_id
where is_room_member(m.room_id)
  and m.status = case r.status when 'archived' then 'archived' else 'active' end;

create view room_bills_view as
select b.id, b.room_id, b.title, b.amount_cents, b.payer_member_id, b.created_by_member_id,
       b.created_at, b.updated_at, b.deleted_at
from bills b
where is_room_member(b.room_id);

create view room_bill_participants_view as
select p.id, p.room_id, p.bill_id, p.member_id, p.share_cents, p.created_at
from bill_participants p
where is_room_member(p.room_id);

create view room_settlements_view as
select s.id, s.room_id, s.from_member_id, s.to_member_id, s.amount_cents, s.status, s.created_at
from settlements s
where is_room_member(s.room_id);

-- Helpers of the RPC functions (not callable by clients).

create function trimmed(p text) returns text
language sql immutable as $$ select regexp_replace(p, '^\s+|\s+$', '', 'g') $$;

create function avatar_color(p_index bigint) returns text
language sql immutable as $$
  select (array['#DDE8DD', '#E8DFD0', '#E7D7CC', '#D8E1E2', '#ECE3D4', '#D9DED3', '#E6DAD8', '#E4E1D8'])[p_index % 8 + 1]
$$;

-- Six digits, unused by any room.
create function new_invite_code() returns text
language plpgsql as $$
declare
  v_code text;
begin
  for i in 1..20 loop
    v_code := (100000 + floor(random() * 900000))::int::text;
    if not exists (select 1 from rooms r where r.invite_code = v_code) then
      return v_code;
    end if;
  end loop;
  raise exception 'AA_INVITE_CODE_GENERATION_FAILED';
end
$$;

-- The caller's active (or, in an archived room, archived) member row. Locks the room row so that
-- changes to one room run one after another.
create function my_member(p_room_id uuid) returns members
language plpgsql as $$
declare
  m members;
begin
  if auth.uid() is null then
    raise exception 'AA_UNAUTHENTICATED';
  end if;
  perform 1 from rooms r where r.id = p_room_id for update;
  if not found then
    raise exception 'AA_ROOM_NOT_FOUND';
  end if;
  select * into m from members x
  where x.room_id = p_room_id and x.user_id = auth.uid() and x.status in ('active', 'archived');
  if not found then
    raise exception 'AA_NOT_ROOM_MEMBER';
  end if;
  return m;
end
$$;

create function require_editable(p_room_id uuid) returns void
language plpgsql as $$
declare
  v_status text;
begin
  select r.status into v_status from rooms r where r.id = p_room_id;
  if v_status = 'settling' then
    raise exception 'AA_ROOM_SETTLING';
  elsif v_status = 'archived' then
    raise exception 'AA_ROOM_ARCHIVED';
  end if;
end
$$;

-- Pays, created or takes part in a bill that is not deleted.
create function member_has_bills(p_member_id uuid) returns boolean
language sql stable as $$
  select exists (
    select 1 from bills b
    where b.deleted_at is null
      and (b.payer_member_id = p_member_id or b.created_by_member_id = p_member_id
           or exists (select 1 from bill_participants p where p.bill_id = b.id and p.member_id = p_member_id))
  )
$$;

-- Moves the caller's room from one status to the other; already there is fine, archived is final.
create function move_room(p_room_id uuid, p_from text, p_to text) returns json
language plpgsql as $$
declare
  m members := my_member(p_room_id);
  r rooms;
begin
  update rooms x set status = p_to where x.id = m.room_id and x.status = p_from;
  select * into r from rooms x where x.id = m.room_id;
  if r.status = 'archived' then
    raise exception 'AA_ROOM_ARCHIVED';
  end if;
  return json_build_object('room', r);
end
$$;

-- RPC functions.

create function create_room(room_name text, owner_nickname text) returns json
language plpgsql security definer set search_path = public as $$
declare
  v_name text := trimmed(create_room.room_name);
  v_nickname text := trimmed(create_room.owner_nickname);
  v_owner uuid := gen_random_uuid();
  r rooms;
begin
  if auth.uid() is null then
    raise exception 'AA_UNAUTHENTICATED';
  end if;
  if coalesce(char_length(v_name), 0) not between 1 and 40 then
    raise exception 'AA_ROOM_NAME_INVALID';
  end if;
  if coalesce(char_length(v_nickname), 0) not between 1 and 20 then
    raise exception 'AA_NICKNAME_INVALID';
  end if;
  insert into rooms (name, invite_code, invite_code_expires_at, owner_member_id)
  values (v_name, new_invite_code(), now() + interval '7 days', v_owner)
  returning * into r;
  insert into members (id, room_id, user_id, nickname, avatar_color)
  values (v_owner, r.id, auth.uid(), v_nickname, avatar_color(0));
  return json_build_object('room', r);
end
$$;

create function preview_room_by_invite(invite_code text) returns json
language plpgsql security definer set search_path = public as $$
declare
  r rooms;
begin
  if auth.uid() is null then
    raise exception 'AA_UNAUTHENTICATED';
  end if;
  select * into r from rooms x where x.invite_code = upper(trimmed(preview_room_by_invite.invite_code));
  if not found then
    raise exception 'AA_INVITE_CODE_INVALID';
  end if;
  perform require_editable(r.id);
  if r.invite_code_expires_at <= now() then
    raise exception 'AA_INVITE_CODE_EXPIRED';
  end if;
  return json_build_object('room', json_build_object(
    'name', r.name,
    'member_count', (select count(*) from members m where m.room_id = r.id and m.status = 'active'),
    'invite_code', r.invite_code,
    'invite_code_expires_at', r.invite_code_expires_at));
end
$$;

create function join_room(invite_code text, nickname text) returns json
language plpgsql security definer set search_path = public as $$
declare
  v_nickname text := trimmed(join_room.nickname);
  v_rejoin uuid;
  r rooms;
begin
  if auth.uid() is null then
    raise exception 'AA_UNAUTHENTICATED';
  end if;
  if coalesce(char_length(v_nickname), 0) not between 1 and 20 then
    raise exception 'AA_NICKNAME_INVALID';
  end if;
  select * into r from rooms x where x.invite_code = upper(trimmed(join_room.invite_code)) for update;
  if not found then
    raise exception 'AA_INVITE_CODE_INVALID';
  end if;
  perform require_editable(r.id);
  -- Already seated: nothing to do.
  if exists (select 1 from members m where m.room_id = r.id and m.user_id = auth.uid() and m.status = 'active') then
    return json_build_object('room', r);
  end if;
  if r.invite_code_expires_at <= now() then
    raise exception 'AA_INVITE_CODE_EXPIRED';
  end if;
  if (select count(*) from members m where m.room_id = r.id and m.status = 'active') >= 8 then
    raise exception 'AA_ROOM_MEMBER_LIMIT';
  end if;
  -- A Left member of the same nickname gets their row (and so their history) back.
  select m.id into v_rejoin from members m
  where m.room_id = r.id and m.nickname = v_nickname and m.status = 'left'
  order by m.joined_at, m.id limit 1;
  if v_rejoin is not null then
    update members m set status = 'active', user_id = auth.uid(), joined_at = now(), left_at = null
    where m.id = v_rejoin;
  else
    insert into members (room_id, user_id, nickname, avatar_color)
    values (r.id, auth.uid(), v_nickname, avatar_color((select count(*) from members m where m.room_id = r.id)));
  end if;
  return json_build_object('room', r);
end
$$;

create function get_my_member(room_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(get_my_member.room_id);
begin
  return json_build_object('member', json_build_object('id', m.id, 'room_id', m.room_id,
    'nickname', m.nickname, 'avatar_color', m.avatar_color,
    'is_owner', exists (select 1 from rooms r where r.id = m.room_id and r.owner_member_id = m.id),
    'status', m.status, 'joined_at', m.joined_at, 'left_at', m.left_at));
end
$$;

create function refresh_invite_code(room_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(refresh_invite_code.room_id);
  r rooms;
begin
  perform require_editable(m.room_id);
  if not exists (select 1 from rooms x where x.id = m.room_id and x.owner_member_id = m.id) then
    raise exception 'AA_NOT_ROOM_OWNER';
  end if;
  update rooms x set invite_code = new_invite_code(), invite_code_expires_at = now() + interval '7 days'
  where x.id = m.room_id
  returning * into r;
  return json_build_object('room', r);
end
$$;

create function create_bill(room_id uuid, title text, amount_cents bigint, payer_member_id uuid,
                            participant_member_ids uuid[]) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(create_bill.room_id);
  v_title text := nullif(trimmed(create_bill.title), '');
  v_amount bigint := create_bill.amount_cents;
  v_payer uuid := create_bill.payer_member_id;
  v_ids uuid[];
  v_count int;
  b bills;
begin
  perform require_editable(m.room_id);
  if char_length(v_title) > 40 then
    raise exception 'AA_BILL_TITLE_INVALID';
  end if;
  if v_amount is null or v_amount not between 1 and 999999999 then
    raise exception 'AA_BILL_AMOUNT_INVALID';
  end if;
  -- Participants in the given order, each once.
  select array_agg(u.id order by u.ord) into v_ids
  from (select distinct on (p.id) p.id, p.ord
        from unnest(create_bill.participant_member_ids) with ordinality p(id, ord)
        order by p.id, p.ord) u;
  if v_ids is null then
    raise exception 'AA_PARTICIPANTS_EMPTY';
  end if;
  if exists (select 1 from unnest(v_ids || v_payer) u(id)
             where not exists (select 1 from members x
                               where x.id = u.id and x.room_id = m.room_id and x.status = 'active')) then
    raise exception 'AA_MEMBER_NOT_FOUND';
  end if;
  insert into bills (room_id, title, amount_cents, payer_member_id, created_by_member_id)
  values (m.room_id, v_title, v_amount, v_payer, m.id)
  returning * into b;
  -- Even split; the remainder goes to the payer when they take part, else one cent each to the
  -- first participants.
  v_count := cardinality(v_ids);
  insert into bill_participants (room_id, bill_id, member_id, share_cents)
  select m.room_id, b.id, p.id,
         v_amount / v_count + case
           when v_payer = any (v_ids) then case when p.id = v_payer then v_amount % v_count else 0 end
           when p.ord <= v_amount % v_count then 1
           else 0 end
  from unnest(v_ids) with ordinality p(id, ord);
  return json_build_object('bill', b);
end
$$;

create function delete_bill(bill_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  v_room uuid;
  b bills;
begin
  if auth.uid() is null then
    raise exception 'AA_UNAUTHENTICATED';
  end if;
  select x.room_id into v_room from bills x where x.id = delete_bill.bill_id;
  if v_room is null then
    raise exception 'AA_BILL_NOT_FOUND';
  end if;
  perform my_member(v_room);
  perform require_editable(v_room);
  -- Soft delete; deleting again keeps the first timestamps.
  update bills x set updated_at = now(), deleted_at = now()
  where x.id = delete_bill.bill_id and x.deleted_at is null;
  select * into b from bills x where x.id = delete_bill.bill_id;
  return json_build_object('bill', b);
end
$$;

create function remove_member(room_id uuid, member_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(remove_member.room_id);
  r rooms;
begin
  perform require_editable(m.room_id);
  select * into r from rooms x where x.id = m.room_id;
  if m.id <> r.owner_member_id then
    raise exception 'AA_NOT_ROOM_OWNER';
  end if;
  if remove_member.member_id = r.owner_member_id then
    raise exception 'AA_FORBIDDEN';
  end if;
  if not exists (select 1 from members x where x.id = remove_member.member_id and x.room_id = r.id) then
    raise exception 'AA_MEMBER_NOT_FOUND';
  end if;
  if member_has_bills(remove_member.member_id) then
    raise exception 'AA_MEMBER_HAS_BILLS';
  end if;
  update members x set status = 'left', left_at = now() where x.id = remove_member.member_id;
  return json_build_object('room', r);
end
$$;

create function leave_room(room_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(leave_room.room_id);
  v_active bigint;
begin
  perform require_editable(m.room_id);
  select count(*) into v_active from members x where x.room_id = m.room_id and x.status = 'active';
  if v_active > 1 and exists (select 1 from rooms x where x.id = m.room_id and x.owner_member_id = m.id) then
    raise exception 'AA_ROOM_OWNER_CANNOT_LEAVE';
  end if;
  if member_has_bills(m.id) then
    raise exception 'AA_MEMBER_HAS_BILLS';
  end if;
  if v_active <= 1 then
    -- The last member takes the room along, unless it holds history.
    if exists (select 1 from bills x where x.room_id = m.room_id)
       or exists (select 1 from settlements x where x.room_id = m.room_id)
       or exists (select 1 from archives x where x.room_id = m.room_id) then
      raise exception 'AA_MEMBER_HAS_BILLS';
    end if;
    delete from rooms x where x.id = m.room_id;
    return json_build_object('room_id', m.room_id, 'room_deleted', true);
  end if;
  update members x set status = 'left', left_at = now() where x.id = m.id;
  return json_build_object('room_id', m.room_id, 'room_deleted', false);
end
$$;

create function start_settlement(room_id uuid) returns json
language sql security definer set search_path = public as $$
  select move_room(start_settlement.room_id, 'active', 'settling')
$$;

create function reopen_room(room_id uuid) returns json
language sql security definer set search_path = public as $$
  select move_room(reopen_room.room_id, 'settling', 'active')
$$;

-- Stores the final transfers exactly as SettlementCalculator.calculate finds them: balances in
-- member order (joined_at, id), creditors and debtors in that order, greedy pairing.
create function archive_room(room_id uuid) returns json
language plpgsql security definer set search_path = public as $$
declare
  m members := my_member(archive_room.room_id);
  r rooms;
  v_now timestamptz := now();
  v_debtors uuid[];
  v_debts bigint[];
  v_creditors uuid[];
  v_credits bigint[];
  i int := 1;
  j int := 1;
  v_amount bigint;
begin
  select * into r from rooms x where x.id = m.room_id;
  if r.status = 'archived' then
    return json_build_object('room', r);
  elsif r.status = 'active' then
    raise exception 'AA_ROOM_NOT_SETTLING';
  end if;
  select array_agg(n.id order by n.joined_at, n.id) filter (where n.net < 0),
         array_agg(-n.net order by n.joined_at, n.id) filter (where n.net < 0),
         array_agg(n.id order by n.joined_at, n.id) filter (where n.net > 0),
         array_agg(n.net order by n.joined_at, n.id) filter (where n.net > 0)
  into v_debtors, v_debts, v_creditors, v_credits
  from (select x.id, x.joined_at,
               coalesce((select sum(b.amount_cents) from bills b
                         where b.payer_member_id = x.id and b.deleted_at is null), 0)
             - coalesce((select sum(p.share_cents) from bill_participants p join bills b on b.id = p.bill_id
                         where p.member_id = x.id and b.deleted_at is null), 0) as net
        from members x where x.room_id = r.id and x.status = 'active') n;
  delete from settlements x where x.room_id = r.id;
  while i <= coalesce(cardinality(v_debtors), 0) and j <= coalesce(cardinality(v_creditors), 0) loop
    v_amount := least(v_debts[i], v_credits[j]);
    insert into settlements (room_id, from_member_id, to_member_id, amount_cents, status, created_at)
    values (r.id, v_debtors[i], v_creditors[j], v_amount, 'final', v_now);
    v_debts[i] := v_debts[i] - v_amount;
    v_credits[j] := v_credits[j] - v_amount;
    if v_debts[i] = 0 then i := i + 1; end if;
    if v_credits[j] = 0 then j := j + 1; end if;
  end loop;
  insert into archives (room_id, created_by_member_id, created_at) values (r.id, m.id, v_now);
  update members x set status = 'archived', left_at = v_now where x.room_id = r.id and x.status = 'active';
  update rooms x set status = 'archived', archived_at = v_now where x.id = r.id returning * into r;
  return json_build_object('room', r);
end
$$;

-- Privileges: reads through rooms, archives and the views; writes through the RPC functions.
-- Supabase grants new tables to its API roles by default; callers read only what is granted below.
revoke all on all tables in schema public from anon, authenticated;
grant usage on schema public to authenticated;
grant select on rooms, archives, room_members_view, room_bills_view, room_bill_participants_view,
  room_settlements_view to authenticated;
revoke execute on all functions in schema public from public;
grant execute on function is_room_member(uuid), create_room(text, text), preview_room_by_invite(text),
  join_room(text, text), get_my_member(uuid), refresh_invite_code(uuid),
  create_bill(uuid, text, bigint, uuid, uuid[]), delete_bill(uuid), remove_member(uuid, uuid),
  leave_room(uuid), start_settlement(uuid), reopen_room(uuid), archive_room(uuid) to authenticated;

-- Realtime: UPDATE and DELETE changes carry whole old rows (room_id included).
alter table rooms replica identity full;
alter table members replica identity full;
alter table bills replica identity full;
alter table bill_participants replica identity full;
alter table settlements replica identity full;
alter table archives replica identity full;
alter publication supabase_realtime add table rooms, members, bills, bill_participants, settlements, archives;
