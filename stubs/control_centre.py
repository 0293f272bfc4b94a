#!/usr/bin/env python3
"""Stand-in for the control centre, for running the back end here: it takes the API list that
SyncApiRunner posts to custom.control.api-add, keeps it per systemInfo.sysCode (a later post of the
same system replaces its list), prints it and answers with what it now holds.
Run: python3 stubs/control_centre.py [port]   (default 8090, as application.yml names)."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

apis_by_system = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        sys_code = (body.get("systemInfo") or {}).get("sysCode")
        apis_by_system[sys_code] = body.get("apiInfos") or []
        print("system:", json.dumps(body.get("systemInfo"), ensure_ascii=False))
        for api in apis_by_system[sys_code]:
            print("  api:", json.dumps(api, ensure_ascii=False))
        reply = json.dumps({"sysCode": sys_code, "apiCount": len(apis_by_system[sys_code]),
                            "systems": len(apis_by_system)}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print(f"control-centre stand-in listening on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
