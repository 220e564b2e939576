#!/usr/bin/env python3
"""Stand-in for the app's sync server, a small working replacement: python3 stubs/sync_server.py PORT

For each source in stubs/sources.json it runs one ffmpeg, which writes a live AAC HLS stream
(2 s segments, a sliding window, EXT-X-PROGRAM-DATE-TIME) into a temporary folder. It serves
GET /api/sources, where a source is active while its ffmpeg runs, and the playlists and
segments under /hls/; anything else is 404. It stops its ffmpeg processes when it stops."""
import json, os, re, shutil, signal, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

root = tempfile.mkdtemp(prefix='audiosync-')
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'sources.json')) as f:
    sources = json.load(f)
procs = []
for i, source in enumerate(sources):
    os.mkdir(os.path.join(root, str(i)))
    procs.append(subprocess.Popen(
        ['ffmpeg', '-nostdin', '-loglevel', 'error', '-re', *source['input'], '-c:a', 'aac',
         '-f', 'hls', '-hls_time', '2', '-hls_list_size', '10',
         '-hls_flags', 'delete_segments+program_date_time', os.path.join(root, str(i), 'live.m3u8')]))
TYPES = {'m3u8': 'application/vnd.apple.mpegurl', 'ts': 'video/mp2t'}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r'/hls/(\d+)/([\w-]+\.(m3u8|ts))', self.path)
        path = m and os.path.join(root, m[1], m[2])
        if self.path == '/api/sources':
            body, kind = json.dumps({'sources': [
                {'name': s['name'], 'playlist_url': f'/hls/{i}/live.m3u8', 'active': p.poll() is None}
                for i, (s, p) in enumerate(zip(sources, procs))]}).encode(), 'application/json'
        elif path and os.path.isfile(path):
            with open(path, 'rb') as f:
                body, kind = f.read(), TYPES[m[3]]
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
try:
    ThreadingHTTPServer(('', int(sys.argv[1])), Handler).serve_forever()
finally:
    for p in procs:
        p.terminate()
        p.wait()
    shutil.rmtree(root, ignore_errors=True)
