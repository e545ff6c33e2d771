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


def sheet(name, w, h, colors, anims, index=0):
    """An animation sheet: name + index + '.png' holds one w x h frame per colour side by side, with a
    darker band on the facing side (frames 0-3: up, down, left, right); anims lists frame ids."""
    n = len(colors)

    def pixel(x, y):
        f, fx = x // w, x % w
        band = [y < 4, y >= h - 4, fx < 4, fx >= w - 4][f % 4] if n >= 4 else False
        return tuple(c // 2 for c in colors[f]) if band else colors[f]
    write('%s%d.png' % (name, index), png(w * n, h, pixel))
    data = shorts([n]) + b''.join(shorts([i * w, 0, w, h, -w // 2, -h]) for i in range(n))
    data += shorts([len(anims)]) + b''.join(shorts([len(a)] + [f | (2 << 10) for f in a]) for a in anims)
    write(name, data)


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digit_strip(name, sep, rgb):
    """Ten digits side by side, sep pixels each, drawn from a 3 x 5 font."""
    scale = max(1, sep // 5)

    def pixel(x, y):
        d, dx, dy = x // sep, (x % sep) // scale, y // scale
        on = dx < 3 and dy < 5 and DIGITS[d][dy * 3 + dx] == '1'
        return rgb if on else (0, 0, 0)
    write(name, png(sep * 10, 5 * scale, pixel))


def battle_art():
    elements = [(80, 200, 120), (200, 200, 60), (150, 110, 60), (60, 120, 220), (220, 70, 50)]
    for t in range(52):
        rgb = elements[min(4, (t - 1) // 10)] if t > 0 else (128, 128, 128)
        write('/mpic/s%d_0.png' % t, flat(48, 48, rgb))
        write('/mpic/s%d_1.png' % t, png(48, 48, lambda x, y: tuple(c // 2 for c in rgb) if y < 8 else rgb))
    for i, rgb in enumerate([(255, 255, 255), (255, 80, 80), (80, 255, 80), (255, 255, 80)]):
        digit_strip('/num%d.png' % i, 16 if i == 0 else 12, rgb)
    sheet('/hit', 12, 12, [(255, 255, 160), (255, 160, 60)], [[0, 1], [1, 0]])
    sheet('/makebox', 24, 24, [(160, 110, 40), (220, 180, 60)], [[0], [0, 1]])


def music():
    """Silent placeholder tunes: a MIDI file with an empty track."""
    for track in range(3):
        write('/m%d.mid' % track, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


class Code:
    """A scene script, as Scene.runScript reads it: one byte an op, then its arguments."""
    OPS = {'end': 0, 'talk': 1, 'say': 2, 'choice': 3, 'goto': 4, 'door': 5, 'set': 6, 'add': 7, 'if': 8,
           'flag': 9, 'ifflag': 10, 'jump': 11, 'item': 12, 'monster': 13, 'shop': 14, 'fusion': 15,
           'storage': 16, 'release': 17, 'expedition': 18, 'exit': 19, 'qq': 20, 'help': 21, 'newgame': 22,
           'load': 23, 'save': 24, 'battle': 25, 'hide': 26, 'follow': 27, 'phase': 28, 'call': 29}

    def __init__(self):
        self.b, self.labels, self.refs = bytearray(), {}, []

    def __call__(self, op, *args):
        """args: ints are shorts, ('b', n) a byte, str a string, ('@', name) a jump to a label."""
        # Scene.callStack keeps return offsets in bytes
        assert op != 'call' or len(self.b) + 2 < 256
        self.b.append(self.OPS[op])
        for a in args:
            if isinstance(a, int):
                self.b += struct.pack('>h', a)
            elif isinstance(a, str):
                self.b += utf(a)
            elif a[0] == 'b':
                self.b += struct.pack('>b', a[1])
            else:
                self.refs.append((len(self.b), a[1]))
                self.b += b'\0\0'
        return self

    def label(self, name):
        self.labels[name] = len(self.b)
        return self

    def bytes(self):
        for at, name in self.refs:
            self.b[at:at + 2] = struct.pack('>h', self.labels[name])
        return bytes(self.b)


def B(n):
    return ('b', n)


def L(name):
    return ('@', name)


def layer(kind, name, data, palette=None):
    head = struct.pack('>b', kind) + utf(name) + (struct.pack('>?hh', True, 33, len(palette)) + palette if palette else b'\0')
    return head + data


def obj(sheet, index, kind, x, y, anim=1, layer=1, flags=4, hit=(-6, -8, 12, 8), attack=(0, 0, 0, 0), points=()):
    body = struct.pack('>BBbib', kind, anim, layer, flags, 0) + shorts([x, y] + list(hit) + list(attack) + list(points))
    return utf(sheet) + shorts([index, 28 + 2 * len(points)]) + body


def scene(stage, cols, rows, music, layers, objects, player, scripts):
    data = shorts([16, 16, cols, rows]) + struct.pack('>b', music)
    data += shorts([len(layers)]) + b''.join(layers) + shorts([len(objects)]) + b''.join(objects) + shorts([player])
    data += shorts([len(scripts)]) + b''.join(struct.pack('>bh', ph, t) + shorts([len(c)]) + c for ph, t, c in scripts)
    write('/s%d' % stage, data)


TILES = {'#': 2, '.': 0, ',': 1, '~': 3}


def grid(rows):
    """The tile layer (type 2) and the wall grid (type 3: 3 wall, -1 free) of an ASCII map."""
    assert all(len(r) == len(rows[0]) for r in rows)
    cells = ''.join(rows)
    tiles = layer(2, '/tiles.png', shorts([TILES[c] for c in cells]))
    walls = layer(3, 'walls', b''.join(struct.pack('>b', 3 if c in '#~' else -1) for c in cells))
    return tiles, walls


def at(col, row):
    return col * 16 + 8, row * 16 + 16


def person(index, kind, col, row, anim=1):
    return obj('/man', index, kind, *at(col, row), anim=anim, flags=4, hit=(-7, -12, 14, 12))


def world():
    palette = [(60, 160, 60), (200, 170, 110), (120, 120, 120), (50, 90, 200)]
    write('/tiles.png', png(64, 16, lambda x, y: x // 16 if (x % 16 and y % 16) else 2, palette))
    autumn = chunk(b'PLTE', bytes([150, 110, 40, 170, 140, 90, 90, 70, 60, 40, 70, 120]))
    people = [(60, 60, 220), (220, 200, 60), (200, 60, 200), (60, 200, 200), (220, 120, 40), (160, 160, 160),
              (240, 240, 240), (120, 60, 20), (250, 150, 200)]
    for i, rgb in enumerate(people):
        sheet('/man', 16, 24, [rgb] * 4, [[a % 4] for a in range(16)], i)
    sheet('/chest', 16, 16, [(180, 120, 30)], [[0], [0]])
    sheet('/door', 16, 16, [(40, 30, 20)], [[0], [0]])
    sheet('/beast', 20, 20, [(200, 40, 40)] * 4, [[a % 4] for a in range(8)])
    for i, rgb in enumerate(people[1:8]):
        write('/head%d.png' % (i + 1), flat(32, 32, rgb))
    write('/title.png', png(240, 320, lambda x, y: (20, 30 + y // 4, 90 + y // 4)))
    write('/cloud.png', flat(40, 12, (230, 230, 240)))
    achievements = [(10, -1, Code()('add', B(38), 10)('end').bytes()), (11, -1, Code()('add', B(39), 10)('end').bytes())]

    # stage 0: the title; its menu is the scene's opening script
    menu = Code().label('menu')('choice', B(5), '新游戏', '继续游戏', '游戏帮助', 'QQ积分', '退出游戏',
                                L('new'), L('cont'), L('help'), L('qq'), L('quit'), L('menu'))
    menu.label('new')('newgame')('monster', 1, 5)('item', 51, 3)('item', 65, 1)('goto', 1, *at(14, 11), 0)('end')
    menu.label('cont')('load')('end').label('help')('help')('jump', L('menu'))
    menu.label('qq')('qq')('jump', L('menu')).label('quit')('exit', B(0))('jump', L('menu'))
    scene(0, 15, 20, 0, [layer(0, '/title.png', shorts([0, 0, 0, 0] + [0] * 6)),
                         layer(0, '/cloud.png', shorts([20, 40, 0, 0, 0, 1, 1, 0, 160, 2]))],
          [], -1, [(0, -1, menu.bytes())])

    # stage 1: the town, the home stage
    town = ['##############################',
            '#............................#',
            '#..#####.........#####.......#',
            '#..#####.........#####.......#',
            '#..#####.........#####.......#',
            '#............................#',
            '#............................#',
            '#......,,,,,,,,,,,,,,,,,,....#',
            '#......,.................,...#',
            '#......,.................,~~.#',
            '#......,.................,~~.#',
            '#......,.................,...#',
            '#......,,,,,,,,,,,,,,,,,,....#',
            '#............................#',
            '#............................#',
            '#...........#####............#',
            '#...........#####............#',
            '#............................#',
            '#............................#',
            '#............................#',
            '#............................#',
            '#............................#',
            '#............................#',
            '#############,,,##############']
    tiles, walls = grid(town)
    objects = [obj('/man', 0, 1, *at(14, 11), anim=0, flags=4 | 32, hit=(-6, -8, 12, 8))]
    services = [(20, 'talk', 1, '欢迎光临！需要些什么？', [('shop', 51, 52, 54, 55, 57, 60, 65, 68)]),
                (21, 'talk', 2, '我可以帮你合成怪兽。', [('fusion',)]),
                (22, 'talk', 3, '怪兽可以存放在我这里。', [('storage',)]),
                (23, 'talk', 4, '要放生哪个怪兽？', [('release',)]),
                (24, 'talk', 5, '仓库里的怪兽可以去远征破魔之井。', [('expedition',)]),
                (25, 'talk', 6, '去论坛和大家交流吧！', [('exit', B(1))])]
    scripts = []
    for i, (kind, _, head, text, ops) in enumerate(services):
        objects.append(person(i + 1, kind, 6 + 3 * i, 6))
        code = Code()('talk', B(head), text)
        for op in ops:
            if op[0] == 'shop':
                code('shop', B(len(op) - 1), *op[1:])
            else:
                code(*op)
        scripts.append((9, kind, code('end').bytes()))
    objects.append(person(7, 26, 24, 6))
    quest = Code()('if', B(33), B(0), 1, L('story'))('if', B(68), B(2), 0, L('active'))
    quest('talk', B(7), '神选之民任务：猎杀R3W个R风精W。接受吗？')
    quest('choice', B(2), '接受', '拒绝', L('take'), L('end'), L('end'))
    quest.label('take')('set', B(68), 1)('set', B(69), 0)('set', B(70), 3)('set', B(71), 1)('end')
    quest.label('active')('if', B(69), B(2), 3, L('done'))('talk', B(7), '风精就在避难所南边的原野。')('end')
    # the reward is a subroutine (phase -1: no phase runs it), called through Scene.callStack
    scripts.append((-1, -1, Code()('add', B(37), 50)('item', 60, 1)('end').bytes()))
    quest.label('done')('talk', B(7), '做得好！这是给你的奖励。')('call', B(len(scripts) - 1))('set', B(68), -1)('end')
    quest.label('story')('talk', B(7), '救世主，魔兽正在肆虐。先到南边的原野锻炼你的怪兽吧。')('set', B(33), 2)
    quest.label('end')('end')
    scripts.append((9, 26, quest.bytes()))
    objects.append(obj('/chest', 0, 9, *at(4, 18), flags=4, hit=(-8, -16, 16, 16), points=(60,)))
    objects.append(obj('/man', 8, 30, *at(14, 12), flags=4, hit=(-4, -4, 8, 4)))
    objects.append(obj('/door', 0, 2, *at(14, 23), layer=0, hit=(-24, -16, 48, 16), points=(2, *at(14, 3), 1)))
    # the follower: ride it (Sprite.phase 2, from the next scene on) or let it follow
    ride = Code()('choice', B(2), '骑乘', '跟随', L('ride'), L('walk'), L('end'))
    scripts.append((9, 30, ride.label('ride')('phase', B(2))('end').label('walk')('phase', B(0)).label('end')('end').bytes()))
    enter = Code()('ifflag', B(60), L('open'))('jump', L('go')).label('open')('hide', 8)
    enter.label('go')('follow', 9)('end')
    scripts += [(0, -1, enter.bytes()), (9, 9, Code()('flag', B(60), B(1))('end').bytes()),
                (4, 2, Code()('door')('end').bytes())] + achievements
    scene(1, 30, 24, 1, [tiles, walls], objects, 0, scripts)

    # stage 2: the field, encounter area 0
    field = ['#############,,,##############'] + ['#' + '.' * 28 + '#'] * 28 + ['#' * 30]
    field[8] = '#.....####..........####.....#'
    field[20] = '#........~~~~~~..............#'
    tiles, walls = grid(field)
    tiles = layer(2, '/tiles.png', tiles[len(layer(2, '/tiles.png', b'')):], autumn)
    objects = [obj('/man', 0, 1, *at(14, 3), flags=4 | 32, hit=(-6, -8, 12, 8)),
               obj('/door', 0, 2, *at(14, 0), layer=0, hit=(-24, -16, 48, 16), points=(1, *at(14, 21), 0)),
               obj('/chest', 0, 9, *at(25, 26), flags=4, hit=(-8, -16, 16, 16), points=(61,)),
               obj('/beast', 0, 40, *at(14, 14), flags=4 | 16, hit=(-8, -16, 16, 16), attack=(-12, -20, 24, 24)),
               obj('/man', 8, 30, *at(14, 4), flags=4, hit=(-4, -4, 8, 4))]
    enter = Code()('set', B(7), 0)('follow', 4)('ifflag', B(61), L('open'))('end').label('open')('hide', 2)('end')
    scripts = [(0, -1, enter.bytes()), (4, 2, Code()('door')('end').bytes()), (9, 30, ride.bytes()),
               (9, 9, Code()('flag', B(61), B(1))('end').bytes()), (5, 40, Code()('battle')('end').bytes())]
    scene(2, 30, 30, 2, [tiles, walls], objects, 0, scripts + achievements)


if __name__ == '__main__':
    table()
    placeholders()
    battle_art()
    music()
    world()
