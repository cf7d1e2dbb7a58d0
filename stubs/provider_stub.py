#!/usr/bin/env python3
"""Stand-in for an IPTV provider's server, for trying and testing the app here (no real provider
can be reached). It listens on 127.0.0.1 on the port it is given and:
  - serves the files of its data folder (playlist.m3u, guide.xml, ...) by path;
  - answers the Xtream-style player API (/player_api.php) and guide (/xmltv.php) calls that
    IptvRepository makes, computed from catalogue.json in the same folder: the username and
    password are checked, the lists come with their categories, a series' episodes by its id;
  - answers 404 for anything it lacks, streams included (it holds no media);
  - logs each request, stream requests included, with its User-Agent and Referer.
Run: python3 stubs/provider_stub.py --port 8089 [--data stubs/provider-data]
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

LISTS = {
    'get_live_categories': 'live_categories',
    'get_live_streams': 'live_streams',
    'get_vod_categories': 'vod_categories',
    'get_vod_streams': 'vod_streams',
    'get_series_categories': 'series_categories',
    'get_series': 'series',
}


class Handler(BaseHTTPRequestHandler):
    data_dir = '.'

    def catalogue(self):
        with open(os.path.join(self.data_dir, 'catalogue.json'), encoding='utf-8') as handle:
            return json.load(handle)

    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        sys.stderr.write('GET %s User-Agent=%s Referer=%s\n' % (
            self.path, self.headers.get('User-Agent', ''), self.headers.get('Referer', '')))
        sys.stderr.flush()
        if url.path == '/player_api.php':
            self.player_api(query)
        elif url.path == '/xmltv.php':
            if self.logged_in(query):
                self.send_file('guide.xml')
            else:
                self.send(401, b'unauthorised', 'text/plain')
        else:
            self.send_file(unquote(url.path).lstrip('/'))

    def logged_in(self, query):
        catalogue = self.catalogue()
        return query.get('username') == catalogue['username'] and query.get('password') == catalogue['password']

    def player_api(self, query):
        catalogue = self.catalogue()
        if not self.logged_in(query):
            return self.send_json({'user_info': {'auth': 0}})
        action = query.get('action')
        if action is None:
            return self.send_json({
                'user_info': {'auth': 1, 'status': 'Active', 'username': catalogue['username']},
                'server_info': {'url': '127.0.0.1', 'port': str(self.server.server_address[1])},
            })
        if action in LISTS:
            return self.send_json(catalogue[LISTS[action]])
        if action == 'get_series_info':
            series_id = query.get('series_id', '')
            show = next((s for s in catalogue['series'] if str(s['series_id']) == series_id), None)
            episodes = catalogue['episodes'].get(series_id)
            if show is None or episodes is None:
                return self.send(404, b'no such series', 'text/plain')
            return self.send_json({'info': {'name': show['name'], 'cover': show.get('cover', '')},
                                   'episodes': episodes})
        self.send(404, b'unknown action', 'text/plain')

    def send_file(self, relative):
        root = os.path.realpath(self.data_dir)
        path = os.path.realpath(os.path.join(root, relative))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return self.send(404, b'not found', 'text/plain')
        with open(path, 'rb') as handle:
            body = handle.read()
        kind = 'application/xml' if path.endswith('.xml') else 'audio/x-mpegurl' if path.endswith('.m3u') else 'application/octet-stream'
        self.send(200, body, kind)

    def send_json(self, value):
        self.send(200, json.dumps(value).encode('utf-8'), 'application/json')

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, required=True)
    parser.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'provider-data'))
    args = parser.parse_args()
    Handler.data_dir = args.data
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    sys.stderr.write('provider stub on http://127.0.0.1:%d serving %s\n' % (args.port, args.data))
    sys.stderr.flush()
    server.serve_forever()


if __name__ == '__main__':
    main()
