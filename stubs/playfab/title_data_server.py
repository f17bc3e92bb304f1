#!/usr/bin/env python3
"""Stand-in for PlayFab's title-data server (Server/GetTitleData), which can't be reached here.

It answers POST /Server/GetTitleData with the title data of a JSON file (key -> string), in the
shape the app parses: {"code": 200, "status": "OK", "data": {"Data": {...}}}. A request without the
right X-SecretKey header gets 401.
Usage: python3 stubs/playfab/title_data_server.py TITLE_DATA.json [--port 8321] [--key KEY]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, HTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("file")
parser.add_argument("--port", type=int, default=8321)
parser.add_argument("--key", default="local-title-data-key")
args = parser.parse_args()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/Server/GetTitleData":
            status, body = 404, {"code": 404, "status": "NotFound"}
        elif self.headers.get("X-SecretKey") != args.key:
            status, body = 401, {"code": 401, "status": "Unauthorized", "error": "NotAuthorized"}
        else:
            with open(args.file) as f:
                status, body = 200, {"code": 200, "status": "OK", "data": {"Data": json.load(f)}}
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("localhost", args.port), Handler).serve_forever()
