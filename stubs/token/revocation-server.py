#!/usr/bin/env python3
"""Revocation servers of the test PKI, on 127.0.0.1 only (started by serve-revocation.sh).

- CRL:  GET http://127.0.0.1:18089/ca.crl serves pki/ca.crl.
- OCSP: POST (or GET with the base64 request in the path) to http://127.0.0.1:18088; each request
  is answered by "openssl ocsp" on pki/index.txt, signed by the test CA. openssl's own server mode
  binds every address, so it runs here once per request instead.
"""
import base64
import os
import subprocess
import sys
import tempfile
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PKI = os.path.join(os.path.dirname(os.path.abspath(__file__)), "pki")


class CrlHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/ca.crl":
            self.send_error(404)
            return
        with open(os.path.join(PKI, "ca.crl"), "rb") as f:
            self.reply(f.read(), "application/pkix-crl")

    def reply(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class OcspHandler(CrlHandler):
    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def do_GET(self):
        self.answer(base64.b64decode(urllib.parse.unquote(self.path.lstrip("/"))))

    def answer(self, request):
        with tempfile.TemporaryDirectory() as tmp:
            req, resp = os.path.join(tmp, "req.der"), os.path.join(tmp, "resp.der")
            with open(req, "wb") as f:
                f.write(request)
            done = subprocess.run(
                ["openssl", "ocsp", "-index", os.path.join(PKI, "index.txt"),
                 "-CA", os.path.join(PKI, "ca.pem"), "-rsigner", os.path.join(PKI, "ca.pem"),
                 "-rkey", os.path.join(PKI, "ca.key"), "-ndays", "1", "-reqin", req, "-respout", resp],
                capture_output=True)
            if done.returncode != 0 or not os.path.exists(resp):
                sys.stderr.write(done.stderr.decode())
                self.send_error(500)
                return
            with open(resp, "rb") as f:
                self.reply(f.read(), "application/ocsp-response")


if __name__ == "__main__":
    servers = [ThreadingHTTPServer(("127.0.0.1", 18089), CrlHandler),
               ThreadingHTTPServer(("127.0.0.1", 18088), OcspHandler)]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("CRL on http://127.0.0.1:18089/ca.crl, OCSP on http://127.0.0.1:18088", flush=True)
    servers[0].serve_forever()
