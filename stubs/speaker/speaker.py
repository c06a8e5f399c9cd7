#!/usr/bin/env python3
"""Stand-in for the networked speaker the app controls (a device: not rebuilt, only answered).

It answers the app's discovery search (UDP, port 1900) with a reply to the sender's port 1901, serves the HTTP
control channel on port 55688 (the paths and command types the app's channel worker sends), keeps the state those
commands change, and pushes notifications to the subscriber's own server (/notify/<area> form posts) when that state
changes. Several speakers can run in one process, each on its own loopback address.

    python3 stubs/speaker/speaker.py                         # speakers from stubs/speaker/speakers.json
    python3 stubs/speaker/speaker.py --speaker "Kitchen,MP02,127.0.0.2" --speaker "Hall,MP01,127.0.0.1"
"""
import argparse
import copy
import json
import os
import socket
import sys
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CONTROL_PORT = 55688
SSDP_PORT = 1900
REPLY_PORT = 1901
ST = 'urn:schemas-upnp-org:device:O2Player:'


def log(*args):
    print('[speaker]', *args, file=sys.stderr, flush=True)


def track_item(track):
    """A stored track in the shape of the get_metadata items the app parses."""
    return {'id': track['id'], 'itemType': 'track', 'title': track.get('title', ''),
            'trackMetadata': {'albumArtURI': track.get('albumArtURI', ''), 'duration': track.get('duration', 0),
                              'canPlay': True, 'artist': track.get('artist', ''), 'album': track.get('album', ''),
                              'itemType': 'track', 'provider': track.get('provider', ''),
                              'providerMediaId': track.get('providerMediaId', track['id']),
                              'mimeType': track.get('mimeType', 'audio/mpeg'), 'uri': track.get('uri', ''),
                              'isLoved': 1 if track.get('favorite') else 0}}


def track_from_app(meta, fallback_id):
    """Reads a track out of the metadata objects the app sends (MediaMetadata.toJson, add_media tracks...)."""
    meta = meta or {}
    res = meta.get('res') if isinstance(meta.get('res'), dict) else {}
    return {'id': str(meta.get('itemID') or meta.get('id') or fallback_id),
            'title': meta.get('title', ''), 'artist': meta.get('artist') or meta.get('creator', ''),
            'album': meta.get('album', ''), 'albumArtURI': meta.get('albumArtURI') or meta.get('logo', ''),
            'duration': meta.get('duration') or res.get('duration') or 0,
            'mimeType': meta.get('mimeType', 'audio/mpeg'), 'uri': meta.get('audioUrl') or res.get('value', ''),
            'provider': meta.get('provider', ''),
            'providerMediaId': meta.get('providerMediaId') or meta.get('providerMediaID') or '',
            'favorite': bool(meta.get('favorite'))}


def hms(seconds):
    seconds = int(seconds)
    return '%02d:%02d:%02d' % (seconds // 3600, seconds // 60 % 60, seconds % 60)


def seconds_of(text):
    parts = [int(p) for p in str(text).split(':') if p.strip().isdigit()]
    total = 0
    for p in parts:
        total = total * 60 + p
    return total


class Speaker:
    def __init__(self, world, name, model, ip, device_id, state):
        self.world = world
        self.name = name
        self.model = model
        self.ip = ip
        self.id = device_id
        self.lock = threading.RLock()
        s = copy.deepcopy(state)
        self.transport = s.get('transportState', 'PAUSED_PLAYBACK')
        self.volume = s.get('volume', 30)
        self.play_mode = s.get('playMode', 'LOOP_LIST')
        self.position = 0
        self.queue = s.get('queue', [])
        self.current = 0
        self.radio = None  # a track played outside the queue (SET_AV_TRANSPORT_URI / SMART_RADIO_TRANSPORT)
        self.playlists = s.get('playlists', [])
        self.favorites = s.get('favorites', [])
        self.history = s.get('history', [])
        # every list the speaker holds has a version from the start; a change raises it
        self.update_ids = dict.fromkeys(['id:content:diy', 'id:playlist:cache', 'ref:collection:2',
                                         'id:playlist:history'] + [p['playlist_id'] for p in self.playlists], 1)
        self.alarms = s.get('alarms', [])
        self.timing = 0
        self.region = s.get('region', {'region': 'CN', 'lang': 'zh', 'province': '', 'city': '', 'district': ''})
        self.services = s.get('services', [])
        self.regions = s.get('regions', [self.region.get('region', 'CN')])
        self.advanced = {'enableGesture': 1, 'enableBrightness': 1}
        self.power = s.get('power', {'power': 80, 'charging': 0})
        self.device_mode = 'default'
        self.group = None  # {'master': id, 'slaves': [{device_id, ip, track, volume, state}]}
        self.ringing = None
        self.subscribers = {}
        self.protocol_version = s.get('protocolVersion', '5.4')
        self.software_version = str(s.get('softwareVersion', '100'))

    # ---- state views -------------------------------------------------------------------------------
    def current_track(self):
        if self.radio is not None:
            return self.radio
        if 0 <= self.current < len(self.queue):
            return self.queue[self.current]
        return None

    def instance(self):
        t = self.current_track() or {'id': '', 'title': ''}
        meta = {'id': t['id'], 'itemID': t['id'], 'title': t.get('title', ''), 'artist': t.get('artist', ''),
                'album': t.get('album', ''), 'creator': t.get('artist', ''), 'albumArtURI': t.get('albumArtURI', ''),
                'duration': t.get('duration', 0), 'mimeType': t.get('mimeType', 'audio/mpeg'),
                'provider': t.get('provider', ''), 'providerMediaId': t.get('providerMediaId', ''),
                'favorite': self.is_favorite(t), 'res': {'duration': hms(t.get('duration', 0))}}
        inst = {'instanceID': 0, 'transportState': self.transport,
                'volume': [{'channel': 'Master', 'val': self.volume}], 'currentTrackMetaData': meta,
                'currentPlayMode': self.play_mode, 'relTime': hms(self.position),
                'currentTrackDuration': hms(t.get('duration', 0))}
        if self.radio is None and self.queue:
            inst['av_transport_uri_metadata'] = '{}'
            inst['currentTrack'] = self.current
        return inst

    def all_status(self):
        data = {'instances': [self.instance()], 'model': self.model, 'device_mode': self.device_mode,
                'last_updates': [{'playlist_id': k, 'update_id': v} for k, v in self.update_ids.items()]}
        if self.ringing is not None:
            data['saveAlarmState'] = {'alarmID': self.ringing, 'ringUp': True}
        return data

    def is_favorite(self, track):
        return any(f['id'] == track.get('id') for f in self.favorites)

    def collection(self, pid):
        if pid == 'id:playlist:cache':
            return self.queue
        if pid == 'ref:collection:2':
            return self.favorites
        if pid == 'id:playlist:history':
            return self.history
        for p in self.playlists:
            if p['playlist_id'] == pid:
                return p['tracks']
        return None

    # ---- notifications -----------------------------------------------------------------------------
    def push(self, area, type_, data, only=None):
        body = urllib.parse.urlencode({'uuid': self.id, 'sid': 'sid-' + self.id, 'type': type_,
                                       'data': data if isinstance(data, str) else json.dumps(data)}).encode()
        for uuid, (ip, port) in list(self.subscribers.items()):
            if only is not None and uuid != only:
                continue
            threading.Thread(target=self._post, args=('http://%s:%s/notify/%s' % (ip, port, area), body),
                             daemon=True).start()

    @staticmethod
    def _post(url, body):
        try:
            req = urllib.request.Request(url, data=body, headers={'Content-Type': 'application/x-www-form-urlencoded'})
            urllib.request.urlopen(req, timeout=5).read()
        except Exception as e:  # the phone may be gone: notifications are best effort
            log('notify failed', url, e)

    def push_media(self):
        self.push('audio', 'MEDIA_STATE', {'instances': [self.instance()]})

    def push_started(self):
        """An item the speaker starts itself: its state follows once the item has loaded (about a second)."""
        self.push_media()
        threading.Timer(1.0, lambda: self.push('audio', self.transport, '')).start()

    def push_list_changed(self, pid, requester):
        self.update_ids[pid] = self.update_ids.get(pid, 0) + 1
        self.push('media_server', 'last_update', [{'playlist_id': pid, 'update_id': self.update_ids[pid],
                                                   'device_uuid': requester}])

    # ---- commands ----------------------------------------------------------------------------------
    def handle(self, path, type_, data, requester):
        """Returns (code, reply data or None)."""
        with self.lock:
            fn = getattr(self, 'cmd_' + type_.upper(), None)
            if fn is None:
                return -1, None
            return fn(path, data, requester)

    def cmd_SUBSCRIBE(self, path, data, requester):
        self.subscribers[data.get('uuid', requester)] = (data.get('ip'), data.get('port'))
        return 0, {'expiry': int(data.get('expiry', 300))}

    def cmd_GET_ALL_STATUS(self, path, data, requester):
        return 0, self.all_status()

    def cmd_GET_ZONE_INFO(self, path, data, requester):
        return 0, {'protocolVersion': self.protocol_version, 'softwareVersion': self.software_version, 'MACAddress': '00:11:22:33:44:55',
                   'serialNumber': 'SN-' + self.id, 'hardwareVersion': '1', 'displaySoftwareVersion': '1.0.0',
                   'iPAddress': self.ip, 'firmwareVersion': '1.0', 'systemVersion': '1.0',
                   'copyrightInfo': '', 'extraInfo': '', 'name': self.name}

    def cmd_LIST_SERVICE(self, path, data, requester):
        return 0, self.services

    def cmd_ADD_SERVICE(self, path, data, requester):
        # the speaker lists every service with all its fields: addresses the phone left out are empty
        data = dict({'uri': '', 'secure_uri': ''}, **data)
        self.services = [s for s in self.services if s.get('provider') != data.get('provider')] + [data]
        self.push('service', 'LIST_SERVICE', self.services)
        return 0, None

    def cmd_REMOVE_SERVICE(self, path, data, requester):
        before = len(self.services)
        self.services = [s for s in self.services if s.get('provider') != data.get('provider')]
        if len(self.services) == before:
            return 1, None
        self.push('service', 'LIST_SERVICE', self.services)
        return 0, None

    def cmd_EXPIRE_ACCOUNT(self, path, data, requester):
        """The account of an added service runs out (its music service tells the speaker): phones hear ACCOUNT_EXPIRED."""
        provider = data.get('provider') if isinstance(data, dict) else None
        if not any(s.get('provider') == provider for s in self.services):
            return 1, None
        self.push('service', 'ACCOUNT_EXPIRED', {'status_code': 401, 'provider': provider,
                                                 'des': 'the %s account has expired' % provider})
        return 0, None

    def group_members(self, data):
        ids = data.get('devices') if isinstance(data, dict) else None
        if ids:
            return [s for s in self.world.speakers if s.id in ids]
        return [self]

    def cmd_PLAY(self, path, data, requester):
        for s in self.group_members(data):
            if s.current_track() is None:
                return 1, None
            s.transport = 'PLAYING'
            s.push('audio', 'PLAYING', '')
        return 0, None

    def cmd_PAUSE(self, path, data, requester):
        for s in self.group_members(data):
            s.transport = 'PAUSED_PLAYBACK'
            s.push('audio', 'PAUSED_PLAYBACK', '')
        return 0, None

    def skip(self, step):
        if not self.queue:
            return 1, None
        self.radio = None
        self.current = (self.current + step) % len(self.queue)
        self.position = 0
        self.push_media()
        return 0, None

    def cmd_NEXT(self, path, data, requester):
        return self.skip(1)

    def cmd_PREVIOUS(self, path, data, requester):
        return self.skip(-1)

    def cmd_SET_PLAYMODE(self, path, data, requester):
        if data.get('playMode') not in ('LOOP_LIST', 'LOOP_SINGLE', 'SHUFFLE'):
            return 1, None
        self.play_mode = data['playMode']
        return 0, None

    def cmd_FAVORITE(self, path, data, requester):
        t = self.current_track()
        if t is None or t.get('id') != str(data.get('currentItemID', t.get('id'))):
            return 1, None
        self.favorites = [f for f in self.favorites if f['id'] != t['id']]
        if data.get('like'):
            self.favorites.append(dict(t, favorite=True))
        self.push_list_changed('ref:collection:2', requester)
        return 0, None

    def cmd_SET_AV_TRANSPORT_URI(self, path, data, requester):
        inst = (data.get('instances') or [{}])[0]
        meta = inst.get('currentURIMetaData') or {}
        if isinstance(meta, str):
            meta = json.loads(meta or '{}')
        self.radio = track_from_app(meta, inst.get('currentItemID', 'radio'))
        self.radio['uri'] = inst.get('currentURI', '')
        self.transport, self.position = 'PLAYING', 0
        self.push_started()
        return 0, None

    def cmd_SMART_RADIO_TRANSPORT(self, path, data, requester):
        self.radio = track_from_app(data, data.get('itemId', 'stream'))
        self.transport, self.position = 'PLAYING', 0
        self.push_started()
        return 0, None

    def cmd_ADD_URI_TO_QUEUE(self, path, data, requester):
        inst = (data.get('instances') or [{}])[0]
        meta = inst.get('enqueuedURIMetaData') or {}
        if isinstance(meta, str):
            meta = json.loads(meta or '{}')
        track = track_from_app(meta, inst.get('enqueuedItemID', 'item'))
        track['uri'] = inst.get('enqueuedURI', track['uri'])
        at = self.current + 1 if str(inst.get('enqueueAsNext', 0)) == '1' and self.queue else len(self.queue)
        held = self.collection(inst.get('enqueuedItemID'))  # a playlist, the favourites: their tracks are queued
        self.queue[at:at] = [dict(t) for t in held] if held else [track]
        if 'seekTarget' in inst:
            self.radio, self.current, self.transport = None, at + (int(inst['seekTarget']) if held else 0), 'PLAYING'
            self.push_started()
        self.push_list_changed('id:playlist:cache', requester)
        return 0, {'firstTrackNumberEnqueued': str(at)}

    def cmd_SET_VOLUME(self, path, data, requester):
        for v in data.get('volume', []):
            target = self.world.by_id(v.get('device_id')) if v.get('device_id') else self
            if target is None:
                return 1, None
            target.volume = max(0, min(100, int(v.get('val', target.volume))))
            target.push('audio', 'SET_VOLUME', {'volume': [{'channel': 'Master', 'val': target.volume}]})
            if self.group:
                for slave in self.group['slaves']:
                    if slave['device_id'] == target.id:
                        slave['volume'] = target.volume
        return 0, None

    def cmd_SEEK(self, path, data, requester):
        if data.get('unit') == 'TRACK_NR':
            n = int(data.get('target', 0))
            if not 0 <= n < len(self.queue):
                return 1, None
            self.radio, self.current, self.position, self.transport = None, n, 0, 'PLAYING'
        else:
            self.position = seconds_of(data.get('target', '0'))
            self.push('audio', 'SKIP_TO', hms(self.position))
            return 0, None
        self.push_started()
        return 0, None

    def cmd_GET_ADVANCED(self, path, data, requester):
        return 0, self.advanced

    def cmd_SET_ADVANCED(self, path, data, requester):
        self.advanced.update({k: data[k] for k in ('enableGesture', 'enableBrightness') if k in data})
        return 0, None

    def cmd_RENAME(self, path, data, requester):
        name = data if isinstance(data, str) else ''
        if not name.strip():
            return 1, None
        self.name = name
        return 0, None

    def cmd_GET_POWER(self, path, data, requester):
        return 0, self.power

    def cmd_GET_REGION(self, path, data, requester):
        return 0, self.region

    def cmd_SET_REGION(self, path, data, requester):
        if data.get('region') not in self.regions:  # a region the speaker has no services for
            return 1, None
        self.region.update({k: data[k] for k in ('region', 'lang', 'province', 'city', 'district') if k in data})
        return 0, None

    def cmd_LIST_ALARM(self, path, data, requester):
        return 0, self.alarms

    def alarm(self, alarm_id):
        for a in self.alarms:
            if int(a.get('alarmID', -1)) == int(alarm_id):
                return a
        return None

    def cmd_ALARM_SET(self, path, data, requester):
        old = self.alarm(data.get('alarmID', -1)) if data.get('alarmID') not in (None, -1, 0) else None
        if old is not None:
            old.update(data)
        else:
            if data.get('alarmID') in (None, -1, 0):  # the app names a new alarm itself; else number it here
                data['alarmID'] = max([int(a.get('alarmID', 0)) for a in self.alarms] + [0]) + 1
            self.alarms.append(data)
        return 0, None

    def cmd_ALARM_DELETE(self, path, data, requester):
        a = self.alarm(data.get('alarmID', -1))
        if a is None:
            return 1, None
        self.alarms.remove(a)
        return 0, None

    def set_active(self, data, active):
        a = self.alarm(data.get('alarmID', -1))
        if a is None:
            return 1, None
        a['isActive'] = active
        return 0, None

    def cmd_ALARM_OPEN(self, path, data, requester):
        return self.set_active(data, 1)

    def cmd_ALARM_CLOSE(self, path, data, requester):
        return self.set_active(data, 0)

    def cmd_ALARM_INVALID(self, path, data, requester):
        if self.ringing is not None:
            self.push('alarm', 'ALARM_INVALID', {'alarmID': self.ringing})
        self.ringing = None
        return 0, None

    def cmd_ALARM_TIMING(self, path, data, requester):
        if path.startswith('/query/'):
            return 0, self.timing if self.timing > time.time() else 0
        self.timing = int(data.get('timing', 0))
        return 0, None

    # ---- groups (multiroom) ------------------------------------------------------------------------
    def slave_states(self):
        return [{'device_id': s['device_id'], 'track': s.get('track', 'stereo'),
                 'state': (self.world.by_id(s['device_id']) or self).transport,
                 'volume': (self.world.by_id(s['device_id']) or self).volume} for s in self.group['slaves']]

    def group_changed(self):
        self.push('group', 'changed', {'slave_states': self.slave_states()})

    def add_slaves(self, slaves):
        for s in slaves:
            if isinstance(s, str):
                s = {'device_id': s}
            other = self.world.by_id(s.get('device_id'))
            if other is None:
                return 1
            if other is not self:  # the app lists the master among the members; it stays master
                other.device_mode = 'slave'
                other.push('system', 'DEVICE_MODE_CHANGE', {'device_mode': 'slave'})
            self.group['slaves'] = [x for x in self.group['slaves'] if x['device_id'] != other.id]
            self.group['slaves'].append({'device_id': other.id, 'ip': other.ip, 'track': s.get('track', 'stereo')})
        return 0

    def cmd_CREATE(self, path, data, requester):
        self.group = {'master': self.id, 'slaves': []}
        self.device_mode = 'group'  # the app's name for the mode of a group's master
        self.push('system', 'DEVICE_MODE_CHANGE', {'device_mode': 'group'})
        code = self.add_slaves(data.get('slaves', []))
        self.group_changed()
        return code, None

    def cmd_JOIN(self, path, data, requester):
        if self.group is None:
            return 1, None
        code = self.add_slaves(data if isinstance(data, list) else data.get('slaves', []))
        self.group_changed()
        return code, None

    def release(self, device_id):
        other = self.world.by_id(device_id)
        if other is not None and other is not self:
            other.device_mode = 'default'
            other.push('system', 'DEVICE_MODE_CHANGE', {'device_mode': 'default'})

    def cmd_LEAVE(self, path, data, requester):
        if self.group is None:
            return 1, None
        ids = data if isinstance(data, list) else []
        for i in ids:
            self.release(i)
        self.group['slaves'] = [s for s in self.group['slaves'] if s['device_id'] not in ids]
        self.group_changed()
        return 0, None

    def cmd_DESTROY(self, path, data, requester):
        if self.group is None:
            return 1, None
        for s in self.group['slaves']:
            self.release(s['device_id'])
        self.group, self.device_mode = None, 'default'
        self.push('system', 'DEVICE_MODE_CHANGE', {'device_mode': 'default'})
        self.push('group', 'destroy', {'device_id': self.id})
        return 0, None

    def cmd_GET_ALL(self, path, data, requester):
        if self.group is None:
            return 0, {'device_id': self.id, 'slave_states': []}
        return 0, {'device_id': self.id, 'slave_states': self.slave_states()}

    def cmd_SET_TRACK(self, path, data, requester):
        if self.group is None:
            return 1, None
        for t in data if isinstance(data, list) else []:
            for s in self.group['slaves']:
                if s['device_id'] == t.get('device_id'):
                    s['track'] = t.get('channel', 'stereo')
        self.group_changed()
        return 0, None

    # ---- media server (playlists, favourites, queue) -----------------------------------------------
    def cmd_CREATE_PLAYLIST(self, path, data, requester):
        title = (data.get('title') or '').strip()
        if not title or any(p['title'] == title for p in self.playlists):
            return 1, None
        tracks = [track_from_app(t, 't%d' % i) for i, t in enumerate(data.get('tracks') or [])]
        self.playlists.append({'playlist_id': data.get('playlist_id') or 'pl-%d' % time.time_ns(), 'title': title,
                               'albumArtURI': data.get('albumArtURI', ''), 'tracks': tracks})
        self.push_list_changed(self.playlists[-1]['playlist_id'], requester)
        self.push_list_changed('id:content:diy', requester)
        return 0, None

    def cmd_GET_METADATA(self, path, data, requester):
        pid = data.get('id', '')
        index, count = int(data.get('index', 0)), int(data.get('count', 100))
        if pid == 'id:content:diy':
            items = [{'id': p['playlist_id'], 'title': p['title'], 'itemType': 'playlist',
                      'media_count': len(p['tracks']), 'albumArtURI': p.get('albumArtURI', '')} for p in self.playlists]
        else:
            tracks = self.collection(pid)
            if tracks is None:
                return 1, None
            items = [track_item(t) for t in tracks]
        return 0, {'total': len(items), 'index': index, 'mediaCollectionOrMediaMetadata': items[index:index + count]}

    def cmd_ADD_MEDIA_TO_PLAYLIST(self, path, data, requester):
        tracks = self.collection(data.get('playlist_id'))
        if tracks is None:
            return 1, None
        for t in data.get('tracks') or []:
            new = track_from_app(t, 't%d' % time.time_ns())
            if not any(x['id'] == new['id'] for x in tracks):
                tracks.append(new)
        self.push_list_changed(data['playlist_id'], requester)
        return 0, None

    def cmd_REMOVE_MEDIA_FROM_PLAYLIST(self, path, data, requester):
        tracks = self.collection(data.get('playlist_id'))
        if tracks is None:
            return 1, None
        gone = {str(m.get('media_global_id')) for m in data.get('media_ids') or []}
        tracks[:] = [t for t in tracks if t['id'] not in gone]
        self.push_list_changed(data['playlist_id'], requester)
        return 0, None

    def cmd_REMOVE_PLAYLIST(self, path, data, requester):
        before = len(self.playlists)
        self.playlists = [p for p in self.playlists if p['playlist_id'] != data.get('playlist_id')]
        if len(self.playlists) == before:
            return 1, None
        self.push_list_changed('id:content:diy', requester)
        return 0, None

    def cmd_REORDER_TRACKS_IN_QUEUE(self, path, data, requester):
        tracks = self.collection(data.get('playlist_id'))
        old, new = int(data.get('old_position', -1)), int(data.get('new_position', -1))
        if tracks is None or not (0 <= old < len(tracks) and 0 <= new < len(tracks)):
            return 1, None
        tracks.insert(new, tracks.pop(old))
        self.push_list_changed(data['playlist_id'], requester)
        return 0, None

    def cmd_UPDATE_PLAYLIST(self, path, data, requester):
        title = (data.get('title') or '').strip()
        for p in self.playlists:
            if p['playlist_id'] == data.get('playlist_id'):
                if not title or any(o['title'] == title and o is not p for o in self.playlists):
                    return 1, None
                p['title'] = title
                if data.get('albumArtURI'):
                    p['albumArtURI'] = data['albumArtURI']
                self.push_list_changed('id:content:diy', requester)
                return 0, None
        return 1, None

    def ring(self, alarm_id):
        """Makes an alarm ring now, as the speaker does at the alarm's time (used by runs and tests)."""
        with self.lock:
            a = self.alarm(alarm_id)
            if a is None:
                return False
            self.ringing = int(alarm_id)
            self.push('alarm', 'ALARM_RING_UP', a)
            return True


class World:
    def __init__(self, speakers):
        self.speakers = speakers

    def by_id(self, device_id):
        for s in self.speakers:
            if s.id == device_id:
                return s
        return None


def parse_body(raw):
    """type=..&version=..&uuid=..&sessionId=..&data=<payload>; the payload runs to the end of the body."""
    head, _, payload = raw.partition('&data=')
    if not _ and raw.startswith('data='):
        head, payload = '', raw[5:]
    fields = dict(urllib.parse.parse_qsl(head, keep_blank_values=True))
    if payload and payload[0] not in '{[':
        payload = urllib.parse.unquote_plus(payload)
    try:
        data = json.loads(payload) if payload else {}
    except ValueError:
        data = payload
    return fields, data


def make_handler(speaker):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            raw = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
            fields, data = parse_body(raw)
            type_ = fields.get('type', '')
            requester = fields.get('uuid') or self.headers.get('deviceId', '')
            if type_.upper() == 'SUBSCRIBE' and isinstance(data, dict) and not data.get('ip'):
                data['ip'] = self.client_address[0]
            code, reply = speaker.handle(self.path.split('?')[0], type_, data, requester)
            log(speaker.name, self.path, type_, '->', code)
            body = {'type': type_, 'code': code, 'sessionId': fields.get('sessionId', '0')}
            if reply is not None:
                body['data'] = reply
            out = json.dumps(body).encode()
            self.send_response(200)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(out)))
            self.end_headers()
            self.wfile.write(out)

        def log_message(self, *args):
            pass
    return Handler


def discovery(world, host):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((host, SSDP_PORT))
    while True:
        packet, (ip, _) = sock.recvfrom(4096)
        if b'M-SEARCH' not in packet:
            continue
        for s in world.speakers:
            reply = ('HTTP/1.1 200 OK\r\nST: %s%s\r\nNT: UUID:%s\r\nDEVICENAME: %s\r\nCACHE-CONTROL: max-age=60\r\n\r\n'
                     % (ST, '2' if s.model == 'MP02' else '1', s.id, s.name)).encode()
            out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            out.bind((s.ip, 0))
            out.sendto(reply, (ip, REPLY_PORT))
            out.close()


def main(argv=None):
    ap = argparse.ArgumentParser(description='Stand-in for the networked speaker.')
    ap.add_argument('--data', default=os.path.join(HERE, 'speakers.json'), help='initial state (JSON)')
    ap.add_argument('--speaker', action='append', default=[],
                    help='NAME,MODEL,IP[,ID[,SOFTWARE_VERSION]]; repeat for more speakers')
    ap.add_argument('--discovery-host', default='127.0.0.1', help='address the search is sent to')
    ap.add_argument('--port', type=int, default=CONTROL_PORT, help='control port of every speaker')
    ap.add_argument('--ring', default='', help='DEVICE_ID:ALARM_ID:SECONDS - ring that alarm after SECONDS')
    args = ap.parse_args(argv)
    data = json.load(open(args.data, encoding='utf-8'))
    defs = [dict(zip(('name', 'model', 'ip', 'id', 'softwareVersion'), s.split(','))) for s in args.speaker] \
        or data['speakers']
    speakers = [Speaker(None, d['name'], d.get('model', 'MP01'), d.get('ip', '127.0.0.1'),
                        d.get('id') or 'spk-%s' % d.get('ip', '127.0.0.1').replace('.', '-'),
                        dict(data['state'], **{k: d[k] for k in ('softwareVersion',) if k in d}))
                for d in defs]
    world = World(speakers)
    for s in speakers:
        s.world = world
        server = ThreadingHTTPServer((s.ip, args.port), make_handler(s))
        threading.Thread(target=server.serve_forever, daemon=True).start()
        log('speaker', s.name, s.model, s.id, 'on', '%s:%d' % (s.ip, args.port))
    threading.Thread(target=discovery, args=(world, args.discovery_host), daemon=True).start()
    if args.ring:
        dev, alarm, delay = args.ring.split(':')
        threading.Timer(float(delay), lambda: world.by_id(dev) and world.by_id(dev).ring(alarm)).start()
    print('ready', flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
