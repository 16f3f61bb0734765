#!/usr/bin/env python3
"""Stand-in for the QuariNor admin panel and an Xtream IPTV server, used by the tests and the
start command (standard library only).

    python3 stubs/standin.py PORT      (0 = any free port; prints "listening on http://127.0.0.1:PORT")

It answers from stubs/data.json and from its requests, never with canned replies; its own
address (dns, playlist servers, image and stream urls) is taken from each request's Host header.
Panel:  POST /api/v1/device, /api/v1/report, /api/v1/catalog/home, /api/v1/catalog/search,
        /api/v1/pair, /api/v1/pix; GET /api/v1/pix/ID?key=, /api/v1/app, /app/quarinor.apk,
        /avatars/avNN.png, /img/(logo|cover|backdrop)/ID.png, /pair/TOKEN?.., /pair/TOKEN/qr.png,
        /assinar.
Xtream: GET /player_api.php?username=&password=[&action=..], /get.php?..&type=m3u_plus,
        /live|movie|series/USER/PASS/ID.EXT.
Admin (for tests): POST /admin/state, /admin/device, /admin/reset; GET /admin/log.
The licence is never "paid" here: the stand-in refuses payment (pix stays "pending").
"""
import base64, binascii, copy, hashlib, io, json, os, re, struct, sys, threading, time, unicodedata, zipfile, zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
LOCK = threading.RLock()
S = {}  # live state: data (from data.json, changed by /admin/state), devices, pairings, charges, logs


def reset():
    with LOCK, open(DATA_FILE, encoding="utf-8") as f:
        S.clear()
        S.update(data=json.load(f), loaded=int(time.time()), devices={}, all={}, pairs={},
                 charges={}, log=[], reports=[], next_id=100)


def merge(dst, src):
    for k, v in src.items():
        if isinstance(v, dict) and isinstance(dst.get(k), dict):
            merge(dst[k], v)
        else:
            dst[k] = copy.deepcopy(v)
    return dst


def fill(v, base):
    """Replaces {self} with the stand-in's own address, in any string of v."""
    if isinstance(v, str):
        return v.replace("{self}", base)
    if isinstance(v, list):
        return [fill(x, base) for x in v]
    if isinstance(v, dict):
        return {k: fill(x, base) for k, x in v.items()}
    return v


def wants_paid(o):
    lic = o.get("license") if isinstance(o, dict) else None
    return isinstance(lic, dict) and lic.get("state") == "paid"


def png(seed, w=16, h=16):
    """A small solid-colour PNG, its colour derived from seed."""
    rgb = hashlib.sha1(str(seed).encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def apk():
    v = S["data"]["app"]
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/standin.txt", f"QuariNor stand-in package {v['version_name']} ({v['version_code']})\n")
    return buf.getvalue()


def b64(s):
    return base64.b64encode(s.encode()).decode()


def hms(secs):
    return "%02d:%02d:%02d" % (secs // 3600, secs // 60 % 60, secs % 60)


def norm(s):
    return "".join(c for c in unicodedata.normalize("NFD", s) if not unicodedata.combining(c)).lower()


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


# ---- Xtream -----------------------------------------------------------------------------------

LISTS = {"live": "live", "movie": "movies", "series": "series"}


def account_ok(q):
    a = S["data"]["account"]
    return q.get("username") == a["username"] and q.get("password") == a["password"]


def exp_date():
    a = S["data"]["account"]
    return int(a.get("exp_date") or S["loaded"] + float(a.get("expires_in_hours", 48)) * 3600)


def find(kind, ident):
    return next((x for x in S["data"][LISTS[kind]] if str(x["id"]) == str(ident)), None)


def episode(ident):
    for s in S["data"]["series"]:
        for eps in s["seasons"].values():
            if any(str(e["id"]) == str(ident) for e in eps):
                return s
    return None


def adult(kind, x):
    cat = next((c for c in S["data"]["categories"][kind] if c["id"] == x["cat"]), {})
    return 1 if cat.get("adult") else 0


def cat_name(kind, x):
    return next((c["name"] for c in S["data"]["categories"][kind] if c["id"] == x["cat"]), "")


def to_json(kind, x, base, n=1):
    """An item in Xtream's JSON form (get_live_streams / get_vod_streams / get_series)."""
    i, img = x["id"], f"{base}/img"
    if kind == "live":
        return {"num": n, "name": x["name"], "stream_type": "live", "stream_id": i,
                "stream_icon": f"{img}/logo/{i}.png", "epg_channel_id": f"ch{i}", "added": str(S["loaded"]),
                "category_id": x["cat"], "tv_archive": 0, "direct_source": "", "adult": adult(kind, x)}
    common = {"num": n, "name": x["name"], "rating": str(x["rating"]), "rating_5based": round(x["rating"] / 2, 1),
              "category_id": x["cat"], "adult": adult(kind, x)}
    if kind == "movie":
        return dict(common, stream_type="movie", stream_id=i, stream_icon=f"{img}/cover/{i}.png",
                    added=str(x["added"]), container_extension=x["ext"], year=x["release_date"][:4])
    return dict(common, series_id=i, cover=f"{img}/cover/{i}.png", plot=x["plot"], cast=x["cast"],
                director=x["director"], genre=x["genre"], releaseDate=x["release_date"],
                last_modified=str(x["last_modified"]), backdrop_path=[f"{img}/backdrop/{i}.png"])


def listing(kind, base, cat=None):
    return [to_json(kind, x, base, n + 1) for n, x in enumerate(S["data"][LISTS[kind]]) if cat in (None, "", x["cat"])]


def short_epg(ch, limit):
    now = int(time.time())
    out, fmt = [], lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
    for k in range(limit):
        start = now - now % 3600 + k * 3600
        title = ch["epg"][start // 3600 % len(ch["epg"])]
        out.append({"id": str(ch["id"] * 100 + k), "epg_id": f"ch{ch['id']}", "channel_id": f"ch{ch['id']}",
                    "title": b64(title), "description": b64(f"{title} no {ch['name']}"), "lang": "pt",
                    "start": fmt(start), "end": fmt(start + 3600),
                    "start_timestamp": str(start), "stop_timestamp": str(start + 3600)})
    return out


def player_api(q, base):
    D = S["data"]
    if not account_ok(q):
        return 200, {"user_info": {"auth": 0, "message": "usuário ou senha inválidos"}}
    act = q.get("action", "")
    if not act:
        a, host = D["account"], urlsplit(base)
        return 200, {"user_info": {"username": a["username"], "password": a["password"], "message": "",
                                   "auth": 1, "status": a["status"], "exp_date": str(exp_date()),
                                   "is_trial": "0", "active_cons": "0", "created_at": str(S["loaded"] - 86400 * 90),
                                   "max_connections": a["max_connections"],
                                   "allowed_output_formats": a["allowed_output_formats"]},
                     "server_info": {"url": host.hostname, "port": str(host.port or 80), "server_protocol": "http",
                                     "timezone": "UTC", "timestamp_now": int(time.time()),
                                     "time_now": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())}}
    m = re.fullmatch(r"get_(live|vod|series)_categories", act)
    if m:
        kind = {"vod": "movie"}.get(m.group(1), m.group(1))
        return 200, [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                     for c in D["categories"][kind]]
    kinds = {"get_live_streams": "live", "get_vod_streams": "movie", "get_series": "series"}
    if act in kinds:
        return 200, listing(kinds[act], base, q.get("category_id"))
    if act == "get_vod_info":
        m = find("movie", q.get("vod_id"))
        if not m:
            return 200, {"info": [], "movie_data": []}
        cover = f"{base}/img/cover/{m['id']}.png"
        return 200, {"info": {"name": m["name"], "movie_image": cover, "cover_big": cover,
                              "backdrop_path": [f"{base}/img/backdrop/{m['id']}.png"], "plot": m["plot"],
                              "cast": m["cast"], "director": m["director"], "genre": m["genre"],
                              "releasedate": m["release_date"], "duration_secs": m["duration_secs"],
                              "duration": hms(m["duration_secs"]), "rating": str(m["rating"])},
                     "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(m["added"]),
                                    "category_id": m["cat"], "container_extension": m["ext"]}}
    if act == "get_series_info":
        s = find("series", q.get("series_id"))
        if not s:
            return 200, {"seasons": [], "info": [], "episodes": []}
        info = to_json("series", s, base)
        seasons, episodes = [], {}
        for n, eps in sorted(s["seasons"].items(), key=lambda kv: int(kv[0])):
            seasons.append({"season_number": int(n), "name": f"Temporada {n}", "episode_count": len(eps),
                            "cover": info["cover"]})
            episodes[n] = [{"id": str(e["id"]), "episode_num": k + 1, "season": int(n), "title": e["title"],
                            "container_extension": "mp4", "added": str(s["last_modified"]),
                            "info": {"movie_image": f"{base}/img/cover/{e['id']}.png", "plot": e["plot"],
                                     "duration_secs": e["duration_secs"], "duration": hms(e["duration_secs"])}}
                           for k, e in enumerate(eps)]
        return 200, {"seasons": seasons, "info": info, "episodes": episodes}
    if act == "get_short_epg":
        ch = find("live", q.get("stream_id"))
        limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
        return 200, {"epg_listings": short_epg(ch, limit) if ch else []}
    return 400, {"error": f"ação desconhecida: {act}"}


def m3u(q, base):
    D = S["data"]
    a = D["account"]
    lines = ["#EXTM3U"]
    for kind, path in (("live", "live"), ("movie", "movie")):
        for x in D[LISTS[kind]]:
            art = "logo" if kind == "live" else "cover"
            lines.append(f'#EXTINF:-1 tvg-id="ch{x["id"]}" tvg-name="{x["name"]}" '
                         f'tvg-logo="{base}/img/{art}/{x["id"]}.png" group-title="{cat_name(kind, x)}",{x["name"]}')
            if x.get("user_agent"):
                lines.append("#EXTVLCOPT:http-user-agent=" + fill(x["user_agent"], base))
            if x.get("referrer"):
                lines.append("#EXTVLCOPT:http-referrer=" + fill(x["referrer"], base))
            ext = (q.get("output") or "ts") if kind == "live" else x["ext"]
            lines.append(f"{base}/{path}/{a['username']}/{a['password']}/{x['id']}.{ext}")
    return "\n".join(lines) + "\n"


def stream(kind, user, password, ident):
    if not account_ok({"username": user, "password": password}):
        return 404, "conta inválida\n", "text/plain; charset=utf-8"
    known = episode(ident) if kind == "series" else find(kind, ident)
    if not known:
        return 404, f"{kind} {ident or '(sem id)'} não encontrado\n", "text/plain; charset=utf-8"
    body = f"QuariNor stand-in {kind} stream {ident}\n".encode() * 4
    return 200, body, "video/mp2t" if kind == "live" else "video/mp4"


# ---- Panel ------------------------------------------------------------------------------------

def device(key):
    d = S["devices"].get(key)
    if d is None:
        h = hashlib.sha256(key.encode()).digest()
        d = S["devices"][key] = {"code": "".join(CODE_CHARS[b % len(CODE_CHARS)] for b in h[:6]),
                                 "playlists": [], "override": {}, "last": {}}
    return d


def panel(key, base):
    D, d = S["data"], device(key)
    out = {"code": d["code"], "status": D["status"],
           "expires_at": iso(S["loaded"] + int(D.get("access_days", 30)) * 86400),
           "app_name": D["app_name"], "notice": D["notice"], "allow_login": D["allow_login"],
           "allow_m3u": D["allow_m3u"], "allow_qr": D["allow_qr"], "dns": [{"url": base}],
           "playlists": fill(D["playlists"], base) + copy.deepcopy(d["playlists"]),
           "server_catalog": bool(D["server_catalog"]), "parental": {"pin": D.get("parental_pin") or None},
           "license": copy.deepcopy(D["license"])}
    merge(merge(out, S["all"]), d["override"])
    lic = out["license"]
    lic.setdefault("until", iso(S["loaded"] + int(lic.get("days_left", 0)) * 86400)[:10])
    return out


def catalog_account(body):
    """The Xtream account named by playlist_id (panel or paired playlist) or by its credentials."""
    creds = body
    if body.get("playlist_id") not in (None, ""):
        pls = S["data"]["playlists"] + device(str(body.get("key", "")))["playlists"]
        creds = next((p for p in pls if str(p.get("id")) == str(body["playlist_id"])), None)
        if creds is None or creds.get("type") != "xtream":
            return 404, {"error": "lista não encontrada"}
    return (None, None) if account_ok(creds) else (401, {"error": "usuário ou senha inválidos"})


def catalog_home(base):
    D = S["data"]
    movies = [m for m in D["movies"] if not adult("movie", m)]
    series = [s for s in D["series"] if not adult("series", s)]
    rows = [("Top 10 filmes hoje", "movie", True, sorted(movies, key=lambda m: -m["rating"])[:10]),
            ("Lançamentos", "movie", False, sorted(movies, key=lambda m: -m["added"])),
            ("Séries em alta", "series", True, sorted(series, key=lambda s: -s["rating"])[:10]),
            ("Séries com episódios novos", "series", False, sorted(series, key=lambda s: -s["last_modified"])),
            ("Filmes mais bem avaliados", "movie", False,
             sorted([m for m in movies if m["rating"] > 0], key=lambda m: -m["rating"]))]
    return {"rows": [{"title": t, "section": sec, "ranked": r, "items": [to_json(sec, x, base) for x in xs]}
                     for t, sec, r, xs in rows]}


def catalog_search(body, base):
    words = norm(str(body.get("q", ""))).split()
    limit = int(body.get("limit") or 100)
    out = {"q": body.get("q", "")}
    for kind in ("live", "movie", "series"):
        hits = [x for x in listing(kind, base) if words and all(w in norm(x["name"]) for w in words)]
        out[kind] = hits[:limit]
    return out


def emv(*fields):
    return "".join(f"{i}{len(v):02d}{v}" for i, v in fields)


def pix(key, base):
    lic = panel(key, base)["license"]
    if not lic.get("pix"):
        return 404, {"error": "PIX indisponível"}
    pid = len(S["charges"]) + 1
    amount = float(lic.get("price", 19.9))
    payload = emv(("00", "01"), ("26", emv(("00", "br.gov.bcb.pix"), ("01", S["data"]["pix_key"]))),
                  ("52", "0000"), ("53", "986"), ("54", f"{amount:.2f}"), ("58", "BR"),
                  ("59", S["data"]["app_name"][:25].upper()), ("60", "SAO PAULO"),
                  ("62", emv(("05", f"{device(key)['code']}{pid}")))) + "6304"
    payload += "%04X" % binascii.crc_hqx(payload.encode(), 0xFFFF)
    S["charges"][pid] = {"key": key, "amount": amount, "status": "pending"}
    return 200, {"payment_id": pid, "amount": amount, "qr": payload,
                 "qr_base64": base64.b64encode(png(payload, 33, 33)).decode(), "status": "pending"}


def pair_page(token, q):
    key = S["pairs"].get(token)
    if key is None:
        return 404, "<p>Código de pareamento inválido ou expirado.</p>"
    kind = q.get("type", "")
    if not kind:
        return 200, ("<form>Nome <input name=name> Tipo <select name=type><option>xtream<option>m3u</select> "
                     "Servidor <input name=server> Usuário <input name=username> Senha <input name=password> "
                     "Link M3U <input name=url> <button>Enviar para a TV</button></form>")
    if kind == "xtream" and all(q.get(k) for k in ("server", "username", "password")):
        pl = {"type": "xtream", "server": q["server"], "username": q["username"], "password": q["password"]}
    elif kind == "m3u" and q.get("url", "").startswith(("http://", "https://")):
        pl = {"type": "m3u", "url": q["url"]}
    else:
        return 400, "<p>Preencha os campos da lista (xtream: server, username, password; m3u: url).</p>"
    S["next_id"] += 1
    pl = dict(id=S["next_id"], name=q.get("name") or "Lista do celular", **pl)
    device(key)["playlists"].append(pl)
    return 200, f"<p>Lista \"{pl['name']}\" enviada para a TV {device(key)['code']}.</p>"


# ---- HTTP -------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    server_version = "QuariNorStandIn/1.0"

    def log_message(self, *args):
        pass

    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode()
        elif not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        path = re.sub("/+", "/", url.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        ua, ref = self.headers.get("User-Agent", ""), self.headers.get("Referer", "")
        print(f'{self.command} {self.path} ua="{ua}" referer="{ref}"', flush=True)
        body = {}
        if self.command == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw or b"{}")
                assert isinstance(body, dict)
            except (ValueError, AssertionError):
                return self.reply(400, {"error": "corpo JSON inválido"})
        with LOCK:
            S["log"] = S["log"][-499:] + [{"method": self.command, "path": self.path, "user_agent": ua, "referer": ref}]
            out = self.route(self.command, path, q, body, base)
        self.reply(*out)

    do_GET = do_POST = do_HEAD = handle_any

    def route(self, method, path, q, body, base):
        D, html = S["data"], "text/html; charset=utf-8"
        post = method == "POST"
        key = str(body.get("key", ""))
        if post and path.startswith("/api/v1/") and not key:
            return 400, {"error": "key ausente"}
        if post and path == "/api/v1/device":
            device(key)["last"] = body
            return 200, panel(key, base)
        if post and path == "/api/v1/report":
            S["reports"].append(body)
            print("report: " + json.dumps(body, ensure_ascii=False), flush=True)
            return 200, {"ok": True}
        if post and path in ("/api/v1/catalog/home", "/api/v1/catalog/search"):
            err = catalog_account(body)
            if err[0]:
                return err
            return 200, catalog_home(base) if path.endswith("home") else catalog_search(body, base)
        if post and path == "/api/v1/pair":
            token = hashlib.sha1(f"{key}:{time.time()}".encode()).hexdigest()[:8]
            S["pairs"][token] = key
            return 200, {"url": f"{base}/pair/{token}", "short": f"{urlsplit(base).netloc}/pair/{token}",
                         "qr": f"{base}/pair/{token}/qr.png", "expires_in": 1200}
        if post and path == "/api/v1/pix":
            return pix(key, base)
        m = re.fullmatch(r"/api/v1/pix/(\d+)", path)
        if m and not post:
            c = S["charges"].get(int(m.group(1)))
            if not c or c["key"] != q.get("key"):
                return 404, {"error": "pagamento não encontrado"}
            return 200, {"payment_id": int(m.group(1)), "amount": c["amount"], "status": c["status"]}
        if path == "/api/v1/app":
            a = D["app"]
            return 200, {"version_code": int(a["version_code"]), "version_name": a["version_name"],
                         "url": f"{base}/app/quarinor.apk"}
        if path == "/app/quarinor.apk":
            return 200, apk(), "application/vnd.android.package-archive"
        m = re.fullmatch(r"/avatars/av(\d\d)\.png", path)
        if m and 1 <= int(m.group(1)) <= 12:
            return 200, png("avatar" + m.group(1)), "image/png"
        m = re.fullmatch(r"/img/(logo|cover|backdrop)/(\d+)\.png", path)
        if m and (find("live", m.group(2)) or find("movie", m.group(2)) or find("series", m.group(2))
                  or episode(m.group(2))):
            w, h = {"logo": (16, 16), "cover": (20, 30), "backdrop": (32, 18)}[m.group(1)]
            return 200, png(m.group(0), w, h), "image/png"
        m = re.fullmatch(r"/pair/(\w+)/qr\.png", path)
        if m and m.group(1) in S["pairs"]:
            return 200, png(m.group(1), 29, 29), "image/png"
        m = re.fullmatch(r"/pair/(\w+)", path)
        if m:
            code, text = pair_page(m.group(1), q)
            return code, text, html
        if path == "/assinar":
            return 200, (f"<h1>Assinar o {D['app_name']}</h1><p>Informe o código do aparelho. "
                         "Neste ambiente o pagamento nunca é confirmado.</p>"), html
        if path == "/player_api.php":
            return player_api(q, base)
        if path == "/get.php":
            if not account_ok(q):
                return 401, "conta inválida\n", "text/plain; charset=utf-8"
            return 200, m3u(q, base), "audio/x-mpegurl; charset=utf-8"
        m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/([^/.]*)(\.\w*)?", path)
        if m:
            return stream(m.group(1), unquote(m.group(2)), unquote(m.group(3)), m.group(4))
        if post and path == "/admin/reset":
            reset()
            return 200, {"ok": True}
        if post and path in ("/admin/state", "/admin/device"):
            if wants_paid(body):
                return 400, {"error": "o stand-in recusa o pagamento: a licença nunca fica \"paid\""}
            if body.get("status", "active") not in ("active", "blocked", "expired"):
                return 400, {"error": "status deve ser active, blocked ou expired"}
            if path == "/admin/state":
                merge(S["data"], body)
            else:
                target = device(str(body.pop("key")))["override"] if body.get("key") else S["all"]
                merge(target, body)
            return 200, {"ok": True}
        if path == "/admin/log":
            return 200, {"requests": S["log"], "reports": S["reports"],
                         "devices": {k: {"code": d["code"], "playlists": d["playlists"], "last": d["last"]}
                                     for k, d in S["devices"].items()}}
        return 404, {"error": f"rota desconhecida: {method} {path}"}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    reset()
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print(f"listening on http://127.0.0.1:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
