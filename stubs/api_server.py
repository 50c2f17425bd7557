#!/usr/bin/env python3
# Stand-in for the app's real server (the JSON API behind ApiClient), for local runs and tests.
# Usage: python3 stubs/api_server.py [port]  (default 8765) -> base URL http://127.0.0.1:PORT/api/
# State is in memory, loaded from seed.json at start (never written back). Env: API_APP_KEY (default
# YOUR_APP_KEY), API_LATEST_VERSION_CODE/_NAME (override seed app_update), API_MAINTENANCE=1, API_SEED.
import hashlib, json, math, os, re, secrets, sys, threading, time, traceback, types
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
APP_KEY = os.environ.get("API_APP_KEY", "YOUR_APP_KEY")
START, LOCK = time.time(), threading.RLock()
CATS = {"BR_SOLO", "BR_DUO", "CS_4V4", "CS_2V2", "LONE_WOLF", "FREE_MATCH"}
JOINABLE, FINISHED = {"open", "upcoming"}, {"completed", "finished"}
METHODS = {"bkash": "bKash", "nagad": "Nagad"}
EMAIL = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")
S, ROUTES = {}, {}  # S holds all state: settings, users, sessions, matches, tx, notes, received
BLANK = dict(pw="", email="", phone="", ff_name="", ff_uid="", google_id="", fcm_token="", wallet_balance=0, winning_balance=0)


class ApiError(Exception):
    def __init__(self, status, message): super().__init__(message); self.status = status


def fail(status, message): raise ApiError(status, message)
def fmt(t): return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))
def digits(s): return re.sub(r"\D", "", s or "")
def txt(b, k): return "" if b.get(k) is None else str(b[k]).strip()
def find_user(pred): return next((u for u in S["users"].values() if pred(u)), None)
def setting(k, d): return float(S["settings"].get(k, d))


def money(x):
    x = round(float(x), 2)
    return int(x) if x == int(x) else x


def hash_pw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.sha256((salt + pw).encode()).hexdigest()


def pw_ok(u, pw): return bool(u["pw"]) and secrets.compare_digest(u["pw"], hash_pw(str(pw), u["pw"].split("$")[0]))


def num(b, k):
    try: x = float(b.get(k))
    except (TypeError, ValueError): x = None
    if isinstance(b.get(k), bool) or x is None or not math.isfinite(x): fail(400, f"'{k}' must be a number")
    return round(x, 2)


def load(path):
    with open(path, encoding="utf-8") as f: d = json.load(f)
    S.update(settings=d.get("settings", {}), users={}, sessions={}, matches={}, tx=[], notes=[], received={})
    for u in d.get("users", []):
        u = dict(BLANK, **u, pw=hash_pw(u["password"]) if u.get("password") else "")
        S["users"][u["id"]] = u
    for m in map(dict, d.get("matches", [])):
        m["start"] = START + float(m.pop("starts_in", 3600))  # seconds from server start
        m.setdefault("status", "open")
        m["players"] = [dict(p) for p in m.get("players", [])]
        for p in m["players"]: p.setdefault("paid", m.get("entry_fee", 0))
        S["matches"][int(m["id"])] = m
    for key, src in (("tx", "transactions"), ("notes", "notifications")):
        for t in map(dict, d.get(src, [])): t["at"] = START + float(t.pop("offset", 0)); S[key].append(t)
    for r in d.get("received_payments", []): S["received"][str(r["trx_id"]).upper()] = dict(r)


def add_tx(uid, typ, status, method, ref, amount):
    S["tx"].append(dict(user_id=uid, type=typ, status=status, method=method, reference=ref, amount=money(amount),
                        at=time.time()))


def user_pub(u, wallet=False):
    keys = ("id", "username", "email", "ff_name", "ff_uid", "phone") + wallet * ("wallet_balance", "winning_balance")
    return {k: u[k] for k in keys}


def signed_in(u, b, message):  # new session; keeps fcm_token / device info sent along
    tok, extra = secrets.token_hex(24), {k: txt(b, k) for k in ("fcm_token", "device_id", "device_model")}
    S["sessions"][tok] = dict(user_id=u["id"], created=time.time(), **extra)
    u.update({k: v for k, v in extra.items() if v})
    return {"message": message, "token": tok, "user": user_pub(u)}


def stats(uid):
    played, kills, won = set(), 0, 0.0
    for m in S["matches"].values():
        for p in m["players"]:
            if p.get("user_id") == uid:
                kills += int(p.get("kills", 0)); won += float(p.get("won_amount", 0))
                if m["status"].lower() in FINISHED: played.add(m["id"])
    return {"matches_played": len(played), "total_kills": kills, "total_won": money(won)}


def match_json(m, u, details=False):
    mine = len([p for p in m["players"] if u and p.get("user_id") == u["id"]])
    o = {k: m.get(k, "") for k in ("id", "title", "category", "map_name", "status", "entry_type")}
    o.update({k: money(m.get(k, 0)) for k in ("prize_pool", "per_kill", "entry_fee")})
    o.update(match_time=fmt(m["start"]), seconds_left=max(0, int(m["start"] - time.time())),
             total_slots=int(m["total_slots"]), joined_slots=len(m["players"]), max_per_user=int(m.get("max_per_user", 1)),
             is_joined=mine > 0, my_slots_count=mine,
             prize_details=[{"label": p.get("label", ""), "amount": money(p.get("amount", 0))} for p in m.get("prize_details", [])],
             room_id=m.get("room_id", "") if mine else "", room_pass=m.get("room_pass", "") if mine else "")  # joined only
    if details: o["match_rules"] = m.get("match_rules", "")
    return o


def route(key, auth=True):  # key: "endpoint METHOD action"
    def deco(fn): ROUTES[tuple(key.split())] = (fn, auth); return fn
    return deco


# --- auth.php
def file_url(R, name): return f"http://{R.host}/api/files/{name}"


def served_files():  # the update APK and the banner images, files beside this script
    st = S["settings"]
    return {st.get("app_update", {}).get("apk_file", "update.apk")} | {b["image_file"] for b in st.get("banners", [])}


def app_update(R):
    a, env = S["settings"].get("app_update", {}), os.environ.get
    return {"active": bool(a.get("active", True)), "apk_url": file_url(R, a.get("apk_file", "update.apk")),
            "latest_version_code": int(env("API_LATEST_VERSION_CODE") or a.get("latest_version_code", 1)),
            "latest_version_name": env("API_LATEST_VERSION_NAME") or a.get("latest_version_name", "1.0.0"),
            "changelog": a.get("changelog", ""), "force_update": bool(a.get("force_update", False))}


@route("auth GET bootstrap", auth=False)
def bootstrap(R):
    st = S["settings"]
    banners = [{"image_url": file_url(R, b["image_file"]), "target_url": b["target_url"]} for b in st.get("banners", [])]
    return {"telegram_support_url": st.get("telegram_support_url", ""), "banners": banners,
            "maintenance_mode": bool(st.get("maintenance_mode")) or os.environ.get("API_MAINTENANCE") == "1",
            "maintenance_message": st.get("maintenance_message", ""), "app_update": app_update(R)}


@route("auth GET check_update", auth=False)
def check_update(R): return {"app_update": app_update(R)}


@route("auth POST login", auth=False)
def login(R):  # "username" may be the email, username or phone
    ident, pw = txt(R.b, "username"), R.b.get("password")
    if not ident or not pw: fail(400, "Email/Username and password are required.")
    low, dig = ident.lower(), digits(ident)
    u = find_user(lambda u: low in (u["email"].lower(), u["username"].lower())
                  or (len(dig) >= 10 and dig == ident.lstrip("+") and digits(u["phone"]) == dig))
    if not u or not pw_ok(u, pw): fail(401, "Invalid email/username/phone or password.")
    return signed_in(u, R.b, f"Welcome back, {u['username']}!")


def new_user(**kw):
    uid = max(S["users"], default=0) + 1
    S["users"][uid] = u = dict(BLANK, id=uid, **kw)
    return u


@route("auth POST register", auth=False)
def register(R):
    b = R.b
    name, pw, email, phone = txt(b, "username"), str(b.get("password") or ""), txt(b, "email").lower(), digits(txt(b, "phone"))
    for bad, msg in ((not re.fullmatch(r"[\w.\-]{3,32}", name, re.A), "Username must be 3-32 letters, digits, _ . or -"),
                     (len(pw) < 6, "Password must be at least 6 characters."),
                     (not EMAIL.fullmatch(email), "Please enter a valid email address."),
                     (not 10 <= len(phone) <= 15, "Please enter a valid mobile number."),
                     (not txt(b, "ff_uid"), "Please enter your Free Fire UID.")):
        if bad: fail(400, msg)
    for what, pred in (("username", lambda u: u["username"].lower() == name.lower()),
                       ("email", lambda u: u["email"].lower() == email), ("phone", lambda u: digits(u["phone"]) == phone)):
        if find_user(pred): fail(409, f"An account with this {what} already exists.")
    u = new_user(username=name, pw=hash_pw(pw), email=email, phone=phone, ff_uid=txt(b, "ff_uid"), ff_name=txt(b, "ff_name") or name)
    return signed_in(u, b, "Account created successfully!")


@route("auth POST google_auth", auth=False)
def google_auth(R):  # finds the player by email or creates one
    email, gid = txt(R.b, "email").lower(), txt(R.b, "google_id")
    if not EMAIL.fullmatch(email) or not gid: fail(400, "Google email and google_id are required.")
    u = find_user(lambda u: u["email"].lower() == email)
    if u and u["google_id"] not in ("", gid): fail(401, "This email is linked to a different Google account.")
    if u: u["google_id"] = gid; return signed_in(u, R.b, f"Welcome back, {u['username']}!")
    name = re.sub(r"\W", "_", email.split("@")[0], flags=re.A)[:24]
    if find_user(lambda u: u["username"].lower() == name.lower()): name += str(max(S["users"]) + 1)
    u = new_user(username=name, email=email, ff_name=txt(R.b, "display_name") or name, google_id=gid)
    return signed_in(u, R.b, "Account created with Google!")


@route("auth POST logout")
def logout(R): S["sessions"].pop(R.token, None); return {"message": "Logged out."}


@route("auth POST update_fcm_token")
def update_fcm_token(R):
    R.u["fcm_token"] = S["sessions"][R.token]["fcm_token"] = txt(R.b, "fcm_token") or fail(400, "fcm_token is required")
    return {"message": "Push token saved."}


# --- matches.php
def get_match(b):
    try: mid = int(txt(b, "match_id"))
    except ValueError: fail(400, "match_id is required")
    return S["matches"].get(mid) or fail(404, f"Match #{mid} not found")


@route("matches GET list")
def list_matches(R):
    cat = txt(R.b, "category").upper() or "ALL"
    if cat != "ALL" and cat not in CATS: fail(400, f"Unknown category '{cat}'")
    ms = [m for m in S["matches"].values() if cat in ("ALL", m["category"]) and m["status"].lower() not in FINISHED | {"cancelled"}]
    return {"category": cat, "matches": [match_json(m, R.u) for m in sorted(ms, key=lambda m: m["start"])]}


@route("matches GET details")
def details(R):
    m = get_match(R.b)
    pl = [{"slot_number": p["slot_number"], "player_name": p.get("player_name", ""), "ff_uid": p.get("ff_uid", ""),
           "kills": int(p.get("kills", 0)), "won_amount": money(p.get("won_amount", 0))}
          for p in sorted(m["players"], key=lambda p: p["slot_number"])]
    return {"user_ff_name": R.u["ff_name"], "user_ff_uid": R.u["ff_uid"], "match": match_json(m, R.u, True), "players": pl}


@route("matches GET my_matches")
def my_matches(R):
    out = []
    for m in sorted(S["matches"].values(), key=lambda m: -m["start"]):
        mine = [p for p in m["players"] if p.get("user_id") == R.u["id"]]
        tot = lambda k: money(sum(float(p.get(k, 0)) for p in mine))
        if mine: out.append({
            "id": m["id"], "title": m["title"], "status": m["status"], "match_time": fmt(m["start"]),
            "my_slots_count": len(mine), "slot_number": min(p["slot_number"] for p in mine), "won_amount": tot("won_amount"),
            "total_entry_paid": tot("paid"), "room_id": m.get("room_id", ""), "room_pass": m.get("room_pass", "")})
    return {"matches": out}


@route("matches POST join")
def join(R):
    m, u, ps = get_match(R.b), R.u, R.b.get("players")
    if m["status"].lower() not in JOINABLE: fail(409, f"Match is {m['status']}; joining is closed.")
    if not isinstance(ps, list) or not ps: fail(400, "players must be a non-empty list")
    rows = [(txt(p, "ingame_name"), txt(p, "ff_uid")) if isinstance(p, dict) else ("", "") for p in ps]
    for i, (name, uid) in enumerate(rows, 1):
        if not name or not uid: fail(400, f"Enter Free Fire Name and UID for Player {i}")
    taken = {p["slot_number"] for p in m["players"]}
    free = [s for s in range(1, int(m["total_slots"]) + 1) if s not in taken]
    mine, cap = sum(p.get("user_id") == u["id"] for p in m["players"]), int(m.get("max_per_user", 1))
    if not free: fail(409, "Match is full.")
    if len(rows) > len(free): fail(409, f"Only {len(free)} slot(s) left.")
    if mine + len(rows) > cap: fail(409, f"Max {cap} slot(s) per account; you already hold {mine}.")
    uids = [r[1] for r in rows]
    if len(set(uids)) < len(uids) or {p.get("ff_uid") for p in m["players"]} & set(uids):
        fail(409, "This Free Fire UID is already registered in this match.")
    fee = float(m.get("entry_fee", 0))
    cost = round(fee * len(rows), 2)
    if cost > u["wallet_balance"] + 1e-9: fail(400, f"Insufficient balance: need {money(cost)} TK, have {u['wallet_balance']} TK.")
    slots = free[:len(rows)]
    for s, (name, uid) in zip(slots, rows):
        m["players"].append(dict(slot_number=s, user_id=u["id"], player_name=name, ff_uid=uid, kills=0, won_amount=0, paid=fee))
    if cost > 0:
        u["wallet_balance"] = money(u["wallet_balance"] - cost)
        add_tx(u["id"], "entry_fee", "success", "Wallet", f"Match #{m['id']}", cost)
    return {"message": f"Joined {m['title']} - slot(s) {', '.join(map(str, slots))}.", "slots": slots,
            "charged": money(cost), "wallet_balance": u["wallet_balance"]}


# --- profile.php
@route("profile GET me")
def me(R): return {"user": user_pub(R.u, True), "stats": stats(R.u["id"]), "support_url": S["settings"].get("support_url", "")}


@route("profile GET notifications")
def notifications(R):  # global ones and the player's own, newest first
    ns = sorted((n for n in S["notes"] if n.get("user_id") in (None, R.u["id"])), key=lambda n: -n["at"])
    return {"notifications": [{"title": n["title"], "message": n["message"], "created_at": fmt(n["at"]),
                               "is_global": n.get("user_id") is None} for n in ns]}


@route("profile GET rules_info", auth=False)
def rules_info(R): return {k: S["settings"].get(k, "") for k in ("app_name", "support_url", "general_rules", "room_rules")}


@route("profile POST change_password")
def change_password(R):
    cur, new = str(R.b.get("current_password") or ""), str(R.b.get("new_password") or "")
    if R.u["pw"] and not pw_ok(R.u, cur): fail(401, "Current password is incorrect.")
    if len(new) < 6: fail(400, "New password must be at least 6 characters.")
    if new == cur: fail(400, "New password must differ from the current one.")
    R.u["pw"] = hash_pw(new)
    return {"message": "Password updated successfully."}


@route("profile POST update_profile")
def update_profile(R):  # any of ff_name, ff_uid, phone
    u, upd = R.u, {k: txt(R.b, k) for k in ("ff_name", "ff_uid", "phone") if k in R.b}
    if not upd or not all(upd.values()): fail(400, "Send non-empty ff_name, ff_uid and/or phone.")
    if "phone" in upd:
        upd["phone"] = digits(upd["phone"])
        if not 10 <= len(upd["phone"]) <= 15: fail(400, "Please enter a valid mobile number.")
        if find_user(lambda o: o is not u and digits(o["phone"]) == upd["phone"]): fail(409, "Phone number used by another account.")
    u.update(upd)
    return {"message": "Profile updated.", "user": user_pub(u, True)}


@route("profile GET leaderboard")
def leaderboard(R):  # from match player records: total_won desc, then kills desc
    rows = [dict(username=u["username"], ff_name=u["ff_name"], **stats(u["id"])) for u in S["users"].values()]
    rows = sorted((r for r in rows if r["matches_played"] or r["total_kills"] or r["total_won"]),
                  key=lambda r: (-r["total_won"], -r["total_kills"], r["username"].lower()))
    return {"leaderboard": [dict(rank=i, **r) for i, r in enumerate(rows, 1)]}


# --- wallet.php
def method_of(b): return METHODS.get(txt(b, "method").lower()) or fail(400, "method must be bKash or Nagad")
def balances(u, msg): return {"message": msg, "wallet_balance": u["wallet_balance"], "winning_balance": u["winning_balance"]}


@route("wallet GET summary")
def summary(R):
    txs = sorted((t for t in S["tx"] if t["user_id"] == R.u["id"]), key=lambda t: -t["at"])
    return dict(balances(R.u, ""), payment_numbers=S["settings"].get("payment_numbers", {}),
                transactions=[dict({k: t[k] for k in ("type", "status", "method", "reference")},
                                   amount=money(t["amount"]), created_at=fmt(t["at"])) for t in txs],
                min_deposit=money(setting("min_deposit", 20)), min_withdraw=money(setting("min_withdraw", 50)))


@route("wallet POST deposit")
def deposit(R):  # credits a known, unused received payment (seed "received_payments") of that method
    meth, u = method_of(R.b), R.u
    trx = re.sub(r"[^A-Za-z0-9]", "", txt(R.b, "trx_id")).upper()  # cleaned as AddMoneyActivity does
    if len(trx) < 6: fail(400, "Enter a valid Transaction ID (at least 6 characters).")
    r = S["received"].get(trx)
    if not r or r["method"].lower() != meth.lower(): fail(404, f"No {meth} payment found with Transaction ID {trx}.")
    if r.get("used_by"): fail(409, "Transaction ID already used.")
    amt, mn = float(r["amount"]), setting("min_deposit", 20)
    if R.b.get("amount") not in (None, "") and abs(num(R.b, "amount") - amt) > 0.009:
        fail(400, f"Amount does not match the received payment ({money(amt)} TK).")
    if amt < mn: fail(400, f"Payment of {money(amt)} TK is below the minimum deposit of {money(mn)} TK.")
    r.update(used_by=u["id"], used_at=time.time())
    u["wallet_balance"] = money(u["wallet_balance"] + amt)
    add_tx(u["id"], "deposit", "success", meth, trx, amt)
    return dict(balances(u, f"{money(amt)} TK added to your deposit balance."), amount=money(amt))


def take_winning(R, minimum, label):
    amt = num(R.b, "amount")
    if amt < minimum: fail(400, f"Minimum {label} amount is {money(minimum)} TK.")
    if amt > R.u["winning_balance"] + 1e-9: fail(400, f"Insufficient winning balance ({R.u['winning_balance']} TK).")
    R.u["winning_balance"] = money(R.u["winning_balance"] - amt)
    return amt


@route("wallet POST withdraw")
def withdraw(R):
    meth, acc = method_of(R.b), txt(R.b, "account_number")
    if not re.fullmatch(r"\d{11}", acc): fail(400, "account_number must be an 11-digit mobile number.")
    amt = take_winning(R, setting("min_withdraw", 50), "withdraw")
    add_tx(R.u["id"], "withdraw", "pending", meth, acc, amt)
    return balances(R.u, f"Withdrawal of {money(amt)} TK to {meth} {acc} is pending review.")


@route("wallet POST convert")
def convert(R):  # winning balance -> deposit (wallet) balance
    amt = take_winning(R, setting("min_convert", 10), "convert")
    R.u["wallet_balance"] = money(R.u["wallet_balance"] + amt)
    add_tx(R.u["id"], "convert", "success", "Winning to Deposit", "", amt)
    return balances(R.u, f"{money(amt)} TK moved to your deposit balance.")


# --- HTTP
class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")

    def send(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method):
        url, h = urlsplit(self.path), self.headers
        try:
            if url.path.startswith("/api/files/") and method == "GET":  # update APK, banner images; no app key needed
                name = url.path[len("/api/files/"):]
                fp = os.path.join(HERE, name)
                if name not in served_files() or not os.path.isfile(fp): fail(404, "File not found")
                with open(fp, "rb") as f: data = f.read()
                return self.send(200, data, "application/vnd.android.package-archive" if name.endswith(".apk") else "image/png")
            mt = re.fullmatch(r"/api/(auth|matches|profile|wallet)\.php", url.path)
            if not mt: fail(404, f"Unknown endpoint {url.path}")
            if h.get("X-App-Key", "") != APP_KEY: fail(403, "Invalid app key.")
            ep, body = mt.group(1), {k: v[-1] for k, v in parse_qs(url.query).items()}
            if method == "POST":  # JSON body carrying "action"
                n = int(h.get("Content-Length") or 0)
                try: body = dict(body, **json.loads(self.rfile.read(n).decode() or "{}")) if n else body
                except (ValueError, TypeError): fail(400, "Request body must be a JSON object.")
            action = txt(body, "action")
            if (ep, method, action) not in ROUTES: fail(400, f"Unknown {method} action '{action}'.")
            fn, need_auth = ROUTES[(ep, method, action)]
            auth = h.get("Authorization", "")
            R = types.SimpleNamespace(b=body, host=h.get("Host") or "127.0.0.1:%d" % self.server.server_address[1],
                                      token=auth[7:].strip() if auth[:7].lower() == "bearer " else "")
            with LOCK:
                R.u = S["users"].get(S["sessions"].get(R.token, {}).get("user_id"))
                if need_auth and not R.u: fail(401, "Session expired, please log in again." if R.token else "Login required.")
                status, out = 200, {"ok": True, **fn(R)}
        except ApiError as e:
            status, out = e.status, {"ok": False, "message": str(e)}
        except Exception as e:  # report and keep serving
            traceback.print_exc()
            status, out = 500, {"ok": False, "message": f"Internal error: {e}"}
        self.send(status, json.dumps(out, ensure_ascii=False).encode(), "application/json; charset=utf-8")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    load(os.environ.get("API_SEED") or os.path.join(HERE, "seed.json"))
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print(f"API stand-in on http://127.0.0.1:{srv.server_address[1]}/api/", flush=True)
    try: srv.serve_forever()
    except KeyboardInterrupt: pass
    finally: srv.server_close()


if __name__ == "__main__":
    main()
