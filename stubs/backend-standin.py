#!/usr/bin/env python3
"""Stand-in for the app maker's own backend server, for Linux test machines that cannot reach it.

It serves what it is given and records every request it receives (controls aside):
  GET  /api/app/windows/latest          update feed for --release (size and SHA-256 computed from the file); else 404
  GET  /api/downloads/installer/<name>  the release file's bytes, with Content-Length
  GET  /api/app/<platform>/changelog    the --changelog JSON as given; else 404
  GET  /sub/<token>                     --links (share links, one per line) with `subscription-userinfo` and
                                        `x-subscription-status` from its state (unpaid until a control call says otherwise)
  POST /api/app/hello, /api/app/quality answered 200
  GET  /generate_204 (any path ending so) 204 with a Date header; GET / answers 200 with the caller's address (a local web host for routed probes and IP lookups)
Controls (not recorded):
  POST /_standin/subscription {"status":"active|trial|unpaid","expire":secs,"code":http|null,"links":text|null}
  POST /_standin/status       {"path":"/api/app/hello","code":500}  (code null = back to normal; works for any path)
  POST /_standin/release      {"path":file,"version":"1.2","code":12,"sha256":optional wrong hash,"changes":[...],
                               "url":optional download URL in place of the installer path}
  POST /_standin/changelog    raw body, served as is (may be malformed on purpose)
  GET  /_standin/received     JSON list of {method,path,headers,body}; ?path=P filters; DELETE clears
Start: backend-standin.py --port 0 [--release FILE --release-version X --release-code N] [--changelog FILE]
       [--links FILE] [--cert PEM --key PEM]
Prints `listening on http://127.0.0.1:<port>` and serves until killed. With --cert/--key, a connection that opens
with a TLS handshake is served over TLS on the same port. State lives in memory only: every start is unpaid.
"""
import argparse, hashlib, json, os, socket, ssl, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
STATUSES = ("active", "trial", "unpaid")
STATE = {"release": None, "changelog_file": None, "changelog": None, "links_file": None,
         "subscription": {"status": "unpaid", "expire": 0, "code": None, "links": None}, "codes": {}}
RECEIVED = []


def set_release(path, version, code, sha256=None, changes=None, url=None):
    if not path or not os.path.isfile(path):
        raise ValueError(f"no release file: {path}")
    code = int(code)
    STATE["release"] = {"path": os.path.abspath(path), "version": str(version or code), "code": code,
                        "sha256": sha256.lower() if sha256 else None, "changes": changes, "url": url}


def file_sha256(path):
    with open(path, "rb") as f:
        return hashlib.file_digest(f, "sha256").hexdigest()


def changelog_text():
    if STATE["changelog"] is None and STATE["changelog_file"]:
        with open(STATE["changelog_file"], encoding="utf-8") as f:
            return f.read()
    return STATE["changelog"]


def release_changes(rel):
    """Changes listed for the release itself, else those of the changelog entry of the same version."""
    if isinstance(rel.get("changes"), list):
        return [str(c) for c in rel["changes"]]
    try:
        for entry in json.loads(changelog_text() or "{}").get("entries", []):
            if str(entry.get("version")) == rel["version"]:
                return [str(c) for c in entry.get("changes", [])]
    except (OSError, ValueError, AttributeError, TypeError):
        pass
    return []


class Handler(BaseHTTPRequestHandler):
    protocol_version, server_version, timeout = "HTTP/1.1", "backend-standin/1", 30

    def log_message(self, *args):
        pass

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while size := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16):
                data += self.rfile.read(size)
                self.rfile.readline()
            while self.rfile.readline().strip():
                pass
            return data
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def reply(self, code, body=b"", ctype="application/json", headers=()):
        body = json.dumps(body).encode() if isinstance(body, (dict, list)) else \
            body.encode() if isinstance(body, str) else body
        self.send_response(code)
        sized = [] if code == 204 else [("Content-Type", ctype), ("Content-Length", str(len(body)))]
        for name, value in [*headers, *sized]:
            self.send_header(name, value)
        self.end_headers()
        if code != 204 and self.command != "HEAD":
            self.wfile.write(body)

    def handle_any(self):
        try:
            raw = self.read_body()
            url = urllib.parse.urlsplit(self.path)
            path = url.path
            if path.startswith("/_standin/"):
                return self.control(path, urllib.parse.parse_qs(url.query), raw)
            self.record(raw)
            with LOCK:
                forced = STATE["codes"].get(path)
            if forced and not path.endswith("generate_204"):
                return self.reply(int(forced), {"error": f"status {forced} set by control"})
            self.route(path)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Exception as error:  # never let bad input take the server down
            self.close_connection = True
            try:
                self.reply(500, {"error": f"{type(error).__name__}: {error}"})
            except OSError:
                self.close_connection = True

    def record(self, raw):
        text = raw.decode("utf-8", "replace")
        try:
            body = json.loads(text) if text else None
        except ValueError:
            body = text
        item = {"method": self.command, "path": self.path, "headers": dict(self.headers.items()), "body": body}
        with LOCK:
            RECEIVED.append(item)

    def route(self, path):
        with LOCK:
            rel = dict(STATE["release"]) if STATE["release"] else None
            sub = dict(STATE["subscription"])
            links_file = STATE["links_file"]
        name = os.path.basename(rel["path"]) if rel else None
        if path.endswith("generate_204"):
            return self.reply(204)
        if path == "/" and self.command in ("GET", "HEAD"):
            return self.reply(200, self.client_address[0] + "\n", "text/plain")  # the caller's address, as IP echo services answer
        if path == "/api/app/windows/latest" and self.command in ("GET", "HEAD"):
            if not rel or not os.path.isfile(rel["path"]):
                return self.reply(404, {"error": "no release"})
            return self.reply(200, {"available": True, "version_code": rel["code"], "version_name": rel["version"],
                                    "size": os.path.getsize(rel["path"]),
                                    "sha256": rel["sha256"] or file_sha256(rel["path"]),
                                    "changes": release_changes(rel), "url": rel["url"] or "/api/downloads/installer/" + name,
                                    "file_name": name})
        if rel and path == "/api/downloads/installer/" + name and self.command in ("GET", "HEAD"):
            return self.send_file(rel["path"])
        if path.startswith("/api/app/") and path.endswith("/changelog") and self.command in ("GET", "HEAD"):
            body = changelog_text()
            return self.reply(404, {"error": "no changelog"}) if body is None else self.reply(200, body)
        if path in ("/api/app/hello", "/api/app/quality") and self.command == "POST":
            return self.reply(200, {"ok": True})
        if path.startswith("/sub/") and self.command in ("GET", "HEAD"):
            headers = [("subscription-userinfo", f"upload=0; download=0; total=0; expire={int(sub['expire'] or 0)}"),
                       ("x-subscription-status", sub["status"])]
            if sub["code"] and not 200 <= int(sub["code"]) < 300:
                return self.reply(int(sub["code"]), "rejected\n", "text/plain", headers)
            links = sub["links"]
            if links is None and links_file:
                with open(links_file, encoding="utf-8") as f:
                    links = f.read()
            return self.reply(int(sub["code"] or 200), links or "", "text/plain; charset=utf-8", headers)
        self.reply(404, {"error": "not found"})

    def send_file(self, path):
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        with open(path, "rb") as f:
            for chunk in iter(lambda: f.read(65536), b"") if self.command != "HEAD" else ():
                self.wfile.write(chunk)

    do_GET = do_POST = do_HEAD = do_DELETE = handle_any

    def control(self, path, query, raw):
        try:
            with LOCK:
                if path == "/_standin/received" and self.command == "DELETE":
                    RECEIVED.clear()
                    return self.reply(200, {"ok": True})
                if path == "/_standin/received":
                    wanted = query.get("path", [None])[0]
                    return self.reply(200, [r for r in RECEIVED if not wanted or r["path"].split("?")[0] == wanted])
                if self.command != "POST":
                    return self.reply(405, {"error": "POST expected"})
                # dict() turns a body that is not a JSON object into a 400.
                a = dict(json.loads(raw or b"{}")) if path != "/_standin/changelog" else None
                if path == "/_standin/subscription":
                    sub = STATE["subscription"]
                    if "status" in a and a["status"] not in STATUSES:
                        raise ValueError(f"status must be one of {STATUSES}")
                    sub.update({k: a[k] for k in ("status", "links") if k in a})
                    sub.update({k: None if a[k] is None else int(a[k]) for k in ("expire", "code") if k in a})
                elif path == "/_standin/status":
                    STATE["codes"][str(a["path"])] = None if a.get("code") is None else int(a["code"])
                elif path == "/_standin/release":
                    set_release(a.get("path"), a.get("version"), a["code"], a.get("sha256"), a.get("changes"), a.get("url"))
                elif path == "/_standin/changelog":
                    STATE["changelog"] = raw.decode("utf-8", "replace")
                else:
                    return self.reply(404, {"error": "unknown control"})
            self.reply(200, {"ok": True})
        except (ValueError, KeyError, TypeError) as error:
            self.reply(400, {"error": f"{type(error).__name__}: {error}"})


class Server(ThreadingHTTPServer):
    daemon_threads = True
    tls = None

    def finish_request(self, request, client_address):
        """Serves TLS on the same port when a certificate is given and the client opens with a handshake."""
        plain = request
        try:
            if self.tls:
                request.settimeout(10)
                if request.recv(1, socket.MSG_PEEK) == b"\x16":
                    request = self.tls.wrap_socket(request, server_side=True)
            super().finish_request(request, client_address)
        except OSError:  # also ssl.SSLError: a failed handshake or a dropped client ends only this connection
            pass
        finally:
            if request is not plain:
                request.close()


def main():
    p = argparse.ArgumentParser(description="Stand-in for the app maker's backend server (local tests only).")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--release"); p.add_argument("--release-version"); p.add_argument("--release-code", type=int)
    p.add_argument("--changelog"); p.add_argument("--links")
    p.add_argument("--cert"); p.add_argument("--key")
    a = p.parse_args()
    if a.release:
        if a.release_code is None:
            p.error("--release needs --release-code")
        try:
            set_release(a.release, a.release_version, a.release_code)
        except ValueError as error:
            p.error(str(error))
    STATE["changelog_file"], STATE["links_file"] = a.changelog, a.links
    if a.changelog:
        STATE["changelog"] = None
    server = Server(("127.0.0.1", a.port), Handler)
    if a.cert:
        server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        server.tls.load_cert_chain(a.cert, a.key)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
