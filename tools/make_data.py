#!/usr/bin/env python3
"""Writes the binary data the game reads: gfx.dat (sprite sheets with the tile palette), anim.dat
(animation tables and enemy action sets), level0..5.dat, the placeholder art (plain boxes) and the
silent placeholder music. Run from the repository root: python3 tools/make_data.py"""
import math, struct, zlib
from levels import LEVELS

OUT = 'src/main/resources/'

class Stream:
    def __init__(self): self.b = bytearray()
    def byte(self, v): self.b += struct.pack('>b', v if v < 128 else v - 256)
    def bool(self, v): self.byte(1 if v else 0)
    def short(self, v): self.b += struct.pack('>h', v)
    def int(self, v): self.b += struct.pack('>i', v)
    def save(self, name): open(OUT + name, 'wb').write(self.b)

def png(name, w, h, boxes):
    """boxes: (x, y, w, h, (r, g, b, a)) painted in order over a transparent image."""
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for bx, by, bw, bh, c in boxes:
        for y in range(max(by, 0), min(by + bh, h)):
            for x in range(max(bx, 0), min(bx + bw, w)):
                px[y][x] = c
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    open(OUT + name, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                                 + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def box(x, y, w, h, c):
    """A filled box with a darker outline."""
    dark = tuple(v // 2 for v in c[:3]) + (255,)
    return [(x, y, w, h, dark), (x + 1, y + 1, w - 2, h - 2, tuple(c[:3]) + (255,))]

# ---- sheet 0: tiles, 32x32 palette-index pixels; palette 5-5-5 ----
COLORS = [(0, 0, 0), (90, 60, 30), (140, 95, 50), (190, 140, 80), (60, 60, 70), (110, 110, 120), (170, 170, 180),
          (30, 90, 30), (50, 150, 40), (120, 200, 90), (30, 40, 90), (60, 90, 180), (230, 210, 60), (200, 40, 30),
          (230, 130, 30), (250, 250, 250)]
PALETTE = [((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3) for r, g, b in COLORS] + [
    ((i >> 3) << 10) | ((i >> 3) << 5) | (i >> 3) for i in range(16, 256)]

def tile(fill, border=None, rows=None):
    t = [[fill] * 32 for _ in range(32)]
    for y in range(32):
        for x in range(32):
            if border is not None and (x in (0, 31) or y in (0, 31)): t[y][x] = border
            if rows and y in rows: t[y][x] = rows[y]
    return t

def keyed(draw):
    return [[draw(x, y) for x in range(32)] for y in range(32)]

# (pixels, keyed on index 0, sheetTypes value)
TILES = [
    (tile(2, 1), False, 0),                                                   # 0 ground
    (tile(5, 4, {8: 4, 16: 4, 24: 4}), False, 0),                             # 1 brick
    (tile(2, 1, {y: 8 for y in range(6)}), False, 0),                         # 2 grass-topped ground
    (keyed(lambda x, y: 3 if x in (4, 5, 26, 27) or y % 8 == 3 and 4 < x < 27 else 0), True, 0),  # 3 ladder
    (keyed(lambda x, y: 9 if y > 20 and (x + y) % 5 < 2 else 0), True, 0),    # 4 grass tuft (foreground)
    (tile(3, 1, {15: 1, 16: 1}), False, 2),                                   # 5 crate, built as an image
    (keyed(lambda x, y: 12 if 6 < x < 26 and 6 < y < 20 else (1 if 14 < x < 18 and y >= 20 else 0)), True, 1),  # 6 sign
    (tile(4, 0), False, 0),                                                   # 7 indoor back wall
    (keyed(lambda x, y: 6 if y < 6 else 0), True, 0),                         # 8 metal ledge
    (keyed(lambda x, y: 13 if y > 31 - (8 - abs(x % 8 - 4) * 2) else 0), True, 0),  # 9 spikes
]

def write_gfx():
    s = Stream()
    def sheet(columns, rows, palette, frames):
        """frames: (w, h, keyed, offx, offy)"""
        s.byte(columns); s.short(rows)
        for c in palette: s.short(c)
        s.bool(False)
        s.short(len(frames))
        for w, h, k, ox, oy in frames:
            s.byte(w); s.byte(h); s.bool(k); s.short(ox); s.short(oy)
    # sheet 0
    sheet(16, 16, PALETTE, [(32, 32, k, 0, 0) for _, k, _ in TILES])
    s.b += bytes(t for _, _, t in TILES)
    for pixels, _, _ in TILES:
        s.b += bytes(v for row in pixels for v in row)
    # sheet 1: lights, intensity 0..31 in each byte
    lights = [(64, 64), (48, 96)]
    sheet(0, 0, [], [(w, h, False, 0, 0) for w, h in lights])
    for w, h in lights:
        for y in range(h):
            for x in range(w):
                d = math.hypot((x - w / 2) / (w / 2), (y - h / 2) / (h / 2))
                s.b.append(max(0, int(31 * (1 - d))))
    # sheets 2..10 draw from /s<n>.png
    for n in range(2, 11):
        frames = SHEETS.get(n, [])
        table, boxes, width, height = layout(frames)
        if n == 2:   # SpriteSheet.load moves frames 100..108 up by 217
            table = [(w, h, k, ox, oy + 217) if i >= 100 else (w, h, k, ox, oy) for i, (w, h, k, ox, oy) in enumerate(table)]
        sheet(0, 0, [], table)
        if frames: png('s%d.png' % n, width, height, boxes)
    s.save('gfx.dat')

def layout(frames):
    """frames: (w, h, colour) or an int naming an earlier frame to reuse; packed in rows 256 px wide."""
    table, boxes, x, y, rowh = [], [], 0, 0, 0
    for f in frames:
        if isinstance(f, int):
            table.append(table[f]); continue
        w, h, c = f[:3]
        if x + w > 256: x, y, rowh = 0, y + rowh + 1, 0
        table.append((w, h, False, x, y))
        boxes += f[3](x, y) if len(f) > 3 else box(x, y, w, h, c)
        x += w + 1; rowh = max(rowh, h)
    return table, boxes, 256, max(1, y + rowh)

OLIVE, KHAKI, GREY, RED, DARK = (110, 120, 60), (170, 160, 100), (120, 130, 150), (200, 50, 40), (40, 40, 40)

def corner(x, y):   # the scope corner: an L of two bars
    return [(x, y, 45, 3, (240, 240, 240, 255)), (x, y, 3, 45, (240, 240, 240, 255))]

def ring(c):
    return lambda x, y: [(x, y + 4, 11, 3, c), (x + 4, y, 3, 11, c)]

SHEETS = {
    2: [(16, 40, OLIVE), (16, 40, KHAKI), (16, 40, (100, 110, 50)), (40, 12, OLIVE), (16, 36, KHAKI),   # 0..4
        (16, 40, (90, 100, 40)), (22, 40, OLIVE), (28, 40, (220, 190, 60)), (16, 44, KHAKI), (16, 40, (140, 150, 80)),  # 5..9
        (40, 10, (90, 40, 30)), (12, 40, OLIVE), (30, 20, (150, 60, 40))] + [0] * 96,   # 10..12, then copies to 108
    4: [(16, 40, GREY), (16, 40, (100, 110, 130)), (16, 40, (140, 150, 170)), (16, 40, (230, 200, 60)),  # 0..3
        (26, 40, (160, 160, 190)), (30, 30, (180, 80, 80)), (40, 10, (90, 40, 30)), (12, 40, GREY),      # 4..7
        (36, 30, (120, 120, 90)), (44, 30, (200, 170, 60)), (36, 12, (90, 40, 30))],                      # 8..10
    5: [(11, 11, None, ring((240, 240, 240, 255))), (11, 11, None, ring((240, 40, 40, 255))),             # 0, 1 cursor
        (30, 14, (180, 180, 180)), (30, 14, (220, 200, 80)), (30, 14, (120, 200, 220)),                  # 2..4 weapons
        (4, 10, (220, 200, 80)), (4, 10, (240, 140, 40)), (4, 10, (120, 200, 220)),                      # 5..7 rounds
        (12, 8, DARK), (12, 8, (80, 80, 80)), (10, 20, RED), (10, 20, (120, 30, 20)),                    # 8..11
        (16, 12, RED), (16, 12, (230, 130, 30)), (6, 12, (250, 200, 40)), (6, 12, (250, 120, 20)),       # 12..15
        (28, 20, (70, 70, 70)), (36, 26, (150, 100, 50)), (24, 20, (40, 120, 40)), (26, 20, (70, 160, 60)),  # 16..19
        (30, 30, (250, 160, 30)), (45, 45, None, corner), (24, 14, (150, 150, 150)), (20, 10, (200, 200, 180)),  # 20..23
        (8, 8, (250, 250, 120)), (12, 16, (160, 160, 160)), (12, 64, (90, 90, 100)), (12, 40, (90, 90, 100)),  # 24..27
        (12, 16, (90, 90, 100)), (12, 4, (90, 90, 100)), (16, 40, (100, 120, 160)), (40, 8, (150, 150, 160)),  # 28..31
        (40, 40, (250, 220, 80))],                                                                       # 32
    7: [],
    9: [(28, 48, (110, 80, 50)), (28, 48, (80, 60, 40)), (28, 48, (20, 20, 20)), (40, 30, (100, 110, 90)), (44, 30, (200, 170, 60))],
    10: [(240, 60, (50, 55, 45)), (240, 28, (50, 55, 45))],
}

def write_art():
    png('s7.png', 200, 230, box(0, 0, 200, 230, (40, 60, 40)) + box(30, 40, 140, 40, (170, 160, 100))
        + box(60, 100, 80, 90, (110, 120, 60)) + box(90, 120, 20, 50, (200, 50, 40)))
    png('arrow.png', 36, 16, box(0, 0, 18, 16, (230, 210, 130)) + box(18, 0, 18, 16, (230, 210, 130)))
    png('status.png', 40, 24, box(0, 0, 40, 12, (120, 200, 220)) + box(0, 12, 40, 12, (220, 200, 80)))
    png('bg.png', 300, 232, [(0, 0, 300, 232, (120, 170, 220, 255)), (0, 130, 300, 102, (90, 130, 90, 255)),
                             (40, 110, 80, 30, (90, 130, 90, 255)), (190, 100, 70, 40, (90, 130, 90, 255))])
    for name in ('story.mid', 'lcomplete.mid', 'mfailed.mid'):   # a format 0 file with one empty track
        open(OUT + name, 'wb').write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00')

# ---- anim.dat: frames are (duration, dx, dy, image); an image draws centred on x, feet on y ----
def anim(loop, *frames): return (loop, frames)

def part(sheet, img):
    w, h = sheet[img][0], sheet[img][1]
    dx, dy = -(w // 2), 1 - h
    return img | (dx & 255) << 8 | (dy & 255) << 16

def write_anims():
    s = Stream()
    def table(sheet, anims):
        s.short(len(anims))
        for loop, frames in anims:
            s.byte(len(frames)); s.bool(loop)
            for dur, dx, dy, img in frames:
                s.byte(0); s.short(dur); s.short(dx); s.short(dy)
                imgs = img if isinstance(img, tuple) else (img,)
                s.short(len(imgs))
                for i in imgs: s.int(part(sheet, i))
    fr = lambda n, dur, dx, dy, img: tuple((dur, dx, dy, img) for _ in range(n))
    p2 = [f if not isinstance(f, int) else SHEETS[2][0] for f in SHEETS[2]]
    table(p2, [
        anim(True, (200, 0, 0, 0)),                                          # 0 stand
        anim(False, (60, 0, 0, 11), (60, 0, 0, 11)),                         # 1 turn
        anim(True, (80, 6, 0, 1), (80, 6, 0, 0), (80, 6, 0, 2), (80, 6, 0, 0)),   # 2 walk
        anim(False, *[(60, 8, dy, 4) for dy in (-10, -8, -4, 0, 4, 8, 10)], (60, 0, 0, 0), (60, 0, 0, 0)),  # 3 jump
        anim(False, (100, 0, 0, 5)),                                         # 4 onto a ladder from below
        anim(True, (80, 0, -4, 5), (80, 0, -4, 8)),                          # 5 climb up
        anim(False, (80, 0, -17, 5), (80, 0, -17, 0)),                       # 6 off the ladder top
        anim(False, (80, 0, 17, 5), (80, 0, 17, 5)),                         # 7 onto the ladder from its top
        anim(True, (80, 0, 4, 5), (80, 0, 4, 8)),                            # 8 climb down
        anim(False, (80, 0, 0, 0)),                                          # 9 off the ladder bottom
        anim(False, (60, 0, 0, 9), (60, 0, 0, 3), (60, 0, 0, 3)),            # 10 crouch
        anim(True, *fr(4, 100, 3, 0, 3)),                                    # 11 sneak
        anim(False, (60, 0, 0, 3), (60, 0, 0, 3)),                           # 12 sneak turn
        anim(False, (60, 0, 0, 9), (60, 0, 0, 0)),                           # 13 stand up
        anim(True, (200, 0, 0, 5)),                                          # 14 on a lift
        anim(True, (90, 4, 0, 6), (90, 4, 0, 1)),                            # 15 push a box
        anim(False, *fr(5, 100, 0, 0, 12), (100, 0, 0, 10)),                 # 16 knocked down
        anim(False, (60, 0, 0, 6), (60, 0, 0, 6)),                           # 17 raise the weapon
        anim(False, (80, 0, 0, 7), (80, 0, 0, 6), (80, 0, 0, 6), (80, 0, 0, 6)),   # 18 fire
        anim(True, (60, 0, 0, 7), (60, 0, 0, 6)),                            # 19 machine gun
        anim(True, (200, 0, 0, 6)),                                          # 20 aim
        anim(True, (200, 0, 0, 6)),                                          # 21 aim the machine gun
        anim(True, (100, 0, 0, 9)),                                          # 22 fall
        anim(False, (100, 0, 0, 0), (100, 0, 0, 5), (100, 0, 0, 5), (100, 0, 0, 0)),   # 23 work a switch
        anim(True, (200, 0, 0, 3)),                                          # 24 in a pipe
        anim(False, (70, 0, -16, 8), (70, 0, -16, 8), (70, 16, 0, 4), (70, 16, 0, 0)),   # 25 climb a low ledge
        anim(False, (80, 0, 0, 4), (80, 0, -10, 4), (80, 0, -10, 8), (80, 0, 0, 8), (80, 0, -23, 8),
             (80, 0, -23, 4), (80, 16, 0, 4), (80, 16, 0, 0)),              # 26 climb a high ledge
        anim(False, (100, 0, 0, 5), (100, 0, 0, 5), (100, 0, 0, 5)),         # 27 through a door
        anim(False, (100, 0, 0, 5), (100, 0, 0, 0), (100, 0, 0, 0)),         # 28 out of a door
        anim(True, (80, 0, 0, 7), (80, 0, 0, 6)),                            # 29 at a captured gun
        anim(False, (60, 0, 0, 11), (60, 0, 0, 11)),                         # 30 turn the gun
        anim(True, (100, 0, 0, 8)),                                          # 31 parachute
        anim(False, (100, 0, 0, 9), (100, 0, 0, 0)),                         # 32 land the parachute
        anim(False, (100, 0, 0, 0), (100, 0, 0, 5), (100, 0, 0, 5)),         # 33 mount a gun post
        anim(True, (200, 0, 0, 5)),                                          # 34 wait at the gun post
        anim(False, *fr(5, 100, 0, 0, 12), (100, 0, 0, 10)),                 # 35 hit by an obstacle
        anim(False, *fr(21, 50, 0, 0, 12), (50, 0, 0, 10)),                  # 36 shot
    ])
    e = SHEETS[4]
    def enemy(base, shoot, dead, step):
        return [anim(True, (100, step, 0, base + 1), (100, step, 0, base), (100, step, 0, base + 2), (100, step, 0, base)),   # walk
                anim(True, (300, 0, 0, base)),                                                                    # wait
                anim(False, (80, 0, 0, 7), (80, 0, 0, 7)),                                                        # turn
                anim(False, (100, 0, 0, 3), (100, 0, 0, 3), (100, 0, 0, base)),                                   # notice
                anim(True, *fr(4, 80, 4, 0, base + 1)),                                                           # run
                anim(False, (100, 0, 0, shoot), (100, 0, 0, shoot), (100, 0, 0, base), (100, 0, 0, base)),        # strike
                anim(False, (120, 0, 0, base), (120, 0, 0, base), (120, 0, 0, base)),                             # recover
                anim(False, (100, 0, 0, 5), (100, 0, 0, 5), (100, 0, 0, dead)),                                   # hit
                anim(False, (100, 0, 0, 5), (150, 0, 0, 5), (100, 0, 0, dead)),                                   # stunned
                anim(False, (100, 0, 0, 5), (100, 0, 0, 5), (100, 0, 0, 5), (100, 0, 0, dead)),                   # grabbed
                anim(False, (100, 0, 0, dead), (100, 0, 0, dead), (100, 0, 0, dead))]                             # fade
    table(e, enemy(0, 4, 6, 2) + enemy(8, 9, 10, 0))   # the gunner stays at his gun
    o = SHEETS[5]
    flap = anim(True, (120, 0, 0, 8), (120, 0, 0, 9))
    table(o, [flap, flap, flap,
              anim(False, *[(60, 10, -3, 8 + i % 2) for i in range(24)]),   # 3 bird flies off
              anim(False, (100, 0, 0, 10), (100, 0, 0, 11)),                # 4 switch
              anim(True, (150, 0, 0, 12), (150, 0, 0, 13)),                 # 5 flag
              anim(True, (90, 0, 0, 14), (90, 0, 0, 15)),                   # 6 torch
              anim(True, (300, 0, 0, 25)), anim(True, (300, 0, 0, 23)), anim(True, (300, 0, 0, 24)),   # 7..9
              anim(True, (300, 0, 0, 16)),                                  # 10 pipe
              anim(True, (300, 0, 0, 17)),                                  # 11 box
              anim(True, (300, 0, 0, 18)),                                  # 12 bush
              anim(False, (80, 0, 0, 19), (80, 0, 0, 18), (80, 0, 0, 19)),  # 13 bush rustles
              anim(False, (80, 0, 0, 20), (80, 0, 0, 32), (80, 0, 0, 20), (80, 0, 0, 24)),   # 14 explosion
              anim(True, (300, 0, 0, 22)),                                  # 15 barbed wire
              anim(False, *fr(4, 120, 0, 0, 23)),                           # 16 dust of a fall
              anim(False, (60, 0, 0, 24), (60, 0, 0, 24), (60, 0, 0, 20)),  # 17 spark
              anim(True, (200, 0, 0, 25), (200, 0, 0, 23)),                 # 18 smoke
              anim(True, (300, 0, 0, 26)),                                  # 19 barrier shut
              anim(False, (150, 0, 0, 26), (150, 0, 0, 27), (150, 0, 0, 28), (150, 0, 0, 29)),   # 20 barrier opens
              anim(False, *fr(8, 150, 0, 2, 30)),                           # 21 paratrooper drops in
              anim(True, (300, 0, 0, 31)),                                  # 22 lift
              ])
    d = SHEETS[9]
    table(d, [anim(False, (100, 0, 0, 0), (100, 0, 0, 1), (100, 0, 0, 2)),   # 0 opens
              anim(False, (100, 0, 0, 2), (100, 0, 0, 1), (100, 0, 0, 0)),   # 1 shuts
              anim(True, (300, 0, 0, 0)), anim(True, (300, 0, 0, 0)),        # 2, 3 shut
              anim(True, (300, 0, 0, 0)),                                     # 4
              anim(True, (300, 0, 0, 3)),                                     # 5 gun post
              anim(True, (90, 0, 0, 4), (90, 0, 0, 3))])                      # 6 gun post firing
    # action sets: walk, wait, turn, notice, run, strike, recover, hit, stunned, grabbed, fade; turnDelay; kind
    for base, delay, kind in ((0, 300, 0), (0, 150, 1), (11, 500, 2)):
        for i in (0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10): s.byte(base + i)
        s.short(delay); s.byte(kind)
    s.save('anim.dat')

def write_levels():
    for n, level in enumerate(LEVELS):
        level.write(Stream()).save('level%d.dat' % n)

if __name__ == '__main__':
    write_gfx(); write_art(); write_anims(); write_levels()
