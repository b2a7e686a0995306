#!/usr/bin/env python3
"""Stand-in for the VPN core engine, for Linux test machines.

The core's protocol: one JSON request per line on stdin, each with an "id"; one reply line with that "id" on stdout
(requests run concurrently, replies may come out of order). Every op does real work on this machine. `start` opens
the config's first inbound (SOCKS5 and HTTP proxy on one port) and relays each connection as the routing picks: an
outbound with a server first checks that the server answers over TCP (the handshake stand-in), then connects to the
destination directly; "freedom" connects at once, "blackhole" refuses; bytes are counted per outbound tag.
Env CORE_STANDIN_ROUTE: comma list host=127.0.0.1:port (host may be "*", or host:port for one port): outgoing
connections (relays, server checks, fetch, probe) to that host go to that local address instead, TLS kept but not
verified for routed hosts; "*" leaves loopback destinations alone. Unset = connect for real. A value "@FILE" reads
the list from FILE at each connection, so a test can point the hosts at a server it starts later.
The elevated modes (-tun-helper, -firewall, -stop-dpi) need Windows and are refused.
"""
import email.utils, fcntl, http.client, ipaddress, json, os, re, shutil, signal, socket, ssl, struct
import subprocess, sys, threading, time
from urllib.parse import urljoin, urlsplit

LOCK, OUT_LOCK = threading.RLock(), threading.Lock()
INSTANCES, LOGS = {}, []  # LOGS: (seq, time ms, kind, text)
STATE = {"handle": 0, "seq": 0, "asset": None}
PRIVATE = [ipaddress.ip_network(n) for n in (
    "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
    "192.168.0.0/16", "224.0.0.0/4", "255.255.255.255/32", "::1/128", "fc00::/7", "fe80::/10", "ff00::/8")]
DPI_NAMES = {"winws": "zapret", "nfqws": "zapret", "tpws": "zapret", "zapret": "zapret",
             "goodbyedpi": "goodbyedpi", "windivert": "windivert"}
SOCKS_OK, HTTP_OK = b"\x05\x00\x00\x01" + bytes(6), b"HTTP/1.1 200 Connection established\r\n\r\n"

def log(kind, text):
    with LOCK:
        STATE["seq"] += 1
        LOGS.append((STATE["seq"], int(time.time() * 1000), kind, text))
        del LOGS[:-5000]

def quietly(action, *args, **kwargs):
    """action(*args, **kwargs), or None when it fails with an OS or subprocess error."""
    try: return action(*args, **kwargs)
    except (OSError, subprocess.SubprocessError): return None

def ms_since(start):
    return int((time.monotonic() - start) * 1000)

def error_text(error):
    if isinstance(error, ssl.SSLError) and error.reason: return error.reason
    return getattr(error, "strerror", None) or str(error) or type(error).__name__

def read(path):
    try:
        with open(path, errors="replace") as f: return f.read()
    except OSError: return ""

def parse_ip(host):
    try: return ipaddress.ip_address(host.strip("[]"))
    except ValueError: return None

def parse_routes():
    routes, spec = {}, os.environ.get("CORE_STANDIN_ROUTE", "")
    if spec.startswith("@"):
        try:
            with open(spec[1:]) as f: spec = f.read()
        except OSError: spec = ""
    for item in spec.split(","):
        key, sep, target = item.strip().partition("=")
        host, _, port = target.strip().rpartition(":")
        if sep and key and host and port.isdigit(): routes[key.strip().lower()] = (host.strip("[]"), int(port))
    return routes

ROUTES = parse_routes()

def routed(host, port):
    """The local address CORE_STANDIN_ROUTE sends host:port to, or None."""
    if os.environ.get("CORE_STANDIN_ROUTE", "").startswith("@"): ROUTES.clear(); ROUTES.update(parse_routes())
    host = host.lower().strip("[]")
    ip = parse_ip(host)
    loopback = host == "localhost" or (ip is not None and ip.is_loopback)
    return ROUTES.get(f"{host}:{port}") or ROUTES.get(host) or (None if loopback else ROUTES.get("*"))

class DialError(Exception):
    def __init__(self, stage, error):
        super().__init__(f"{stage}: {error}")
        self.stage, self.error = stage, error

def dial(host, port, deadline, family=0, out=None):
    """Connects to host:port (or its route) before the monotonic deadline; puts the timings into out."""
    out, route = {} if out is None else out, routed(host, port)
    target, family = (route, 0) if route else ((host, port), family)
    started, box = time.monotonic(), []

    def lookup():  # in a thread, so a slow resolver cannot outlast the deadline
        try: box.append(socket.getaddrinfo(target[0], target[1], family, socket.SOCK_STREAM))
        except OSError as e: box.append(e)
    worker = threading.Thread(target=lookup, daemon=True)
    worker.start()
    worker.join(max(0.05, deadline - time.monotonic()))
    if not box or isinstance(box[0], OSError): raise DialError("dns", error_text(box[0]) if box else "timed out")
    out["dnsMs"], error = ms_since(started), None
    for af, kind, proto, _, addr in box[0]:
        sock, begun = socket.socket(af, kind, proto), time.monotonic()
        sock.settimeout(max(0.05, deadline - begun))
        try:
            sock.connect(addr)
            out.update(connectMs=ms_since(begun), address=addr[0], routed=route is not None)
            return sock
        except OSError as e:
            sock.close()
            error = e
    raise DialError("connect", error_text(error))

def iface_of(address):
    """The local interface that holds address (IPv4 by SIOCGIFADDR, IPv6 from /proc/net/if_inet6)."""
    ip = parse_ip(address or "")
    if ip is not None and ip.version == 6:
        rows = [line.split() for line in read("/proc/net/if_inet6").splitlines()]
        return next((p[5] for p in rows if len(p) >= 6 and bytes.fromhex(p[0]) == ip.packed), None)
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
        names = [n for _, n in socket.if_nameindex()] if ip is not None else []
        return next((n for n in names if (quietly(fcntl.ioctl, s.fileno(), 0x8915, struct.pack(
            "256s", n.encode()[:15])) or b"")[20:24] == ip.packed), None)

def default_routes():
    """(metric, iface, family) of each default route that is up, from /proc/net/route and ipv6_route."""
    found = []
    for p in (line.split() for line in read("/proc/net/route").splitlines()[1:]):
        if len(p) > 7 and p[1] == "00000000" and p[7] == "00000000" and int(p[3], 16) & 1:
            found.append((int(p[6]), p[0], 4))
    for p in (line.split() for line in read("/proc/net/ipv6_route").splitlines()):
        if len(p) >= 10 and p[0] == "0" * 32 and p[1] == "00" and p[9] != "lo" and int(p[8], 16) & 1:
            found.append((int(p[5], 16), p[9], 6))
    return sorted(found)

def http_get(url, deadline, family=0, out=None):
    """One GET from this host; puts timings, status, date and body into out; DialError names the failed stage."""
    out, u = {} if out is None else out, urlsplit(url)
    if u.scheme not in ("http", "https") or not u.hostname: raise DialError("url", f"unsupported url {url}")
    sock = dial(u.hostname, u.port or (443 if u.scheme == "https" else 80), deadline, family, out)
    out["iface"] = iface_of(out.get("address"))
    try:
        if u.scheme == "https":
            context, begun = ssl.create_default_context(), time.monotonic()
            if out.get("routed"): context.check_hostname, context.verify_mode = False, ssl.CERT_NONE
            try: sock = context.wrap_socket(sock, server_hostname=u.hostname)
            except (OSError, ValueError) as e: raise DialError("tls", error_text(e))
            out["tlsMs"] = ms_since(begun)
        path = (u.path or "/") + (f"?{u.query}" if u.query else "")
        try:
            sock.settimeout(max(0.05, deadline - time.monotonic()))
            sock.sendall(f"GET {path} HTTP/1.1\r\nHost: {u.netloc.rpartition('@')[2]}\r\nAccept: */*\r\n"
                         f"User-Agent: Mozilla/5.0 (X11; Linux x86_64)\r\nConnection: close\r\n\r\n".encode())
            response = http.client.HTTPResponse(sock, method="GET")
            response.begin()
            out["status"], out["location"] = response.status, response.getheader("Location")
            date = email.utils.parsedate_tz(response.getheader("Date") or "")
            out["date"] = email.utils.mktime_tz(date) * 1000 if date else 0
            out["body"] = response.read(1 << 20).decode("utf-8", "replace")
        except (OSError, http.client.HTTPException) as e:
            raise DialError("http", error_text(e))
    finally:
        sock.close()
    return out

def domain_matches(entry, host):
    kind, sep, value = entry.lower().partition(":")
    if not sep: return kind in host  # a plain entry matches as a substring
    if kind == "regexp":
        try: return re.search(entry[7:], host) is not None
        except re.error: return False
    return {"full": host == value, "domain": host == value or host.endswith("." + value),
            "keyword": value in host}.get(kind, False)  # geosite:/ext: need geodata: never match

def ip_matches(entry, ip):
    if entry.lower() == "geoip:private": return any(ip in net for net in PRIVATE)
    try: return not entry.lower().startswith(("geoip:", "ext:")) and ip in ipaddress.ip_network(entry, strict=False)
    except ValueError: return False

def port_matches(spec, port):
    parts = (p.strip().partition("-") for p in str(spec).split(","))
    return any(low.isdigit() and (high or low).isdigit() and int(low) <= port <= int(high or low)
               for low, _, high in parts)

def recv_exact(sock, size):
    data = b""
    while len(data) < size:
        chunk = sock.recv(size - len(data))
        if not chunk: raise ConnectionError("client closed the connection")
        data += chunk
    return data

class Refused(Exception):
    pass

def refuse(client, kind, socks_code, http_status, text):
    """Answers the client with a SOCKS5 failure code or an HTTP status, then ends the connection with text."""
    client.sendall(bytes([5, socks_code]) + SOCKS_OK[2:] if kind == "socks" else
                   f"HTTP/1.1 {http_status}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".encode())
    raise Refused(text)

class Instance:
    def __init__(self, handle, config, test):
        self.handle, self.test, inbound = handle, test, config["inbounds"][0]
        self.listen, self.port = inbound.get("listen") or "127.0.0.1", int(inbound["port"])
        outbounds = [o for o in config.get("outbounds") or [] if isinstance(o, dict)]
        self.outbounds = {o.get("tag", ""): o for o in outbounds}
        self.default_tag = outbounds[0].get("tag", "") if outbounds else ""
        self.rules = [r for r in (config.get("routing") or {}).get("rules") or [] if isinstance(r, dict)]
        self.counters, self.conns, self.closed = {}, set(), False
        self.server = socket.socket(socket.AF_INET6 if ":" in self.listen else socket.AF_INET)
        self.server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        try:
            self.server.bind((self.listen, self.port))
            self.server.listen(128)
        except OSError as e:
            self.server.close()
            raise OSError(f"listen tcp {self.listen}:{self.port}: bind: {error_text(e).lower()}") from e
        self.port = self.server.getsockname()[1]
        threading.Thread(target=self.accept_loop, daemon=True).start()

    def accept_loop(self):
        while not self.closed:
            try:
                client, peer = self.server.accept()
                threading.Thread(target=self.serve, args=(client, f"{peer[0]}:{peer[1]}"), daemon=True).start()
            except OSError:
                time.sleep(0.05)

    def track(self, sock):
        """Keeps sock for close(); False once the instance is closed."""
        with LOCK:
            self.conns.add(sock)
            return not self.closed

    def close(self):
        with LOCK: self.closed, sockets = True, [self.server] + list(self.conns)
        for sock in sockets:  # shutdown wakes the threads blocked on them and frees the port at once
            quietly(sock.shutdown, socket.SHUT_RDWR)
        self.server.close()

    def route(self, host, port):
        """The outbound tag of the first field rule whose conditions all match; else the first outbound."""
        ip, host = parse_ip(host), host.lower()
        for rule in self.rules:
            checks = {k: v if isinstance(v, list) else [v] for k, v in rule.items()
                      if k not in ("type", "outboundTag", "balancerTag", "ruleTag")}
            if checks and all(
                    (k == "domain" and ip is None and any(domain_matches(str(v), host) for v in values)) or
                    (k == "ip" and ip is not None and any(ip_matches(str(v), ip) for v in values)) or
                    (k == "port" and any(port_matches(v, port) for v in values)) or
                    (k == "network" and "tcp" in str(values).lower()) for k, values in checks.items()):
                return rule.get("outboundTag", self.default_tag)
        return self.default_tag

    def socks(self, client):
        no_auth = 0 in recv_exact(client, recv_exact(client, 2)[1])
        client.sendall(b"\x05\x00" if no_auth else b"\x05\xff")
        if not no_auth: raise Refused("socks: no acceptable auth method")
        _, cmd, _, atyp = recv_exact(client, 4)
        if atyp in (1, 4):
            host = socket.inet_ntop(socket.AF_INET if atyp == 1 else socket.AF_INET6, recv_exact(client, atyp * 4))
        elif atyp == 3:
            host = recv_exact(client, recv_exact(client, 1)[0]).decode("utf-8", "replace")
        port = struct.unpack("!H", recv_exact(client, 2))[0] if atyp in (1, 3, 4) else 0
        if cmd != 1 or atyp not in (1, 3, 4):
            refuse(client, "socks", 7 if cmd != 1 else 8, "", f"socks: command {cmd}, address type {atyp} unsupported")
        return host, port, b"", SOCKS_OK

    def http(self, client):
        data = b""
        while b"\r\n\r\n" not in data:
            chunk = client.recv(65536)
            if not chunk or len(data) > 65536: raise Refused("http: no complete request head")
            data += chunk
        head, _, rest = data.partition(b"\r\n\r\n")
        lines = head.decode("latin-1").split("\r\n")
        try:
            method, target, version = lines[0].split(" ", 2)
            if method.upper() == "CONNECT":
                host, _, port = target.rpartition(":")
                return host.strip("[]"), int(port), b"", HTTP_OK
            url = urlsplit(target)
            if url.scheme.lower() != "http" or not url.hostname: raise ValueError(target)
            port = url.port or 80
        except ValueError:
            refuse(client, "http", 0, "400 Bad Request", f"http: bad request line {lines[0][:80]!r}")
        dropped = ("proxy-connection", "proxy-authorization", "connection", "keep-alive")
        headers = "".join(h + "\r\n" for h in lines[1:] if h and h.split(":", 1)[0].strip().lower() not in dropped)
        path = (url.path or "/") + (f"?{url.query}" if url.query else "")
        request = f"{method} {path} {version}\r\n{headers}Connection: close\r\n\r\n".encode("latin-1") + rest
        return url.hostname, port, request, b""  # absolute-URI request: sent on in origin form

    def serve(self, client, peer):
        upstream, kind = None, "http"
        try:
            client.settimeout(30)
            first = client.recv(1, socket.MSG_PEEK) if self.track(client) else b""
            if not first: return
            kind = "socks" if first[0] == 5 else "http"
            host, port, early, ok_reply = self.socks(client) if kind == "socks" else self.http(client)
            tag = self.route(host, port)
            outbound, where = self.outbounds.get(tag, {}), f"{kind} {peer} -> {host}:{port} [{tag}]"
            if outbound.get("protocol") == "blackhole":
                refuse(client, kind, 2, "403 Forbidden", f"{where}: blocked by routing")
            settings = outbound.get("settings") or {}
            server = next((settings[k][0] for k in ("vnext", "servers") if settings.get(k)), None) or \
                (settings if settings.get("address") else None)  # hysteria: the address stands in settings
            try:
                if server:  # the handshake stand-in: the proxy server must answer over TCP
                    try: dial(server["address"], int(server["port"]), time.monotonic() + 10).close()
                    except DialError as e:
                        raise DialError(e.stage, f"server {server['address']}:{server['port']} does not answer: "
                                                 f"{e.error}")
                timings = {}
                upstream = dial(host, port, time.monotonic() + 10, out=timings)
            except DialError as e:
                refuse(client, kind, 4 if e.stage == "dns" else 5, "502 Bad Gateway", f"{where}: {e}")
            if not self.track(upstream): return
            if parse_ip(host) is None:
                via = "routed to" if timings["routed"] else "resolved to"
                log("dns", f"{host} {via} {timings['address']} in {timings['dnsMs']} ms")
            log("conn", f"{where} accepted, connected in {timings['connectMs']} ms")
            client.sendall(ok_reply)
            up, down = self.relay(client, upstream, tag, early)
            log("conn", f"{where} closed: up {up} B, down {down} B")
        except Refused as e:
            log("warning" if str(e).endswith("blocked by routing") else "error", str(e))
        except OSError as e:
            log("error", f"{kind} {peer}: {error_text(e)}")
        finally:
            for sock in (s for s in (client, upstream) if s is not None):
                with LOCK: self.conns.discard(sock)
                sock.close()

    def relay(self, client, upstream, tag, early):
        """Copies bytes both ways until both sides are done; counts them under tag (uplink, downlink)."""
        with LOCK: counter = self.counters.setdefault(tag, [0, 0])
        totals = [0, 0]

        def pump(src, dst, index, data):
            try:
                while True:
                    dst.sendall(data)
                    with LOCK: counter[index] += len(data)
                    totals[index] += len(data)
                    data = src.recv(65536)
                    if not data: break
                dst.shutdown(socket.SHUT_WR)
            except OSError:  # a reset or 5 idle minutes end both directions
                for sock in (src, dst): quietly(sock.shutdown, socket.SHUT_RDWR)
        for sock in (client, upstream): sock.settimeout(300)
        back = threading.Thread(target=pump, args=(upstream, client, 1, b""), daemon=True)
        back.start()
        pump(client, upstream, 0, early)
        back.join()
        return totals

def op_start(req):
    try:
        config = json.loads(req["config"]) if isinstance(req.get("config"), str) else req.get("config")
        with LOCK:
            STATE["handle"] += 1
            handle = STATE["handle"]
        instance = Instance(handle, config, bool(req.get("test")))
    except (OSError, KeyError, IndexError, TypeError, ValueError, AttributeError) as e:
        error = str(e) if isinstance(e, OSError) else f"bad config: {e!r}"  # OSError: the bind error
        log("error", f"start failed: {error}")
        return {"error": error}
    with LOCK: INSTANCES[handle] = instance
    log("info", f"instance {handle}{' (test)' if instance.test else ''} started: socks+http on {instance.listen}:"
                f"{instance.port}, outbounds {', '.join(instance.outbounds)}, {len(instance.rules)} routing rules")
    return {"handle": handle}

def op_stop(req):
    with LOCK: instance = INSTANCES.pop(int(req.get("handle") or 0), None)
    if instance is None: return {"error": f"no instance {req.get('handle')}"}
    instance.close()
    counts = ", ".join(f"{tag} up {c[0]} B down {c[1]} B" for tag, c in instance.counters.items())
    log("info", f"instance {instance.handle} stopped ({counts or 'no traffic'})")
    return {}

def op_traffic(req):
    """Byte counters since start, summed over the running non-test instances; nothing when none runs."""
    with LOCK:
        live = [i for i in INSTANCES.values() if not i.test]
        total = lambda tag, index: sum(i.counters.get(tag, [0, 0])[index] for i in live)
        proxy, direct = req.get("proxyTag") or "proxy", req.get("directTag") or "direct"
        return {"traffic": {"proxyUplink": total(proxy, 0), "proxyDownlink": total(proxy, 1),
                            "directUplink": total(direct, 0), "directDownlink": total(direct, 1)}} if live else {}

def op_logs(req):
    since = int(req.get("since") or 0)
    with LOCK:
        since = 0 if since > STATE["seq"] else since  # a sequence from an earlier core: start over
        lines = [line for line in LOGS if line[0] > since][:2000]
        following = lines[-1][0] if lines else STATE["seq"]
    return {"logs": {"next": following, "lines": [{"time": t, "kind": k, "text": x} for _, t, k, x in lines]}}

def op_asset(req):
    STATE["asset"] = str(req.get("path") or "")
    present = [n for n in ("geoip.dat", "geosite.dat") if os.path.isfile(os.path.join(STATE["asset"], n))]
    log("info", f"asset location {STATE['asset']} ({', '.join(present) or 'no geodata files'})")
    return {}

def op_network(req):
    routes = default_routes()
    if not routes: return {}
    iface = routes[0][1]
    base = f"/sys/class/net/{iface}"
    uevent, code = read(base + "/uevent"), read(base + "/type").strip()
    wifi = os.path.exists(base + "/wireless") or os.path.exists(base + "/phy80211") or "DEVTYPE=wlan" in uevent
    # the words WindowsDiagnostics.kindTitle reads; 519 = ARPHRD_RAWIP of modems
    mobile = "DEVTYPE=wwan" in uevent or code == "519"
    kind = "wifi" if wifi else "mobile" if mobile else "wired" if code == "1" else "other"
    traits = [read(base + "/operstate").strip() or "unknown"]
    traits += [f"ipv{family}" for family in (4, 6) if any(r[1] == iface and r[2] == family for r in routes)]
    traits += [] if os.path.exists(base + "/device") else ["virtual"]
    return {"network": {"iface": iface, "kind": kind, "traits": traits}}

def op_fetch(req):
    """GET url (redirects followed); the body of a 2xx, or of any answer when "any" is set."""
    url, want_any = str(req.get("url") or ""), bool(req.get("any"))
    family = {4: socket.AF_INET, 6: socket.AF_INET6}.get(int(req.get("family") or 0), 0)
    deadline = time.monotonic() + min(int(req.get("timeoutMs") or 8000), 60000) / 1000
    for _ in range(4):
        try: out = http_get(url, deadline, family)
        except DialError as e:
            log("warning", f"fetch {url} failed: {e}")
            return {"error": str(e)}
        status = out["status"]
        if not want_any and status in (301, 302, 303, 307, 308) and out.get("location"):
            url = urljoin(url, out["location"])
            continue
        log("info", f"fetch {url}: HTTP {status}, {len(out['body'])} chars")
        return {"body": out["body"]} if want_any or 200 <= status < 300 else {"error": f"HTTP {status}"}
    return {"error": "too many redirects"}

def op_probe(req):
    url, started = str(req.get("url") or ""), time.monotonic()
    out = {"dnsMs": -1, "connectMs": -1, "tlsMs": -1, "status": 0, "date": 0}
    try: http_get(url, started + min(int(req.get("timeoutMs") or 8000), 60000) / 1000, 0, out)
    except DialError as e: out.update(stage=e.stage, error=e.error)
    out["totalMs"] = ms_since(started)
    log("info" if "stage" not in out else "warning", f"probe {url}: " + (f"HTTP {out['status']} in {out['totalMs']} ms"
        if "stage" not in out else f"{out['stage']} failed: {out['error']}"))
    keys = ("iface", "dnsMs", "connectMs", "tlsMs", "totalMs", "address", "status", "date", "stage", "error")
    return {"probe": {k: out[k] for k in keys if out.get(k) is not None}}  # a null would read as the text "null"

def dpi_scan():
    """[(entry, pid)]: each known DPI-bypass process running here, and each such systemd service installed."""
    found = []
    for pid in filter(str.isdigit, os.listdir("/proc")):
        comm = read(f"/proc/{pid}/comm").strip()
        tool = DPI_NAMES.get(comm.lower().removesuffix(".exe")) if alive(pid) else None
        unit = re.search(r"/([^/\s]+)\.service\s*$", read(f"/proc/{pid}/cgroup"), re.M) if tool else None
        if tool:
            found.append(({"tool": tool, "kind": "service" if unit else "process",
                           "name": unit.group(1) if unit else comm, "running": "true"}, int(pid)))
    for folder in ("/etc/systemd/system", "/lib/systemd/system", "/usr/lib/systemd/system"):
        for name in [f[:-8] for f in (os.listdir(folder) if os.path.isdir(folder) else []) if f.endswith(".service")]:
            if DPI_NAMES.get(name.lower()) and not any(e["name"] == name for e, _ in found):
                entry = {"tool": DPI_NAMES[name.lower()], "kind": "service", "name": name, "running": "false"}
                found.append((entry, None))
    return found

def alive(pid):
    state = read(f"/proc/{pid}/stat").rpartition(")")[2].split()
    return bool(state) and state[0] not in ("Z", "X")

def op_stopdpi(req):
    """SIGTERM to each running tool, `systemctl disable` for each service; reports what is stopped/disabled."""
    result = []
    for entry, pid in dpi_scan():
        if pid is not None:
            quietly(os.kill, pid, signal.SIGTERM)
            waited = time.monotonic() + 3
            while alive(pid) and time.monotonic() < waited: time.sleep(0.1)
        disabled = entry["kind"] == "service" and shutil.which("systemctl") is not None and getattr(quietly(
            subprocess.run, ["systemctl", "disable", entry["name"] + ".service"], timeout=10, capture_output=True),
            "returncode", 1) == 0
        stopped = pid is None or not alive(pid)
        log("info" if stopped else "warning", f"stopdpi: {entry['tool']} {entry['kind']} {entry['name']}: "
            f"{'stopped' if stopped else 'still running'}, {'disabled' if disabled else 'not disabled'}")
        result.append({"tool": entry["tool"], "kind": entry["kind"], "name": entry["name"],
                       "stopped": stopped, "disabled": disabled})
    return {"stopped": result}

OPS = {
    "start": op_start, "stop": op_stop, "traffic": op_traffic, "logs": op_logs, "asset": op_asset,
    "ping": lambda req: {}, "network": op_network, "fetch": op_fetch, "probe": op_probe, "stopdpi": op_stopdpi,
    "iface": lambda req: {"iface": next((r[1] for r in default_routes()), "")},
    "dpi": lambda req: {"dpi": [entry for entry, _ in dpi_scan()]},
}

def serve_request(line):
    try: req = json.loads(line)
    except ValueError: req = line
    if not isinstance(req, dict): return log("warning", f"unreadable request: {line[:80]!r}")
    try:
        handler = OPS.get(req.get("op"))
        reply = handler(req) if handler else {"error": "unknown op"}
    except Exception as e:  # a bad request never ends the process
        reply = {"error": f"{type(e).__name__}: {e}"}
        log("error", f"op {req.get('op')!r} failed: {reply['error']}")
    reply["id"] = req.get("id")
    with OUT_LOCK:
        quietly(lambda: (sys.stdout.write(json.dumps(reply) + "\n"), sys.stdout.flush()))

def main():
    elevated = [a for a in sys.argv[1:] if a in ("-tun-helper", "-firewall", "-stop-dpi")]
    if elevated:
        print(f"{elevated[0]}: this elevated mode needs Windows; not available here", file=sys.stderr)
        sys.exit(1)
    routes = ", ".join(f"{k}={h}:{p}" for k, (h, p) in ROUTES.items())
    log("info", f"core stand-in ready (pid {os.getpid()}, routes: {routes or 'none'})")
    for line in sys.stdin:
        if line.strip(): threading.Thread(target=serve_request, args=(line.strip(),), daemon=True).start()
    with LOCK: instances = list(INSTANCES.values())  # stdin closed: the app is gone
    for instance in instances: instance.close()

if __name__ == "__main__":
    main()
