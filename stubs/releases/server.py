#!/usr/bin/env python3
# Stand-in for GitHub's releases API, which the driver lookup asks. It serves
# /repos/<owner>/<repo>/releases from <folder>/<owner>/<repo>/*.zip as one release listing those
# zips (name, size, published_at from the file's time, browser_download_url pointing back here),
# and serves the zips themselves under /download/<owner>/<repo>/<name>.
#   python3 stubs/releases/server.py <folder> [port]   (default port 8765, on 127.0.0.1)
import json
import os
import sys
import time
from http.server import HTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, unquote

root = os.path.realpath(sys.argv[1])
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765


class Releases(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [unquote(p) for p in urlparse(self.path).path.split("/") if p]
        if any(p.startswith(".") for p in parts):
            return self.send_error(404)
        if len(parts) == 4 and parts[0] == "repos" and parts[3] == "releases":
            folder = os.path.join(root, parts[1], parts[2])
            if not os.path.isdir(folder):
                return self.send_error(404)
            zips = sorted(n for n in os.listdir(folder) if n.lower().endswith(".zip"))
            base = "http://%s:%d/download/%s/%s/" % (self.server.server_address[0], port, parts[1], parts[2])
            assets = [{"name": n, "size": os.path.getsize(os.path.join(folder, n)),
                       "browser_download_url": base + n} for n in zips]
            latest = max([os.path.getmtime(os.path.join(folder, n)) for n in zips], default=time.time())
            releases = [{"tag_name": "latest", "assets": assets,
                         "published_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(latest))}]
            return self.reply("application/json", json.dumps(releases).encode())
        if len(parts) == 4 and parts[0] == "download":
            path = os.path.join(root, parts[1], parts[2], parts[3])
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply("application/zip", f.read())
        self.send_error(404)

    def reply(self, kind, body):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", port), Releases).serve_forever()
