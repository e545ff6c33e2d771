#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: the resource table /e,
blank placeholder art and music, the animation sheets and the scene files.
Run it from anywhere: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, pixel, palette=None):
    """pixel(x, y) gives (r, g, b) or, with a palette, an index into it."""
    rows = b''
    for y in range(h):
        rows += b'\0' + b''.join(bytes([pixel(x, y)]) if palette else bytes(pixel(x, y)) for x in range(w))
    head = struct.pack('>IIBBBBB', w, h, 8, 3 if palette else 2, 0, 0, 0)
    plte = chunk(b'PLTE', b''.join(bytes(c) for c in palette)) if palette else b''
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + plte + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def flat(w, h, rgb):
    return png(w, h, lambda x, y: rgb)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def table():
    t = [0] * 100
    t[7] = 0      # encounter area (the field sets it)
    t[10] = 1     # home stage: the town
    t[33] = 1     # main quest step
    t[68] = -1    # no side quest
    t[85] = 500   # money
    write('/e', shorts([len(t)] + t))


def placeholders():
    write('/sp.png', flat(120, 60, (250, 146, 0)))
    write('/x6.png', flat(120, 60, (40, 40, 40)))
    write('/x6_2008.png', flat(100, 12, (90, 90, 90)))
    # the two soft-key buttons side by side: left half 'no', right half 'yes'
    write('/button.png', png(80, 20, lambda x, y: (160, 40, 40) if x < 40 else (40, 160, 40)))
    write('/noneimg.png', flat(16, 16, (128, 128, 128)))


if __name__ == '__main__':
    table()
    placeholders()
