#!/usr/bin/env python3
"""Writes the binary resources into src/main/resources, then check() re-reads them, and the
hand-written s.dat, m.dat, q.dat, map/s1.dat, map/s2.dat, with the layouts the Java code uses.
Usage: python3 tools/make_resources.py [--check]   (--check: verify only).  Stdlib only."""
import os, re, struct, sys, zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
GC2 = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed', 'GameCanvas2.java')

def out(path, data):
    p = os.path.join(RES, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)

def utf(s):  # DataOutputStream.writeUTF (same as UTF-8 for the BMP without U+0000)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

# --- images
FONT = dict(zip('0123456789/-+!?ASIRFLVHMPEXG', (int(h, 16) for h in (  # 3x5 glyphs, 15-bit row-major bitmaps
    '7b6f 2c97 73e7 73cf 5bc9 79cf 79ef 7252 7bef 7bcf 12a4 01c0 05d0 2482 72c2 2bed 388e 7497 6bad 79a4 4927 5b6a 5bed 5fed 6ba4 79a7 5aad 396b').split())))

class Img:  # RGBA canvas; colours 0xRRGGBB, None = transparent
    def __init__(s, w, h, c=None):
        s.w, s.h, s.p = w, h, [0 if c is None else c << 8 | 255] * (w * h)

    def rect(s, x, y, w, h, c):
        v = 0 if c is None else c << 8 | 255
        for j in range(max(0, y), min(s.h, y + h)):
            for i in range(max(0, x), min(s.w, x + w)):
                s.p[j * s.w + i] = v
        return s

    def box(s, x, y, w, h, fill, edge=0x202020):
        return s.rect(x, y, w, h, edge).rect(x + 1, y + 1, w - 2, h - 2, fill)

    def text(s, x, y, txt, c, k=1, shadow=None):
        for ch in txt:
            for n in range(15):
                if FONT[ch] >> 14 - n & 1:
                    if shadow is not None:
                        s.rect(x + n % 3 * k + 1, y + n // 3 * k + 1, k, k, shadow)
                    s.rect(x + n % 3 * k, y + n // 3 * k, k, k, c)
            x += 4 * k
        return s

    def tri(s, x, y, n, d, c):  # filled triangle pointing d (u/d/l/r), n deep
        for i in range(n):
            e = i if d in 'dr' else n - 1 - i
            if d in 'ud':
                s.rect(x + i, y + e, 2 * (n - i) - 1, 1, c)
            else:
                s.rect(x + e, y + i, 1, 2 * (n - i) - 1, c)
        return s

    def png(s):
        raw = b''.join(b'\0' + b''.join(struct.pack('>I', v) for v in s.p[j * s.w:(j + 1) * s.w]) for j in range(s.h))
        ck = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + ck(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + ck(b'IDAT', zlib.compress(raw, 9)) + ck(b'IEND', b''))

def strip(cells):  # images side by side -> (image, [(x, y, w, h)])
    img, parts, x = Img(sum(c.w for c in cells), max(c.h for c in cells)), [], 0
    for c in cells:
        for j in range(c.h):
            for i in range(c.w):
                if c.p[j * c.w + i]:
                    img.p[j * img.w + x + i] = c.p[j * c.w + i]
        parts.append((x, 0, c.w, c.h))
        x += c.w
    return img, parts

def glyphs(chars, w, h, k, c):  # one glyph per w x h cell
    img = Img(w * len(chars), h)
    for i, ch in enumerate(chars):
        img.text(i * w + (w - 3 * k) // 2, 0, ch, c, k, 0)
    return img.png()

# --- sprite files
def write_bin(name, img, parts):
    """/sprite/<name>.bin: part table (H, W, x, y: height first!), then the PNG."""
    if len(parts) == 1:
        x, y, w, h = parts[0]
        head = bytes([0, h, w, x, y])
    else:
        head = bytes([len(parts)]) + b''.join(bytes([i, h, w, x, y]) for i, (x, y, w, h) in enumerate(parts))
    out('sprite/%s.bin' % name, head + img.png())

def write_dat(name, bins, frames, names):
    """bins: bin names (slot = index); frames: [(hit, [(slot, part, dx, dy)])], drawn TRANS_NONE (-1);
    names: [(sprite name, [frame indexes])].  Hit frame <=> frame header bytes 2 and 4 are 0."""
    b = bytes([len(bins)]) + b''.join(bytes([i]) + utf(n) for i, n in enumerate(bins)) + bytes([len(frames)])
    for i, (hit, parts) in enumerate(frames):
        b += bytes([i, 0, 0 if hit else 1, 0, 0, len(parts)])
        b += b''.join(struct.pack('>5b', sl, pn, dx, dy, -1) for sl, pn, dx, dy in parts)
    b += bytes([len(names)]) + b''.join(utf(n) + bytes([len(f)] + f) for n, f in names)
    out('sprite/%s.dat' % name, b)

def simple(name, cells, offs=None):
    """bin <name>; one part, one frame and one sprite per (sprite name, image)."""
    img, parts = strip([c for _, c in cells])
    write_bin(name, img, parts)
    offs = offs or [(0, 0)] * len(cells)
    write_dat(name, [name], [(0, [(0, i, dx, dy)]) for i, (dx, dy) in enumerate(offs)],
              [(n, [i]) for i, (n, _) in enumerate(cells)])

def person(name, body):
    """r<n>: parts up, down, left, right, flash (16x16, origin bottom centre)."""
    cells = []
    for d in 'udlrx':
        c = Img(16, 16).box(3, 6, 10, 10, 0xFFFFFF if d == 'x' else body).box(4, 0, 8, 7, 0xF0C8A0)
        if d in 'dl':
            c.rect(5, 3, 1, 2, 0)
        if d in 'dr':
            c.rect(10, 3, 1, 2, 0)
        cells.append(c.rect(5, 1, 6, 3, 0x402010) if d == 'u' else c)
    write_bin(name, *strip(cells))
    # _0.._3 stand u/d/l/r, _4.._7 walk, _8 battle idle (faces left), _9 attack (2nd frame hits), _10 pose, _11 victory
    seq = [[0], [1], [2], [3], [0, 4], [1, 5], [2, 6], [3, 7], [2], [2, 8], [1], [1, 5]]
    write_dat(name, [name], [(0, [(0, k % 4, -8, -16 + k // 4)]) for k in range(8)] + [(1, [(0, 4, -8, -16)])],
              [('%s_%d' % (name, i), f) for i, f in enumerate(seq)])

def monster(name, body):  # m<n>: _0 idle/hit/dead, _4 attack (2nd frame hits)
    cells = [Img(24, 24).box(1, 6, 22, 18, 0xFFFFFF if f else body).box(14, 1, 9, 9, body).rect(19, 4, 2, 2, 0xFF2020)
             .rect(3, 20, 4, 4, 0x303030).rect(16, 20, 4, 4, 0x303030) for f in (0, 1)]
    write_bin(name, *strip(cells))
    write_dat(name, [name], [(0, [(0, 0, -12, -24)]), (1, [(0, 1, -12, -24)])], [(name + '_0', [0]), (name + '_4', [0, 1])])

def effect(name, binname):  # ef<n>_0: 3 frames, the 2nd one deals the damage
    write_dat(name, [binname], [(i == 1, [(0, i, -16, -20)]) for i in range(3)], [(name + '_0', [0, 1, 2])])

def sprites():
    cap = Img(6, 24).box(0, 0, 6, 24, 0xC09040, 0x604020)
    simple('title', [('list', Img(120, 24).box(0, 2, 120, 20, 0xE8D8A8, 0x604020)), ('listleft', cap), ('listright', cap)])
    simple('arrow', [('arrow' + d, Img(8, 8).tri(0 if d in 'ud' else 2, 2 if d in 'ud' else 0, 4, d[0], 0xFFE040))
                     for d in ('up', 'down', 'left', 'right')], [(-4, -7), (-4, -2), (-7, -4), (-2, -4)])
    for i, c in enumerate((0x505050, 0x40D040)):  # load0 / load1 must be two different PNGs
        write_bin('load%d' % i, Img(100, 8).box(0, 0, 100, 8, c, 0xC0C0C0), [(0, 0, 100, 8)])
    write_dat('loadui', ['load0', 'load1'], [(0, [(0, 0, 0, 0)]), (0, [(1, 0, 0, 0)])], [('load0', [0]), ('load1', [1])])
    simple('mny', [('money', Img(12, 12).box(1, 1, 10, 10, 0xF0C020, 0x806000).rect(5, 3, 2, 6, 0x806000))])
    for n, body in (('r0', 0x3060E0), ('r1', 0xE060A0), ('r4', 0xA0A0A0), ('r5', 0xE0A020), ('r6', 0x802020)):
        person(n, body)
    for n, ch, c in (('bqa', '!', 0xE00000), ('bqb', '?', 0x0040E0)):
        simple(n, [(n + '_0', Img(10, 12).box(0, 0, 10, 12, 0xFFFFFF).text(3, 3, ch, c))], [(-5, 0)])
    # battle command cross: centre attack, left skill (shop), top items, right rest, bottom flee
    wm = Img(74, 74)
    for (cx, cy), fill, ch in (((1, 1), 0xD04040, 'A'), ((0, 1), 0x4060D0, 'S'), ((1, 0), 0x40A040, 'I'),
                               ((2, 1), 0xD0B040, 'R'), ((1, 2), 0x808080, 'F')):
        wm.box(1 + 24 * cx, 1 + 24 * cy, 24, 24, fill, 0xF0F0F0).text(9 + 24 * cx, 6 + 24 * cy, ch, 0xFFFFFF, 3)
    write_bin('warmenu', wm, [(0, 0, 74, 74)])
    write_bin('wcur', *strip([Img(25, 25).box(0, 0, 25, 25, None, c).box(1, 1, 23, 23, None, c) for c in (0xFFFF00, 0xFF8000)]))
    # cursor i is painted at (x+19+.., y+19+..), the background LEFT|VCENTER at (x, y): dx -18, dy -31 hits cell i
    write_dat('warmenu', ['warmenu', 'wcur'], [(0, [(0, 0, 0, 0)]), (0, [(1, 0, -18, -31)]), (0, [(1, 1, -18, -31)])],
              [('warmenu', [0])] + [('image%d' % i, [1, 2]) for i in range(5)])
    write_bin('cursor', Img(16, 12).tri(1, 2, 7, 'd', 0xFFFF00), [(0, 0, 16, 12)])
    write_dat('cursor', ['cursor'], [(0, [(0, 0, 0, -20)]), (0, [(0, 0, 0, -18)])], [('cursor', [0, 1])])
    att = [('attname%d' % i, Img(20, 20).box(0, 0, 20, 20, c).box(4, 2, 12, 10, 0xF0C8A0).rect(7, 6, 1, 2, 0)
            .rect(12, 6, 1, 2, 0)) for i, c in enumerate((0x3060E0, 0xE060A0, 0x40B060, 0xC0C0C0))]
    simple('sysatt', att + [('att' + n, Img(12, 7).text(0, 1, n.upper(), c))
                            for n, c in (('lv', 0xFFFFFF), ('hp', 0xFF6060), ('mp', 0x6080FF), ('exp', 0x60FF60))])
    simple('weapons', [('weapon%d' % i, Img(24, 24).box(10, 1, 5, 17, c).rect(5, 17, 15, 3, 0x604020).rect(11, 20, 3, 4, 0x604020))
                       for i, c in enumerate((0xB08040, 0xA0A0A0, 0xE0E0F0, 0xE04040, 0x8040E0, 0xF0D020))])
    for n, body in (('m1', 0x808080), ('m2', 0x30A030), ('m3', 0xA02020)):
        monster(n, body)
    for n, c1, c2 in (('ef', 0xFF6000, 0xFFE040), ('efh', 0x40E060, 0xE0FFE0)):
        write_bin(n, *strip([Img(16, 16).rect(8 - r, 8 - r, 2 * r, 2 * r, c1).rect(9 - r // 2, 9 - r // 2, r, r, c2)
                             for r in (3, 7, 5)]))
    effect('ef0', 'ef')    # skill 2 used by party member 0 (effect id = actor id)
    effect('ef2', 'ef')    # skill 2 used by a monster (effect id = skill id)
    effect('ef14', 'efh')  # every heal skill
    cg = Img(120, 80, 0x80B0E0).rect(0, 56, 120, 24, 0x48A048).box(96, 6, 14, 14, 0xFFE060, 0xE0A020)  # the cut-scene
    cg.tri(14, 20, 18, 'u', 0x802020).box(18, 37, 28, 20, 0xE8D8A8, 0x604020).rect(28, 45, 8, 12, 0x604020)  # a house
    simple('cg', [('CG1', cg.box(72, 44, 10, 14, 0x3060E0).box(73, 36, 8, 8, 0xF0C8A0))])  # and the hero

def pngs():
    out('button.png', strip([Img(14, 14).box(0, 0, 14, 14, c) for c in (0x30B030, 0xD03030, 0x808080, 0x3050D0)])[0].png())
    out('title.png', Img(176, 220, 0x203060).box(8, 40, 160, 70, 0x304890, 0xC0A040).text(30, 55, 'RPG', 0xFFE060, 10, 0).png())
    out('sprite/last.png', Img(96, 64).box(0, 0, 96, 64, 0x304890, 0xC0A040).text(36, 18, '!?', 0xFFFFFF, 5).png())
    out('num0.png', glyphs('0123456789/', 5, 7, 1, 0xFFFFFF))
    out('num3.png', glyphs('0123456789+-', 12, 16, 3, 0xFFE040))
    out('num4.png', glyphs('0123456789+-', 12, 16, 3, 0x60C0FF))
    out('miss.png', Img(32, 12).text(1, 1, 'MISS', 0xFFFFFF, 2, 0).png())
    ie = Img(102, 36).box(0, 0, 34, 36, 0x406080).box(11, 8, 12, 20, 0xE04040).box(34, 0, 34, 36, 0x406080)
    out('ie.png', ie.box(48, 4, 6, 28, 0xE0E0F0).box(68, 0, 34, 36, 0x406080).box(77, 10, 16, 18, 0xA07030).png())

# --- maps
TILES = {'.': 0x00, '#': 0x81, 'C': 0x82, '>': 0x03, '<': 0x03, '=': 0x04, 'T': 0x85}  # bit 7 = blocked
MAPS = {1: '''
####################
#.....TT...........#
#.....TT....####...#
#...........####...#
#...........####...#
#..................#
#..................#
#==================>
#..................#
#..................#
#..T...............#
#.C.........T......#
#..................#
#..................#
####################''', 2: '''
####################
#..................#
#....TT......T.....#
#..................#
#..................#
#..................#
#.........T........#
<==================#
#..................#
#.....T.......T....#
#..................#
#.............C....#
#..................#
#...T..............#
####################'''}

def maps():  # tiles: 0 grass, 1 wall, 2 chest, 3 exit, 4 path, 5 tree; slot 6 = 37.png
    t = Img(96, 16).rect(0, 0, 16, 16, 0x48A048).rect(3, 4, 1, 1, 0x307030).rect(11, 10, 1, 1, 0x307030)
    t.rect(16, 0, 16, 16, 0x707070).rect(16, 0, 16, 1, 0x404040).rect(16, 8, 16, 1, 0x404040)
    t.rect(28, 0, 1, 8, 0x404040).rect(20, 8, 1, 8, 0x404040)
    t.rect(32, 0, 16, 16, 0x48A048).box(34, 4, 12, 10, 0x8B5A2B).rect(35, 8, 10, 2, 0xE0C040)
    t.box(48, 0, 16, 16, 0x4040C0, 0x202080).rect(51, 4, 10, 2, 0xA0A0FF).rect(51, 10, 10, 2, 0xA0A0FF)
    t.rect(64, 0, 16, 16, 0xD8C090).rect(80, 0, 16, 16, 0x48A048).box(82, 1, 12, 10, 0x206020, 0x104010)
    out('map/t.png', t.rect(87, 11, 2, 5, 0x604020).png())
    out('map/37.png', Img(16, 16, 0x48A048).box(2, 6, 12, 8, 0x8B5A2B).rect(3, 7, 10, 3, 0x301808).png())  # opened chest
    for n, text in MAPS.items():
        rows = text.strip().split('\n')
        head = bytes([0, len(rows[0]) - 1, len(rows) - 1, 0, 0, 1, 6, 16, 16]) + utf('t') + bytes([0])
        out('map/%d.me' % n, head + b''.join(bytes(TILES[ch] for ch in r) for r in rows))

# --- data tables
def item(i, name, cat, drop, price, desc='', owner=0, lvl=1, hp=0, mp=0, atk=0, dfn=0, agi=0, target=0):
    """i.dat record: id, name, kind, dropRate, price, owner, level, description, category, hpHeal/maxHP,
    mpHeal/maxMP, attack, magic attack, defence, -, STR, CON, INT, AGI, -, target, -"""
    desc = desc or ' '.join(f % v for f, v in (('HP+%d', hp), ('MP+%d', mp), ('物攻+%d', atk), ('防御+%d', dfn),
                                                 ('敏捷+%d', agi)) if v)
    return (struct.pack('>b', i) + utf(name) + struct.pack('>bbhbb', cat, drop, price, owner, lvl) + utf(desc)
            + struct.pack('>b10h3b', cat, hp, mp, atk, 0, dfn, 0, 0, 0, 0, agi, 0, target, 0))

SWORDS = '青铜剑 铁剑 钢剑 寒铁剑 精钢剑 赤炎剑 青锋剑 玄铁剑 紫电剑 碧水剑 龙泉剑 干将剑 莫邪剑 倚天剑 轩辕剑 七星剑 太阿剑'.split()

def tables():
    it = [item(1, '止血草', 0, 30, 10, hp=50), item(2, '金创药', 0, 15, 40, hp=150), item(3, '大还丹', 0, 5, 120, hp=400),
          item(4, '回气散', 0, 20, 20, mp=30), item(5, '凝神丹', 0, 10, 60, mp=80), item(6, '九转丹', 0, 3, 200, hp=200, mp=100),
          item(7, '还魂丹', 0, 2, 300, '复活倒下的同伴', hp=100, target=5), item(8, '解毒草', 0, 10, 30, '解除异常状态', target=1),
          item(9, '清心丹', 0, 3, 150, mp=150), item(10, '神仙水', 0, 1, 800, hp=999, mp=999),  # 1-10: battle shop stock
          item(11, '木剑', 1, 5, 80, atk=5), item(12, '布衣', 2, 5, 60, dfn=3), item(13, '护身符', 3, 3, 150, hp=20, agi=2)]
    for k, name in enumerate(SWORDS):  # forge products 14-30 (WeaponPanel recipes: 5/10/20/30/40/50级剑)
        lvl = (5, 10, 10, 10, 20, 20, 20, 30, 30, 30, 40, 40, 40, 50, 50, 50, 50)[k]
        it.append(item(14 + k, name, 1, 0, 100 * lvl, owner=5, lvl=lvl, atk=8 + 4 * k))
    for k, name in enumerate('狼牙 蛇胆 熊掌 虎骨 龙鳞 凤羽'.split()):  # the "20个" forge material of recipe k
        it.append(item(64 + k, name, 5, 40 - 6 * k, 10 + 10 * k, '铸造材料'))
    it += [item(70, '铁矿石', 5, 30, 20, '铸造材料'), item(71, '玄铁', 5, 20, 50, '铸造材料'),
           item(72, '山贼令牌', 4, 0, 0, '打败山贼头目的证明'),
           item(94, '回春术秘籍', 6, 0, 500, '学会回春术', owner=1, lvl=3)]  # skill book = skill 14 + 80
    out('i.dat', bytes([len(it)]) + b''.join(it))
    # level tables, record = rank, STR, CON, INT, AGI, skill learned at that level
    out('r0.dat', bytes([50, 0, 5, 5, 5, 10, 1, 0, 2, 2, 1, 1, 2]) + bytes([0, 2, 2, 1, 1, 0]) * 48)
    out('r1.dat', bytes([50, 1, 2, 4, 8, 11, 1, 0, 1, 2, 2, 1, 14]) + bytes([0, 1, 2, 2, 1, 0]) * 48)
    # encounters: id, 0, 0, enemy count, 1 = may flee, 3 monster ids
    out('w.dat', bytes([3, 1, 0, 0, 1, 1, 53, 0, 0, 2, 0, 0, 2, 1, 53, 54, 0, 5, 0, 0, 1, 0, 60, 0, 0]))

def music():  # SMF type 0, one track, 96 ticks per beat: an arpeggio of eighth notes per track
    for n in (0, 1, 2, 6):
        ev = b'\0\xc0\0' + b''.join(b'\0\x90' + bytes([p, 80, 48, 0x80, p, 64]) for p in (57 + n, 61 + n, 64 + n, 69 + n))
        ev += b'\0\xff\x2f\0'
        out('%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)

# --- self-check
class Rd:
    def __init__(s, data):
        s.d, s.i = data, 0

    def b(s, n=1, fmt='b'):  # n values (a tuple if n > 1)
        v = struct.unpack_from('>%d%s' % (n, fmt), s.d, s.i)
        s.i += struct.calcsize('>%d%s' % (n, fmt))
        return v if n > 1 else v[0]

    def u(s):
        n = s.b(1, 'H')
        s.i += n
        return s.d[s.i - n:s.i].decode('utf-8')

def rd(path):
    with open(os.path.join(RES, path), 'rb') as f:
        return f.read()

def png_size(d):
    assert d[:8] == b'\x89PNG\r\n\x1a\n' and d[12:16] == b'IHDR', 'not a PNG'
    return struct.unpack('>II', d[16:24])

def table(path, n):  # DataReader text table -> {key: fields}
    t = {}
    for line in rd(path).decode('utf-8').splitlines():
        if line.strip() and not line.startswith('#'):
            f = line.split('|')
            assert len(f) == n + 1 and all(f), '%s: %r' % (path, line)
            t[int(f[0])] = f[1:]
    return t

def sprite(name):  # Sprite.readSprites -> {sprite name: [hit flag per frame]}
    r, parts, frames, names = Rd(rd('sprite/%s.dat' % name)), [], [], {}
    for slot in range(r.b()):
        assert r.b() == slot
        br = Rd(rd('sprite/%s.bin' % r.u()))
        cnt = br.b()
        pt = [br.b(5, 'B')[1:] for _ in range(cnt)] if cnt else [br.b(4, 'B')]
        w, h = png_size(br.d[br.i:])
        assert all(0 < ph < 128 and 0 < pw < 128 and x + pw <= w and y + ph <= h for ph, pw, x, y in pt), name
        parts.append(pt)
    for i in range(r.b(1, 'B')):
        fi, _, h2, _, h4, n = r.b(6, 'B')
        fp = [r.b(5) for _ in range(n)]
        assert fi == i and all(sl < len(parts) and 0 <= pn < len(parts[sl]) and -6 <= t <= -1 for sl, pn, _, _, t in fp), name
        frames.append(h2 == h4 == 0)
    for _ in range(r.b()):
        n, seq = r.u(), [r.b(1, 'B') for _ in range(r.b())]
        assert seq and max(seq) < len(frames), (name, n)
        names[n] = [frames[f] for f in seq]
    assert r.i == len(r.d), name + ': trailing bytes'
    return names

def check_map(n):  # MapView.loadMap -> tile grid (signed bytes)
    r = Rd(rd('map/%d.me' % n))
    _, c, rw, _, _, sheets, tiles = r.b(7, 'B')
    cells = 0
    for _ in range(sheets):
        tw, th = r.b(2, 'B')
        w, h = png_size(rd('map/%s.png' % r.u()))
        cells += (w // tw) * (h // th)
    assert cells in (tiles, tiles + 1) and r.b() <= 0 and png_size(rd('map/37.png')) == (16, 16), n
    grid = [list(r.b(c + 1)) for _ in range(rw + 1)]
    assert r.i == len(r.d) and all(v & 127 <= tiles or v & 127 == 127 for row in grid for v in row), n
    return grid

def signatures():  # GameCanvas2 boolean/void methods -> argument letters
    sig, L = {'stepped': ['']}, dict(byte='B', short='S', int='I', long='J', boolean='Z', String='T')
    for m in re.finditer(r'(?:boolean|void) (\w+)\(([^)]*)\)', open(GC2, encoding='utf-8').read()):
        s = ''.join(L.get(a.split()[-2], '?') for a in m.group(2).split(',') if a.strip())
        if '?' not in s:
            sig.setdefault(m.group(1), []).append(s)
    return sig

def commands(path):  # script lines -> [(name, [args])]; checks the event structure
    cmds, ev = [], 0
    for line in rd(path).decode('utf-8').splitlines():
        t = [x for x in re.findall(r'"[^"]*"|;.*|\S+', line) if x[0] != ';']
        if t and t[0] == 'on':
            assert t[1:] in (['load'], ['talk'], ['tick']), line
            ev += 1
        elif t:
            assert t[0] in ('if', 'do') and ev, line
            cmds.append((t[1], t[2:]))
    return cmds

def check():
    for f in ('title list listleft listright|arrow arrowup arrowdown arrowleft arrowright|loadui load0 load1|mny money|'
              'warmenu warmenu image0 image1 image2 image3 image4|cursor cursor|bqa bqa_0|bqb bqb_0|sysatt attname0 '
              'attname1 attname2 attname3 attlv atthp attmp attexp|weapons weapon0 weapon1 weapon2 weapon3 weapon4 weapon5'
              ).split('|'):  # sprite file, then the names the code fetches from it
        assert set(f.split()[1:]) <= set(sprite(f.split()[0])), f
    items, r = {}, Rd(rd('i.dat'))
    for _ in range(r.b()):
        i, _, _, _, _, owner, _, _, cat = r.b(), r.u(), r.b(), r.b(), r.b(1, 'h'), r.b(), r.b(), r.u(), r.b()
        r.b(10, 'h'), r.b(3)
        assert 0 < i < 127 and 0 <= owner <= 6 and i not in items, i
        items[i] = cat
    assert r.i == len(r.d) and set(range(1, 11)) | set(range(14, 31)) | set(range(64, 72)) <= set(items)
    skills, mons, quests = table('s.dat', 14), table('m.dat', 17), table('q.dat', 1)
    assert 1 in skills and all(items[k] == 6 and k - 80 in skills for k in items if k > 80)
    fx = lambda sk, who: 'ef14' if skills[sk][3] == '1' else 'ef%d' % who  # ItemTemplate.loadEffect
    effects = {fx(k - 80, 0) for k in items if k > 80 and skills[k - 80][6] == '1'}
    for m in (0, 1):
        lv = rd('r%d.dat' % m)
        assert lv[0] == 50 and len(lv) == 301 and lv[6] == 1 and any(lv[12::6]), m
        effects |= {fx(s, m) for s in lv[6::6] if s and skills[s][6] == '1'}
    for k, m in mons.items():
        sk = [int(x) for x in m[14:17] if x != '0']
        assert int(m[9]) > 0 and int(m[10]) > 0 and sk and any(skills[s][3] == '0' for s in sk), k
        assert all(int(x) in items for x in m[11:14] if x != '0'), k
        effects |= {fx(s, s) for s in sk if skills[s][6] == '1' or skills[s][3] == '1'}  # enemy heal needs ef14
        got = sprite('m' + m[1])
        assert 'm%s_0' % m[1] in got and True in got['m%s_4' % m[1]][1:], k
    for e in effects:
        assert True in sprite(e)[e + '_0'][1:], e
    w, enc = rd('w.dat'), {}
    for k in range(w[0]):
        rec = w[1 + 8 * k:9 + 8 * k]
        ids = [x for x in rec[5:8] if x]
        assert rec[3] == len(ids) and all(x in mons and x > 3 for x in ids), rec
        enc[rec[0]] = rec[4]
    assert len(w) == 1 + 8 * w[0] and enc.get(5) == 0 and 1 in enc.values()
    grids = {n: check_map(n) for n in (1, 2)}
    walk = lambda n, x, y: grids[n][y][x] >= 0 and grids[n][y][x] != 127
    assert len(grids[1][0]) >= 20 and len(grids[1]) >= 15 and walk(1, 5, 3)
    sig, looks = signatures(), {0}
    refs = dict(startBattle=(0, enc), setEncounter=(1, enc), addShopItem=(0, items), changeItemCount=(0, items),
                trackKills=(1, mons), hasKillCount=(0, mons), updateQuestLog=(1, quests))
    for n in (1, 2):
        for name, args in commands('map/s%d.dat' % n):
            sg = [x for x in sig.get(name, []) if len(x) == len(args)]
            assert sg, (n, name, args)
            a = [s if t == 'T' else int({'true': 1, 'false': 0}.get(s, s)) for t, s in zip(sg[0], args)]
            assert all((v[0] == v[-1] == '"' and len(v) > 1) == (t == 'T') for t, v in zip(sg[0], args)), (name, args)
            assert all(-129 < v < 128 for t, v in zip(sg[0], a) if t == 'B'), (name, args)
            i, ref = refs.get(name, (0, None))
            assert ref is None or a[i] in ref or a[i] in (0, -1), (n, name, a)
            if name in ('isLeaderAt', 'warpTo', 'addNpc', 'addNpcIfNew'):  # tiles that must be walkable
                m, i = {'isLeaderAt': (n, 0), 'warpTo': (a[0], 1)}.get(name, (n, 3))
                assert walk(m, a[i], a[i + 1]), (n, name, a)
            assert name != 'grantReward' or grids[n][a[1]][a[0]] & 127 == 2 and (a[3] == 0 or a[3] in items), a
            assert name != 'playMusicTrack' or rd('%d.mid' % a[0])[:4] == b'MThd'
            assert name != 'startEvent' or 'CG%d' % a[0] in sprite('cg')
            if name in ('addNpc', 'addNpcIfNew', 'addMember'):
                looks.add(a[1] if name == 'addMember' else a[2])
    for lk in looks:
        got = sprite('r%d' % lk)
        assert all('r%d_%d' % (lk, i) in got for i in range(12)) and True in got['r%d_9' % lk][1:], lk
    assert png_size(rd('num0.png'))[0] % 11 == 0 and png_size(rd('num3.png')) == (144, 16) and rd('6.mid')[:4] == b'MThd'
    print('check ok: %d items, %d skills, %d monsters, %d encounters, effects %s' %
          (len(items), len(skills), len(mons), len(enc), ' '.join(sorted(effects))))

if __name__ == '__main__':
    if '--check' not in sys.argv:
        sprites(), pngs(), maps(), tables(), music()
    check()
