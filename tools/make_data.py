#!/usr/bin/env python3
"""Writes the game's placeholder content into src/main/resources: blank images at the sizes the
code assumes and the plainest tables, maps and scripts in the layouts the loaders read.
Run from the project root: python3 tools/make_data.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path, data):
    p = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb):
    """A solid rectangle of one colour with a darker one-pixel frame."""
    dark = tuple(c // 2 for c in rgb)
    rows = b''
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            row += bytes(dark if x in (0, w - 1) or y in (0, h - 1) else rgb)
        rows += bytes(row)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    out(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class W:
    """Big-endian writer in java.io.DataOutputStream's layout."""
    def __init__(self):
        self.b = bytearray()
    def s1(self, *v):
        for x in v: self.b += struct.pack('>b', x)
        return self
    def u1(self, *v):
        for x in v: self.b += struct.pack('>B', x)
        return self
    def s2(self, *v):
        for x in v: self.b += struct.pack('>h', x)
        return self
    def u2(self, *v):
        for x in v: self.b += struct.pack('>H', x)
        return self
    def s4(self, *v):
        for x in v: self.b += struct.pack('>i', x)
        return self
    def s8(self, *v):
        for x in v: self.b += struct.pack('>q', x)
        return self
    def utf(self, s):
        e = s.encode('utf-8')
        self.b += struct.pack('>H', len(e)) + e
        return self
    def save(self, path):
        out(path, bytes(self.b))


# Title screen
for i, c in enumerate([(200, 60, 60), (60, 160, 60), (60, 60, 200)]):
    png('/logo_%d.png' % (i + 1), 240, 320, c)
png('/cover.png', 240, 320, (40, 70, 120))
png('/cc.png', 240, 40, (90, 60, 30))
