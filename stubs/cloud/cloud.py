#!/usr/bin/env python3
"""Stand-in for the remote web services the app and its music SDK call (services that cannot be had here).

One HTTP server answers, from the data in stubs/cloud/catalogue.json, computing each reply from the request:
  - the music-service SOAP API (getMetadata, search, getSessionId, getDeviceLinkCode, getDeviceAuthToken) at
    /smapi/<provider>, and at the paths of the endpoints the app has built in (catalogue "smapi.paths");
    GET /smapi/<provider>/link?linkCode=... is the page where a user finishes a device link;
  - the app maker's cloud: GET /getAvailableServices (service list) and POST /getMetadata (browse root);
  - the radio list: GET /radio;
  - the music SDK's OAuth (GET /oauth/2.0/token) and REST (/rest/2.0/music/...: scene list, scene search, and the
    ad tactics/start calls), and its statistics pings (/v.gif, /maamonitor/v.gif: answered and ignored);
  - the update check: GET /apps/latest/<app id>?api_token=...;
  - artwork: GET /art/<name>.png (a small plain picture).

    python3 stubs/cloud/cloud.py [--port 8090] [--data stubs/cloud/catalogue.json]
"""
import argparse
import hashlib
import json
import os
import re
import struct
import sys
import threading
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.etree import ElementTree
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
ENV = 'http://schemas.xmlsoap.org/soap/envelope/'
GIF = (b'GIF89a\x01\x00\x01\x00\x80\x00\x00\x00\x00\x00\xff\xff\xff!\xf9\x04\x01\x00\x00\x00\x00'
       b',\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02D\x01\x00;')


def log(*args):
    sys.stderr.write(' '.join(['[cloud]'] + [str(a) for a in args]) + '\n')
    sys.stderr.flush()


def local(tag):
    return tag.rsplit('}', 1)[-1]


def page(items, index, count):
    index = max(0, index)
    return items[index:index + count] if count >= 0 else items[index:]


def number(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def matches(term, *texts):
    term = term.lower()
    return any(term in (t or '').lower() for t in texts)


def png(name, size=48):
    """A plain square whose light colour (each channel 200-251, so dark text reads on it) comes from the name."""
    r, g, b = (200 + c // 5 for c in hashlib.md5(name.encode()).digest()[:3])
    raw = (b'\x00' + bytes([r, g, b]) * size) * size

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class SoapFault(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code = code


class Cloud:
    """The catalogue and the state the requests change (sessions, link codes, issued tokens)."""

    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.nodes = {}      # provider -> id -> node
        self.parents = {}    # provider -> id -> parent id
        for provider, spec in data['smapi']['providers'].items():
            self.nodes[provider], self.parents[provider] = {}, {}
            self._index(provider, spec['root'], 'root')
        self.links = {}      # link code -> {'provider', 'household', 'linked'}
        self.link_tokens = {p: set(s.get('tokens', [])) for p, s in data['smapi']['providers'].items()}
        self.sdk_tokens = {}  # session_key or access_token -> session_secret

    def _index(self, provider, items, parent):
        for node in items:
            self.nodes[provider].setdefault(node['id'], node)
            self.parents[provider].setdefault(node['id'], parent)
            self._index(provider, node.get('items', []), node['id'])

    # ---- music-service SOAP API -------------------------------------------------------------------------------

    def provider_of(self, path):
        m = re.match(r'^/smapi/([^/?]+)', path)
        name = m.group(1) if m else self.data['smapi']['paths'].get(path)
        return name if name in self.data['smapi']['providers'] else None

    def children(self, provider, node_id):
        if node_id == 'root':
            return self.data['smapi']['providers'][provider]['root']
        node = self.nodes[provider].get(node_id)
        if node is None or 'items' not in node:
            raise SoapFault('Client.ItemNotFound', 'no container with id ' + node_id)
        return node['items']

    def check_credentials(self, provider, creds):
        spec = self.data['smapi']['providers'][provider]
        if spec['auth'] == 'session_id':
            users = {'session-' + u['username'] for u in spec.get('users', [])}
            if creds.get('sessionId') not in users:
                raise SoapFault('Client.SessionIdInvalid', 'unknown session id')
        elif spec['auth'] == 'device_link':
            with self.lock:
                known = creds.get('token') in self.link_tokens[provider]
            if not known:
                raise SoapFault('Client.AuthTokenExpired', 'unknown or expired token')

    def soap(self, provider, op, params, creds, host):
        """Answers one operation: returns the XML inside the response element, or raises SoapFault."""
        spec = self.data['smapi']['providers'][provider]
        if op == 'getSessionId':
            for user in spec.get('users', []):
                if user['username'] == params.get('username') and user['password'] == params.get('password'):
                    return '<getSessionIdResult>session-%s</getSessionIdResult>' % escape(user['username'])
            raise SoapFault('Client.LoginInvalid', 'wrong user name or password')
        if op == 'getDeviceLinkCode':
            code = uuid.uuid4().hex[:6].upper()
            with self.lock:
                self.links[code] = {'provider': provider, 'household': params.get('householdId', ''),
                                    'linked': False}
            return ('<getDeviceLinkCodeResult><regUrl>http://%s/smapi/%s/link?linkCode=%s</regUrl>'
                    '<linkCode>%s</linkCode><showLinkCode>false</showLinkCode>'
                    '<linkDeviceId>dev-%s</linkDeviceId></getDeviceLinkCodeResult>'
                    % (escape(host), provider, code, code, code.lower()))
        if op == 'getDeviceAuthToken':
            with self.lock:
                link = self.links.get(params.get('linkCode'))
                if link is None or link['provider'] != provider:
                    raise SoapFault('Client.NOT_LINKED_FAILURE', 'unknown link code')
                if not link['linked']:
                    raise SoapFault('Client.NOT_LINKED_RETRY', 'the user has not linked yet')
                token = 'dl-' + hashlib.md5(params['linkCode'].encode()).hexdigest()[:12]
                self.link_tokens[provider].add(token)
            return ('<getDeviceAuthTokenResult><authToken>%s</authToken><privateKey>key-%s</privateKey>'
                    '</getDeviceAuthTokenResult>' % (token, token[3:]))
        index, count = number(params.get('index'), 0), number(params.get('count'), 100)
        if op == 'getMetadata':
            self.check_credentials(provider, creds)
            items = self.children(provider, params.get('id', 'root'))
            return self.result('getMetadataResult', items, index, count, host)
        if op == 'search':
            self.check_credentials(provider, creds)
            kind = spec.get('search', {}).get(params.get('id'))
            if kind is None:
                raise SoapFault('Client.ItemNotFound', 'no search category ' + str(params.get('id')))
            term = params.get('term') or ''
            found = [n for n in self.nodes[provider].values()
                     if n['itemType'] == kind and matches(term, n['title'], n.get('artist'), n.get('album'))]
            return self.result('searchResult', found, index, count, host)
        raise SoapFault('Client.UnsupportedOperation', 'operation %s is not offered' % op)

    def result(self, name, items, index, count, host):
        shown = page(items, index, count)
        return '<%s><index>%d</index><count>%d</count><total>%d</total>%s</%s>' % (
            name, max(0, index), len(shown), len(items), ''.join(self.soap_item(n, host) for n in shown), name)

    @staticmethod
    def soap_item(node, host):
        art = '<albumArtURI>http://%s/art/%s.png</albumArtURI>' % (escape(host), escape(node['id']))
        head = '<id>%s</id><itemType>%s</itemType><title>%s</title>' % (
            escape(node['id']), escape(node['itemType']), escape(node['title']))
        if 'items' in node:
            artist = '<artist>%s</artist>' % escape(node['artist']) if node.get('artist') else ''
            return ('<mediaCollection>%s%s%s<canPlay>true</canPlay><canEnumerate>true</canEnumerate>'
                    '</mediaCollection>' % (head, artist, art))
        meta = ''.join('<%s>%s</%s>' % (k, escape(str(node[k])), k) for k in ('artist', 'album', 'duration')
                       if k in node)
        return ('<mediaMetadata>%s<mimeType>audio/mp3</mimeType><trackMetadata>%s%s<canPlay>true</canPlay>'
                '</trackMetadata></mediaMetadata>' % (head, meta, art))

    def link(self, provider, code):
        with self.lock:
            link = self.links.get(code)
            if link is None or link['provider'] != provider:
                return False
            link['linked'] = True
            return True

    # ---- the app maker's cloud and the radio list -------------------------------------------------------------

    def services(self, query, host):
        country = query.get('local', '')
        build = number(query.get('buildID'), 0)
        lang = query.get('lang', '')
        out = []
        for s in self.data['services']:
            if country and '*' not in s['countries'] and country.upper() not in s['countries']:
                continue
            if build < s.get('minBuild', 0):
                continue
            entry = {k: v for k, v in s.items() if k not in ('countries', 'minBuild')}
            for key in ('endpoint', 'secureEndpoint', 'logoUri'):
                if entry.get(key, '').startswith('/'):
                    entry[key] = 'http://%s%s' % (host, entry[key])
            entry['language2'] = lang
            entry['country'] = country
            out.append(entry)
        return {'services': out}

    def json_item(self, provider, node, parent, host, recursive):
        item = {'id': node['id'], 'itemType': node['itemType'], 'title': node['title'], 'parentID': parent,
                'provider': provider, 'canEnumerate': 'items' in node, 'canPlay': True,
                'albumArtURI': 'http://%s/art/%s.png' % (host, node['id'])}
        for key in ('artist', 'album'):
            if key in node:
                item[key] = node[key]
        if 'duration' in node:
            item['duration'] = str(node['duration'])
        if recursive and 'items' in node:
            item['mediaCollectionOrMediaMetadata'] = [self.json_item(provider, n, node['id'], host, True)
                                                      for n in node['items']]
        return item

    def cloud_metadata(self, query, host):
        node_id = query.get('id', 'root')
        recursive = query.get('recursive') == 'true'
        if node_id == 'root':
            items = [self.json_item(r['provider'], self.nodes[r['provider']][r['id']], 'root', host, recursive)
                     for r in self.data['cloud']['root']]
        else:
            items = []
            for provider in self.nodes:
                node = self.nodes[provider].get(node_id)
                if node is not None and 'items' in node:
                    items = [self.json_item(provider, n, node_id, host, recursive) for n in node['items']]
                    break
        index, count = number(query.get('index'), 0), number(query.get('count'), 100)
        shown = page(items, index, count)
        return {'getMetadataResult': {'index': index, 'count': len(shown), 'total': len(items),
                                      'mediaCollectionOrMediaMetadata': shown}}

    def radio(self, query, host):
        radios = self.data['radios']
        index, limit = number(query.get('index'), 0), number(query.get('limit'), 25)
        shown = page(radios, index, limit)
        reply = {'data': [{'id': r['id'], 'title': r['title'], 'type': 'radio',
                           'picture_medium': 'http://%s/art/radio-%s.png' % (host, r['id'])} for r in shown],
                 'total': len(radios)}
        if index + len(shown) < len(radios):
            reply['next'] = 'http://%s/radio?index=%d&limit=%d' % (host, index + len(shown), limit)
        return reply

    # ---- the music SDK ----------------------------------------------------------------------------------------

    def sdk_token(self, query):
        """(status, reply) of the client-credentials token request."""
        if query.get('grant_type') != 'client_credentials':
            return 400, {'error': 'unsupported_grant_type', 'error_description': 'only client_credentials'}
        clients = {c['client_id']: c['client_secret'] for c in self.data['musicsdk']['clients']}
        if clients.get(query.get('client_id')) is None:
            return 400, {'error': 'invalid_client', 'error_description': 'unknown client id'}
        if clients[query['client_id']] != query.get('client_secret'):
            return 400, {'error': 'invalid_client', 'error_description': 'wrong client secret'}
        access, key, secret = (uuid.uuid4().hex for _ in range(3))
        with self.lock:
            self.sdk_tokens[key] = secret
            self.sdk_tokens[access] = ''
        return 200, {'expires_in': self.data['musicsdk']['expires_in'], 'access_token': access,
                     'refresh_token': uuid.uuid4().hex, 'session_key': key, 'session_secret': secret,
                     'scope': query.get('scope', '')}

    def sdk_signed(self, query):
        """None when the request carries a token this server issued and a right signature, else (status, reply)."""
        with self.lock:
            if 'access_token' in query and query['access_token'] in self.sdk_tokens:
                return None
            secret = self.sdk_tokens.get(query.get('session_key'))
        if secret is None:
            return 401, {'error_code': 110, 'error_msg': 'access token invalid or no longer valid'}
        signed = ''.join('%s=%s' % (k, query[k]) for k in sorted(query) if k != 'sign')
        if hashlib.md5((signed + secret).encode()).hexdigest() != query.get('sign'):
            return 200, {'error_code': 22005, 'error_msg': 'sign error'}
        return None

    def sdk_rest(self, method, query, host):
        sdk = self.data['musicsdk']
        if method == 'scene/getCategorySceneList':
            device = number(query.get('devicetype'), 0)
            if device == 0:
                return {'error_code': 22005, 'error_msg': 'devicetype missing'}
            return {'error_code': 22000, 'result': [
                {'scene_id': s['scene_id'], 'scene_name': s['scene_name'],
                 'icon': 'http://%s/art/scene-%s.png' % (host, s['scene_id'])}
                for s in sdk['scenes'] if device in s['devices']]}
        if method == 'search/scene':
            term = query.get('raw_text', '').strip()
            if not term:
                return {'error_code': 22005, 'error_msg': 'raw_text missing'}
            mark = re.compile(re.escape(term), re.I)
            scenes = [{'scene_id': s['scene_id'], 'scene_name': s['scene_name']}
                      for s in sdk['scenes'] if matches(term, s['scene_name'])]
            songs = [dict(s, title=mark.sub(lambda m: '<em>%s</em>' % m.group(0), s['title']))
                     for s in sdk['songs'] if matches(term, s['title'], s['author'], s['album_title'])]
            return {'error_code': 22000, 'result': {'scene_info': {'scene_list': scenes, 'song_list': songs}}}
        if method == 'cube/tactics':
            return {'error_code': 22000, 'result': {'tactics_id': 'tactics-%s' % query.get('sand_box', '0')}}
        if method == 'cube/start':
            return {'error_code': 22000}
        return None

    # ---- the update check -------------------------------------------------------------------------------------

    def latest(self, app_id, query):
        update = self.data['update']
        if query.get('api_token') != update['api_token']:
            return 401, {'code': 100020, 'errors': {'exception': ['api_token not found']}}
        app = update['apps'].get(app_id)
        if app is None:
            return 404, {'code': 100010, 'errors': {'exception': ['app not found']}}
        return 200, dict(app, install_url=app.get('installUrl', ''))


class Handler(BaseHTTPRequestHandler):
    cloud = None

    def log_message(self, fmt, *args):
        log(self.command, self.path, '->', *args[1:2])

    def reply(self, status, body, kind='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Cache-Control', 'no-cache')
        self.end_headers()
        self.wfile.write(body)

    def parts(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        return url.path, query, self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port

    def do_GET(self):
        path, query, host = self.parts()
        cloud = self.cloud
        m = re.match(r'^/smapi/([^/]+)/link$', path)
        if m:
            ok = cloud.link(m.group(1), query.get('linkCode'))
            text = 'Linked. You can return to the app.' if ok else 'Unknown link code.'
            return self.reply(200 if ok else 404, ('<html><body>%s</body></html>' % text).encode(),
                              'text/html; charset=utf-8')
        if path == '/getAvailableServices':
            return self.reply(200, cloud.services(query, host))
        if path == '/radio':
            return self.reply(200, cloud.radio(query, host))
        if path == '/oauth/2.0/token':
            return self.reply(*cloud.sdk_token(query))
        if path.startswith('/rest/2.0/music/'):
            refused = cloud.sdk_signed(query)
            if refused:
                return self.reply(*refused)
            reply = cloud.sdk_rest(path[len('/rest/2.0/music/'):], query, host)
            return self.reply(404, {'error_code': 22005, 'error_msg': 'unknown method'}) if reply is None \
                else self.reply(200, reply)
        if path in ('/v.gif', '/maamonitor/v.gif'):
            return self.reply(200, GIF, 'image/gif')
        m = re.match(r'^/apps/latest/([^/]+)$', path)
        if m:
            return self.reply(*cloud.latest(m.group(1), query))
        m = re.match(r'^/art/([\w.-]+)\.png$', path)
        if m:
            return self.reply(200, png(m.group(1)), 'image/png')
        self.reply(404, {'error': 'not found', 'path': path})

    def do_POST(self):
        path, query, host = self.parts()
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if path == '/getMetadata':
            if not self.headers.get('deviceId'):
                return self.reply(401, {'error': 'deviceId header missing'})
            return self.reply(200, self.cloud.cloud_metadata(query, host))
        provider = self.cloud.provider_of(path)
        if provider is None:
            return self.reply(404, {'error': 'no music service at ' + path})
        self.soap_call(provider, body, host)

    def soap_call(self, provider, body, host):
        try:
            envelope = ElementTree.fromstring(body)
            soap_body = next(e for e in envelope if local(e.tag) == 'Body')
            request = next(iter(soap_body))
        except (ElementTree.ParseError, StopIteration):
            return self.soap_reply(500, self.fault('Client.BadRequest', 'not a SOAP envelope'))
        namespace = request.tag[1:].split('}')[0] if request.tag.startswith('{') else ''
        op = local(request.tag)
        action = (self.headers.get('SOAPAction') or '').strip().strip('"')
        if action and action.rsplit('#', 1)[-1] != op:
            return self.soap_reply(500, self.fault('Client.BadRequest', 'SOAPAction %s does not match %s'
                                                   % (action, op)))
        params = {local(e.tag): (e.text or '') for e in request}
        creds = {}
        for header in envelope:
            if local(header.tag) == 'Header':
                for e in header.iter():
                    if len(e) == 0:
                        creds[local(e.tag)] = (e.text or '').strip()
        try:
            inner = self.cloud.soap(provider, op, params, creds, host)
        except SoapFault as f:
            return self.soap_reply(500, self.fault(f.code, str(f)))
        xmlns = ' xmlns="%s"' % escape(namespace) if namespace else ''
        self.soap_reply(200, '<%sResponse%s>%s</%sResponse>' % (op, xmlns, inner, op))

    @staticmethod
    def fault(code, text):
        return ('<s:Fault><faultcode>s:%s</faultcode><faultstring>%s</faultstring></s:Fault>'
                % (escape(code), escape(text)))

    def soap_reply(self, status, inner):
        body = ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="%s"><s:Body>%s</s:Body></s:Envelope>'
                % (ENV, inner)).encode('utf-8')
        self.reply(status, body, 'text/xml; charset=utf-8')


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in for the remote web services.')
    ap.add_argument('--port', type=int, default=8090, help='port to serve on (127.0.0.1)')
    ap.add_argument('--data', default=os.path.join(HERE, 'catalogue.json'), help='catalogue (JSON)')
    args = ap.parse_args(argv)
    with open(args.data, encoding='utf-8') as f:
        Handler.cloud = Cloud(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    log('serving on 127.0.0.1:%d' % args.port)
    print('ready', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
