"""The six levels. A map is drawn in characters, one per 32 px cell; floors sit on the top faces of
solid cells and walls on their free sides. Objects are placed in map pixels, feet on y."""

SOLID = '#=BCg'
CELLS = {'.': 4095, '#': 0, '=': 2, 'B': 1, 'C': 5, 'H': 3, 'W': 7, 'f': 4 | 1 << 13, 'S': 6, '^': 9, '_': 8}
COMPOSITE = {'w': (7, 3, 4095, 4095), 'g': (0, 4 | 1 << 13, 4095, 4095)}

class Level:
    def __init__(self, rows):
        self.rows = rows
        self.width, self.height = len(rows[0]) * 32, len(rows) * 32
        self.layers = [[] for _ in range(18)]
        self.zones = [[], [], [], []]   # ladders, hiding places, hazards, blockers: (left, top, right, bottom)

    def add(self, layer, x, y, variant=0, extra=(), links=()):
        """extra: ('b'|'o'|'h'|'i', value) fields after the record head; links: (layer, index)."""
        self.layers[layer].append((x, y, variant, extra, links))
        return len(self.layers[layer]) - 1

    # one helper a layer, fields in the order the readers take them
    def hero(self, x, y, outdoors=True): return self.add(0, x, y, 0, [('o', outdoors)])
    def enemy(self, x, y, facing=0, kind=0, right=60, left=-60, right_ms=3000, left_ms=3000):
        return self.add(1, x, y, facing, [('b', kind), ('i', right), ('i', left), ('b', 0), ('i', right_ms), ('i', left_ms)])
    def gate(self, x, y, anim=5, woken=6, links=()): return self.add(2, x, y, 0, [('b', anim), ('b', woken)], links)
    def light(self, x, y, kind, frame=0, strength=24): return self.add(3, x, y, 0, [('b', kind), ('b', frame), ('b', strength)])
    def sprite(self, x, y, anim): return self.add(4, x, y, 0, [('b', anim - 5)])
    def barrier(self, x, y): return self.add(5, x, y)
    def bird(self, x, y, mode=3, waits=True): return self.add(6, x, y, 0, [('b', mode), ('o', waits)])
    def trigger(self, box, kind, tile_x=0, tile_y=0, action=0, value=0, once=True, flag=False, links=(), facing=0):
        l, t, r, b = box
        return self.add(7, l, t, facing, [('b', kind), ('h', 0), ('h', r - l), ('h', 0), ('h', b - t), ('o', once), ('o', flag),
                                          ('o', False), ('i', tile_x), ('i', tile_y), ('i', action), ('i', value)], links)
    def pipe(self, x, y): return self.add(8, x, y)
    def box(self, x, y): return self.add(9, x, y)
    def switch(self, x, y, outdoors_during=True, pan=False, links=()):
        return self.add(10, x, y, 0, [('o', outdoors_during), ('o', pan)], links)
    def bush(self, x, y): return self.add(11, x, y)
    def minion(self, x, y): return self.add(12, x, y)
    def lift(self, x, y, top, bottom, locked_text=0): return self.add(13, x, y, 0, [('h', top), ('h', bottom), ('b', locked_text)])
    def wire(self, x, y): return self.add(14, x, y)
    def door(self, x, y, to=None, slot=0, outdoors=True, facing=0, text=0):
        return self.add(15, x, y, 0, [('b', slot), ('o', outdoors), ('b', facing), ('b', text)], [] if to is None else [(15, to)])
    def smoke(self, x, y): return self.add(16, x, y)
    def gun_post(self, x, y, links=()): return self.add(17, x, y, 0, (), links)

    def solid(self, c, r):
        return 0 <= r < len(self.rows) and 0 <= c < len(self.rows[0]) and self.rows[r][c] in SOLID

    def write(self, s):
        cols, nrows = len(self.rows[0]), len(self.rows)
        s.short(self.width); s.short(self.height)
        defs = list(COMPOSITE.values())
        s.short(len(defs))
        for d in defs:
            for v in d: s.short(v - 65536 if v > 32767 else v)
        for row in self.rows:
            for ch in row:
                v = 4096 | list(COMPOSITE).index(ch) if ch in COMPOSITE else CELLS[ch]
                s.short(v - 65536 if v > 32767 else v)
        s.short(18)
        for objects in self.layers:
            s.short(len(objects))
            for x, y, variant, extra, links in objects:
                s.short(x); s.short(y); s.byte(variant)
                for kind, v in extra:
                    {'b': s.byte, 'o': s.bool, 'h': s.short, 'i': s.int}[kind](v)
                s.byte(len(links))
                for layer, index in links: s.int(layer << 16 | index)
        floors, walls = [], []
        for r in range(nrows):
            c = 0
            while c < cols:
                if (self.solid(c, r) or self.rows[r][c] == '_') and not self.solid(c, r - 1):
                    start = c
                    while c < cols and (self.solid(c, r) or self.rows[r][c] == '_') and not self.solid(c, r - 1): c += 1
                    floors.append((r * 32, start * 32, c * 32 - 1))
                else:
                    c += 1
        for c in range(cols):
            for side, x in ((-1, c * 32), (1, c * 32 + 31)):
                r = 0
                while r < nrows:
                    if self.solid(c, r) and not self.solid(c + side, r):
                        start = r
                        while r < nrows and self.solid(c, r) and not self.solid(c + side, r): r += 1
                        walls.append((x, start * 32, r * 32 - 1))
                    else:
                        r += 1
        s.short(len(floors))
        for f in floors:
            for v in f: s.short(v)
        s.short(len(walls))
        for w in walls:
            for v in w: s.short(v)
        s.short(0)   # ledges
        s.short(0)   # barriers
        for group in self.zones:
            s.short(len(group))
            for z in group:
                for v in z: s.short(v)
        return s

def basic():
    lv = Level([
        '#' * 40,
        '#' + '.' * 38 + '#',
        '#' + '.' * 38 + '#',
        '#' + '.' * 38 + '#',
        '#' + '.' * 38 + '#',
        '#' + '.' * 38 + '#',
        '#' + '.' * 38 + '#',
        '#' + '.' * 10 + '==' + '.' * 26 + '#',
        '=' * 40,
        '#' * 40])
    lv.hero(64, 255)
    lv.trigger((1200, 200, 1240, 255), 3)
    return lv

LEVELS = [basic() for _ in range(6)]
