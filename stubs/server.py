# Stand-in for the app's HTTP server; run: python3 stubs/server.py [port]  (default 8765)
import hashlib
import io
import json
import os
import secrets
import struct
import sys
import tempfile
import threading
import zipfile
import zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'server_data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
VER = DATA['version']
USERS = {u['uid']: u for u in DATA['users']}
TASKS = {t['gid']: t for t in DATA['tasks']}
STAGES = ('main', 'sub', 'third')
PICS = ('.jpg', '.jpeg', '.png')
# APKs streamed without a Content-Length header, as some download servers do
NOLENGTH = {t['pkgname'] + '.apk' for t in TASKS.values() if t.get('nolength')}

# in-memory state
LOCK = threading.Lock()
DOWNLOADED = set()      # (uid, gid)
PROGRESS = {}           # (uid, gid) -> [main, sub, third]
UPLOADS = []            # stored zip paths
UPLOAD_DIR = tempfile.mkdtemp(prefix='stub_uploads_')


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


# ---- generated files ----
def make_png(name, size=16):
    rgb = hashlib.md5(name.encode()).digest()[:3]
    raw = (b'\x00' + rgb * size) * size

    def chunk(tag, data):
        return (struct.pack('>I', len(data)) + tag + data
                + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def make_apk(pkg, version):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr('AndroidManifest.txt', f'package={pkg}\nversionName={version}\n')
        # stored, not deflated: an APK of some KB, as real ones are
        z.writestr('classes.dex', (pkg * 1024)[:16384], zipfile.ZIP_STORED)
    return buf.getvalue()


def make_page(t):
    title = t['title']
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{title}</title>'
            f'</head><body><h1>{title}</h1><p>{t["note"]}</p></body></html>').encode()


def build_files():
    apk, png, html = 'application/vnd.android.package-archive', 'image/png', 'text/html; charset=utf-8'
    files = {f'app-{VER["name"]}.apk': (apk, make_apk('com.galrobex.app', VER['name']))}
    for t in TASKS.values():
        gid = t['gid']
        files[f'icon-{gid}.png'] = (png, make_png(f'icon-{gid}.png'))
        if t.get('pkgname'):
            files[t['pkgname'] + '.apk'] = (apk, make_apk(t['pkgname'], '1.0'))
        if t['tasktype'] in (2, 3, 4):
            files[f'page-{gid}.html'] = (html, make_page(t))
    for u in USERS.values():
        for p in u['pics']:
            files[p['file']] = (png, make_png(p['file']))
    return files


FILES = build_files()


# ---- helpers ----
def num(p, key, default=None):
    v = p.get(key, '')
    if v == '' and default is not None:
        return default
    try:
        return int(v)
    except ValueError:
        raise ApiError(1, '参数错误')


def user(uid):
    if uid not in USERS:
        raise ApiError(1, '用户不存在')
    return USERS[uid]


def task(p):
    t = TASKS.get(p.get('gid', ''))
    if t is None:
        raise ApiError(10000, '任务不存在')
    return t


def has_stage(t, s):
    return s == 'main' or s in t


def progress(uid, t):
    key = (uid, t['gid'])
    if key not in PROGRESS:
        st = t.get('status', {})
        PROGRESS[key] = [st.get(s, '-1') if has_stage(t, s) else '' for s in STAGES]
    return PROGRESS[key]


def new_token():
    return secrets.token_hex(8)


def check_stage(uid, t, p):
    idx = num(p, 'taskindex')
    if idx not in (1, 2, 3):
        raise ApiError(1, '参数错误')
    if not has_stage(t, STAGES[idx - 1]):
        raise ApiError(1, '任务阶段不存在')
    prog = progress(uid, t)
    if idx > 1 and prog[idx - 2] != '0':
        raise ApiError(1, '未到任务时间')
    return idx, prog


# ---- endpoints: (params, uid, base url) -> dict ----
def api_friendList(p, uid, base):
    u = user(uid)
    page = max(num(p, 'page', 0), 0)
    ids = u['friends'][page * 20:(page + 1) * 20]
    return {'users': [{'uid': i, 'username': USERS[i]['username']} for i in ids if i in USERS]}


def api_version(p, uid, base):
    code = num(p, 'versionCode', 0)
    status = 0 if code >= VER['code'] else 2 if code < VER['floor'] else 1
    return {'status': status, 'address': f'{base}app-{VER["name"]}.apk',
            'plu': VER['notes']}


def api_taskDetail(p, uid, base):
    t = task(p)
    gid, typ = t['gid'], t['tasktype']
    sub, third = t.get('sub', {}), t.get('third', {})
    fileurl = t['pkgname'] + '.apk' if typ in (0, 1) else f'page-{gid}.html'
    prog = progress(uid, t)
    return {
        'gid': gid, 'title': t['title'], 'icon': f'{base}icon-{gid}.png',
        'note': t['note'], 'tips': t['tips'], 'pricetip': t['pricetip'],
        'btntip': t['btntip'], 'maintitle': t['maintitle'], 'price': t['price'],
        'mainmills': t['mainmills'],
        'subtips': sub.get('tips', ''), 'submills': sub.get('mills', 0),
        'submoney': sub.get('money', 0),
        'thirdtips': third.get('tips', ''), 'thirdmills': third.get('mills', 0),
        'thirdmoney': third.get('money', 0),
        'fileurl': base + fileurl, 'pkgname': t.get('pkgname', ''), 'tasktype': typ,
        'isdownload': int((uid, gid) in DOWNLOADED),
        'mainstatus': prog[0], 'substatus': prog[1], 'thirdstatus': prog[2]}


def api_submitDownload(p, uid, base):
    t = task(p)
    if p.get('pkgname', '') != t.get('pkgname', ''):
        raise ApiError(10000, '包名不匹配')
    DOWNLOADED.add((uid, t['gid']))
    return {'token': new_token()}


def api_openTaskSubmitCheck(p, uid, base):
    check_stage(uid, task(p), p)
    return {}


def api_openTaskSubmit(p, uid, base):
    idx, prog = check_stage(uid, task(p), p)
    prog[idx - 1] = '0'
    return {'token': new_token()}


def api_integral(p, uid, base):
    return {'invite': user(uid)['invite']}


def api_shaiList(p, uid, base):
    u = user(num(p, 'albumid', 0))
    return {'pics': [{'url': base + x['file'], 'content': x['content']} for x in u['pics']]}


def api_uploadActivityAlbum(p, uid, base):
    eventid = num(p, 'eventid', 0)
    data = p.get('_file')
    fail = ApiError(1, '图片上传失败')
    if not data:
        raise fail
    try:
        with zipfile.ZipFile(io.BytesIO(data)) as z:
            count = sum(1 for i in z.infolist()
                        if not i.is_dir() and i.filename.lower().endswith(PICS))
    except (zipfile.BadZipFile, EOFError, ValueError):
        raise fail
    if not count:
        raise fail
    path = os.path.join(UPLOAD_DIR, f'{uid}_{eventid}_{len(UPLOADS) + 1}.zip')
    with open(path, 'wb') as f:
        f.write(data)
    UPLOADS.append(path)
    return {'count': count, 'eventid': eventid}


API = {k[4:]: v for k, v in globals().items() if k.startswith('api_')}


def parse_multipart(ctype, body):
    msg = BytesParser(policy=policy.HTTP).parsebytes(
        b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
    out = {}
    if not msg.is_multipart():
        return out
    for part in msg.iter_parts():
        name = part.get_param('name', header='content-disposition')
        data = part.get_payload(decode=True) or b''
        if name == 'file' and part.get_filename() is not None:
            out['_file'] = data
        elif name:
            out[name] = data.decode('utf-8', 'replace')
    return out


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, ctype='text/plain; charset=utf-8', length=True):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        if length:
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_GET(self):
        path = unquote(self.path.split('?', 1)[0])
        name = path[len('/files/'):] if path.startswith('/files/') else None
        if name in FILES:
            ctype, body = FILES[name]
            self.send(200, body, ctype, name not in NOLENGTH)
        else:
            self.send(404, b'not found')

    do_HEAD = do_GET

    def do_POST(self):
        path = self.path.split('?', 1)[0]
        fn = API.get(path[len('/api/'):]) if path.startswith('/api/') else None
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if fn is None:
            return self.send(404, b'not found')
        ctype = self.headers.get('Content-Type', '')
        if ctype.lower().startswith('multipart/form-data'):
            p = parse_multipart(ctype, body)
        else:
            p = {k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'),
                                              keep_blank_values=True).items()}
        base = f'http://{self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port}/files/'
        try:
            with LOCK:
                res = {'code': 0, 'msg': ''}
                res.update(fn(p, num(p, 'uid', 0), base))
        except ApiError as e:
            res = {'code': e.code, 'msg': e.msg}
        self.send(200, json.dumps(res, ensure_ascii=False).encode('utf-8'),
                  'application/json; charset=utf-8')


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'listening on {srv.server_port}', flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == '__main__':
    main()
