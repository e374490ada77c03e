"""The six levels. A map is drawn in characters, one per 32 px cell; floors sit on the top faces of
solid cells and walls on their free sides. Objects are placed in map pixels, feet on y."""

SOLID = '#=BCg'   # '_' (a ledge) and 'h' (a ladder top) have a floor on top but no walls
CELLS = {'h': 3, '.': 4095, '#': 0, '=': 2, 'B': 1, 'C': 5, 'H': 3, 'W': 7, 'f': 4 | 1 << 13, 'S': 6, '^': 9, '_': 8}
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
    def trigger(self, box, kind, tile_x=0, tile_y=0, action=0, value=0, once=True, outdoors=False, links=(), facing=0):
        l, t, r, b = box
        return self.add(7, l, t, facing, [('b', kind), ('h', 0), ('h', r - l), ('h', 0), ('h', b - t), ('o', once), ('o', outdoors),
                                          ('o', False), ('i', tile_x), ('i', tile_y), ('i', action), ('i', value)], links)
    def pipe(self, x, y): return self.add(8, x, y)
    def box(self, x, y): return self.add(9, x, y)
    def switch(self, x, y, outdoors_during=True, pan=False, links=()):
        return self.add(10, x, y, 0, [('o', outdoors_during), ('o', pan)], links)
    def bush(self, x, y): return self.add(11, x, y)
    def minion(self, x, y): return self.add(12, x, y)
    def lift(self, x, y, top, bottom, locked_text=0): return self.add(13, x, y, 0, [('h', top), ('h', bottom), ('b', locked_text)])
    def wire(self, x, y): return self.add(14, x, y)
    def door(self, x, y, to=None, slot=0, outdoors=True, facing=0, text=0, busy=()):
        """to: the door it leads to; outdoors and facing: how the hero comes out there; text shows while a busy unit is in state 3."""
        return self.add(15, x, y, 0, [('b', slot), ('o', outdoors), ('b', facing), ('b', text)], ([] if to is None else [(15, to)]) + list(busy))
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
                if (self.solid(c, r) or self.rows[r][c] in '_h') and not self.solid(c, r - 1):
                    start = c
                    while c < cols and (self.solid(c, r) or self.rows[r][c] in '_h') and not self.solid(c, r - 1): c += 1
                    floors.append((r * 32, start * 32, c * 32 - 1))
                else:
                    c += 1
        for r in range(nrows - 1):   # undersides of solid cells over free ones: a standing hero does not fit below
            c = 0
            while c < cols:
                start = c
                while c < cols and self.solid(c, r) and not self.solid(c, r + 1): c += 1
                if c > start: floors.append((r * 32 + 32, start * 32, c * 32 - 1))
                else: c += 1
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

def grid(cols, nrows, ground=8):
    """Walls left and right, a roof row, solid ground from row ground down; put(c, r, ch) draws."""
    rows = [['.'] * cols for _ in range(nrows)]
    for r in range(nrows): rows[r][0] = rows[r][cols - 1] = '#'
    rows[0] = ['#'] * cols
    rows[ground] = ['='] * cols
    for r in range(ground + 1, nrows): rows[r] = ['#'] * cols
    return rows

def fill(rows, c0, c1, r0, r1, ch):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1): rows[r][c] = ch

def training():
    """Level 0: one feature after another, each with its hint, from left to right."""
    rows = grid(48, 10)
    rows[7][7] = '='                                             # a low wall, 32 px
    fill(rows, 13, 14, 6, 6, '='); fill(rows, 13, 14, 7, 7, '#')  # a high wall, 64 px
    fill(rows, 17, 17, 5, 7, 'H'); rows[4][17] = 'h'             # a ladder whose top is a floor
    fill(rows, 18, 21, 4, 4, '_')                                # up to a ledge
    fill(rows, 24, 27, 7, 7, 'f')                                # tall grass
    fill(rows, 28, 30, 6, 6, 'B')                                # a low ceiling
    lv = Level([''.join(r) for r in rows])
    lv.hero(48, 255)
    lv.trigger((32, 200, 150, 255), 4, 999, 0, 5)                # hint: walk
    lv.trigger((160, 200, 215, 255), 4, 999, 0, 6)               # hint: climb a wall
    lv.trigger((288, 200, 351, 255), 1)                          # checkpoint
    lv.trigger((480, 200, 540, 255), 4, 999, 0, 3)               # hint: ladder
    lv.zones[0].append((548, 129, 571, 255))                     # the ladder up to the ledge at y 128
    lv.trigger((552, 200, 568, 255), 6, 10)                      # the ladder shown once
    lv.light(584, 128, 0)
    lv.light(700, 220, 1, 1)
    lv.trigger((740, 200, 767, 255), 4, 999, 0, 2)               # hint: hide in the grass
    lv.zones[1].append((772, 200, 891, 255))                     # the tall grass
    for x in (784, 816, 848, 880): lv.bush(x, 255)
    lv.trigger((870, 200, 895, 255), 4, 999, 0, 1)               # hint: crouch
    lv.trigger((1010, 200, 1030, 255), 4, 999, 0, 17)            # hint: jump over the wire
    lv.wire(1072, 255)
    lv.trigger((1100, 200, 1120, 255), 6, 0)                     # a look at the range
    lv.trigger((1130, 200, 1170, 255), 7, 1330, 226, 25, 26)     # the sniper drill
    lv.enemy(1330, 255, 0, 0, 100, -100, 2500, 2500)
    lv.sprite(1400, 255, 5)
    lv.smoke(400, 160)
    lv.trigger((1440, 200, 1500, 255), 3)                        # exit
    return lv

def beach():
    """Level 1: birds, a pipe to hide in, guards with pistols, a pit, a box to climb a high wall."""
    rows = grid(56, 10)
    rows[8][29] = '^'                                            # a pit with spikes
    fill(rows, 40, 41, 5, 7, '#'); fill(rows, 40, 41, 5, 5, '=')  # a wall 96 px high
    fill(rows, 42, 54, 5, 5, '_')                                # a walk on top of it
    lv = Level([''.join(r) for r in rows])
    lv.hero(48, 255)
    lv.trigger((32, 200, 100, 255), 6, 1)                        # the landing
    b1, b2 = lv.bird(420, 180), lv.bird(440, 170)
    lv.trigger((360, 200, 400, 255), 5, links=[(6, b1), (6, b2)])   # the birds fly off
    lv.trigger((520, 200, 560, 255), 4, 999, 0, 12)              # hint: pipe
    lv.pipe(600, 255)
    lv.light(630, 200, 2)
    lv.enemy(760, 255, 1, 0, 100, -100, 3000, 3000)
    lv.trigger((850, 200, 870, 255), 6, 14)                      # over the pit
    lv.zones[2].append((928, 260, 959, 287))                     # the spikes in the pit
    lv.enemy(1100, 255, 0, 1, 80, -80, 2000, 2000)
    lv.trigger((1150, 200, 1180, 255), 4, 999, 0, 8)             # hint: box
    lv.trigger((1190, 200, 1200, 255), 6, 2)                     # the box to the wall
    lv.box(1240, 255)
    lv.trigger((1380, 100, 1420, 159), 1)                        # checkpoint on the wall
    lv.trigger((1700, 100, 1760, 159), 3)                        # exit
    return lv

def village():
    """Level 2: doors through a house with a ladder inside, a locked lift that a switch frees,
    gates, flags and paratroopers."""
    rows = grid(60, 12, ground=10)
    fill(rows, 10, 19, 3, 9, 'B'); fill(rows, 11, 18, 4, 5, 'W'); fill(rows, 11, 18, 7, 9, 'W')   # a house
    fill(rows, 12, 12, 7, 9, 'H'); rows[6][12] = 'h'             # its ladder to the upper floor
    fill(rows, 30, 30, 5, 9, 'H'); rows[4][30] = 'h'             # a lift shaft (drawn as a ladder)
    fill(rows, 31, 40, 4, 4, '_')                                # to a walkway
    lv = Level([''.join(r) for r in rows])
    lv.hero(48, 319)
    lv.trigger((32, 260, 100, 319), 6, 9)                        # out of the first door
    lv.gate(150, 319, 5, 6)
    lv.door(250, 319, 1, 0, False, 0)                            # street <-> ground floor
    lv.door(360, 319, 0, 1, True, 1)
    lv.zones[0].append((388, 193, 411, 319))                     # the ladder inside
    lv.door(560, 191, 3, 0, True, 0)                             # upper floor <-> street behind the house
    lv.door(680, 319, 2, 1, False, 1)
    lv.sprite(760, 319, 6)
    lv.trigger((800, 260, 840, 319), 4, 999, 0, 0)               # hint: switch
    lift = lv.lift(976, 319, 127, 319, 23)
    lv.switch(880, 319, True, True, links=[(13, lift)])
    lv.minion(900, 200)
    lv.minion(940, 150)
    lv.smoke(1100, 300)
    lv.trigger((1030, 260, 1060, 319), 4, 999, 0, 21)            # hint: lift
    nobody = lv.door(1120, 319)                                  # leads nowhere: "Nobody is in there."
    guard = lv.enemy(1560, 319, 1, 0, 80, -80, 2500, 2500)
    lv.door(1400, 319, nobody, text=24, busy=[(1, guard)])       # locked while its guard gives chase
    lv.trigger((1160, 60, 1200, 127), 1)                         # checkpoint on the walkway
    lv.trigger((1260, 60, 1300, 127), 3)                         # exit
    return lv

def bunker():
    """Level 3: indoors; a barrier a switch opens, a machine gunner to take over, a box on a step
    (a blocker keeps it from the left end) to push down on a sentry, a tripwire."""
    rows = grid(50, 10)
    fill(rows, 1, 48, 1, 4, 'B'); fill(rows, 1, 48, 5, 7, 'W')  # a corridor 96 px high
    fill(rows, 30, 33, 7, 7, '=')                                # a step, x 960..1087
    lv = Level([''.join(r) for r in rows])
    lv.hero(48, 255, False)
    lv.trigger((80, 200, 120, 255), 6, 3)                        # the briefing: a machine gun
    lv.trigger((300, 200, 340, 255), 4, 999, 0, 30)              # hint: the barrier
    barrier = lv.barrier(420, 255)
    lv.switch(360, 255, False, False, links=[(5, barrier)])
    exit_switch = lv.switch(1460, 255, False, False)
    lv.trigger((600, 200, 640, 255), 4, 999, 0, 20)              # hint: take his gun
    lv.enemy(700, 255, 0, 2, 60, -60, 4000, 4000)                # a machine gunner facing away
    lv.box(1000, 223)
    lv.zones[3].append((960, 190, 975, 223))                     # boxes stop here
    lv.trigger((1200, 250, 1210, 255), 6, 7)                     # a tripwire: jump it
    lv.enemy(1300, 255, 1, 1, 80, -80, 2000, 2000)
    lv.enemy(1090, 255, 0, 0, 100, 10, 0, 0)                     # a sentry below the step: past his bound, he stands where the
                                                                 # box (landing at x 1112) hits him, clear of its foot (x 1094..1130)
    lv.trigger((1400, 200, 1430, 255), 1)                        # checkpoint
    lv.trigger((1500, 200, 1560, 255), 3, 22, once=False, links=[(10, exit_switch)])   # exit, shut (text 22) until its switch is done;
                                                                 # not one-shot, so each visit checks it again
    return lv

def bridge():
    """Level 4: a parachute landing on a bridge, a sniper shot, a gun post that draws an ambush,
    and a jump off the end of the bridge."""
    rows = grid(56, 12, ground=11)
    fill(rows, 1, 50, 7, 7, '=')                                 # the deck at y 224
    for c in (10, 25, 40): fill(rows, c, c, 8, 10, '#')          # its piers
    lv = Level([''.join(r) for r in rows])
    lv.hero(60, 100)
    lv.trigger((40, 60, 100, 140), 6, 4)                         # the parachute landing
    lv.trigger((280, 160, 300, 223), 6, 13)                      # a shot from the scope
    lv.enemy(520, 223, 0, 0, 100, 10, 0, 0)                      # stands where the scripted shot aims
    lv.trigger((580, 160, 620, 223), 4, 999, 0, 15)              # hint: gun post
    m1, m2 = lv.minion(700, 100), lv.minion(760, 80)
    g = lv.gate(820, 223, 7, 8)
    lv.gun_post(700, 223, links=[(2, g), (12, m1), (12, m2)])
    lv.enemy(1000, 223, 1, 0, 80, -80, 2500, 2500)
    lv.enemy(1040, 223, 1, 0, 80, -80, 2500, 2500)               # his mate 40 px behind: the first to notice the hero alerts the other
    lv.enemy(1200, 223, 0, 1, 80, -80, 2500, 2500)
    lv.sprite(1300, 223, 9)
    lv.trigger((1350, 160, 1390, 223), 1)                        # checkpoint
    lv.trigger((1590, 160, 1610, 223), 6, 12)                    # off the end of the bridge (the jump clears the deck's end at x 1631)
    return lv

def airfield():
    """Level 5, the last: a fallen gunner's gun, a lift that a switch frees; its ending closes the game."""
    rows = grid(48, 10)
    fill(rows, 30, 30, 5, 7, 'H'); rows[4][30] = 'h'             # a lift shaft
    fill(rows, 31, 38, 4, 4, '_')                                # to the control tower
    lv = Level([''.join(r) for r in rows])
    lv.hero(48, 255)
    lv.trigger((80, 200, 120, 255), 6, 5)                        # the briefing
    lv.enemy(800, 255, 1, 1, 80, -80, 2500, 2500)
    lv.enemy(600, 255, 0, 2, 60, -60, 3000, 3000)
    lv.trigger((580, 200, 600, 255), 6, 11)                      # the fallen gunner's gun (within reach: x 570..630)
    lv.trigger((700, 200, 730, 255), 1)                          # checkpoint
    lift = lv.lift(976, 255, 127, 255, 23)
    lv.switch(940, 255, True, False, links=[(13, lift)])
    lv.trigger((925, 200, 945, 255), 6, 8)                       # up the tower
    lv.trigger((1140, 60, 1180, 127), 6, 6)                      # the ending
    return lv

LEVELS = [training(), beach(), village(), bunker(), bridge(), airfield()]
