#!/usr/bin/env python3
"""Writes the data and art files that loading script 0 reads (row 0 of GameCanvas.eventScripts,
opcodes 96,12,1,2,3,0,99,97,15,25,26,13,14,24,9,8,36,36,36,95), into ../src/main/resources.

Every file is a plain placeholder in the exact layout its loader reads; sizes are generous so
that every index the title screen, the menus and the loading path read is valid:

  op 2   data/minimap.data (short grid), data/minimapicon.data (pack), role/minimapicon.png
  op 99  data/ui.data (pack), ui/ui0..8.png
  op 97  data/menu.data (pack), ui/menu0..3.png, tuijian/*.png (promo page, drawn whole)
  op 15  the 17 tables of BattleState: text grids, short/int grids, 3-level grids
  op 25  data/itemicon.data, role/icon0..6.png, data/missionicon.data, ui/missionicon.png
  op 26  data/face.data, ui/face.png
  op 13  data/effect.data, role/89..98.png, role/116.png, role/117.png
  op 14  data/popnum.data, ui/popnum0..1.png, data/state.data, role/state.png,
         data/batternum.data, ui/batternum.png
  op 24  data/door0.data, role/102.png, role/103.png, data/door1.data, role/104.png,
         data/chest.data, role/chest.png
  op 9   data/role.data (animations), playerattribute/enemyattribute (int grids),
         rolebase/flushlist/dropitemlist0/dropitemlist1 (byte grids)
  op 36  data/r0.data, r1.data, r2.data: the packs of roles 0, 1, 2 (BattleField.fallbackRoles)
  end    data/3.m, a silent Standard MIDI File

Layouts (big-endian; see RandomUtil.java):
  pack (loadSpritePack, at most 30000 bytes):
      i16 n, i16 5, modules {sheet, srcX, srcY, w, h}[n]
      i16 n, i16 4, per frame: i16 k, {module, dx, dy, flip}[k]
      i16 n, i16 2, per sequence: i16 k, {duration, frame}[k]
      i16 n, i16 5, {frame, x, y, w, h}[n]   -> bodyRects (rectangles per frame)
      i16 n, i16 5, {frame, x, y, w, h}[n]   -> hitRects
  grids: i16 rows, i16 cols, then byte / short / int / modified-UTF-8 cells row-major;
      the 3-level grids have three i16 sizes.
  role.data (loadAnimations): i16 n, per role i16 m, per entry i16 k, 17 shorts [k];
      then the second table with the same n (not stored again).

Images are flat colours, one colour per file, each just big enough for the modules that cut
from it. Text cells use only the characters in tools/fontchars.txt (run genresources.py
afterwards so the font holds them). Standard library only; reruns give the same bytes:

    python3 tools/gendata.py && python3 tools/genresources.py
"""
import colorsys
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # leave no __pycache__ in tools/
from genresources import png, put  # noqa: E402  (PNG writer and file writer shared with the font tool)

FONTCHARS = os.path.join(HERE, "fontchars.txt")

# Role numbers opcode 36 loads: BattleField.fallbackRoles = {0, 1, 2}. rolebase.data column 1
# names the r<N>.data file of each role; the roles past these three reuse their packs.
FALLBACK_ROLES = [0, 1, 2]
ROLES = 64          # rolebase.data rows (Fighter reads attribute rows 55 and 56)

images = {}         # path -> (width, height), filled by the pack and image helpers
colours = {"/role/6.png": 0x40C040, "/role/0.png": 0x3060D0, "/role/1.png": 0x30A0D0, "/role/2.png": 0x30D0A0, "/role/3.png": 0x6060E0,
           "/role/4.png": 0xD03030, "/role/5.png": 0x9030C0}  # party blue, enemy red, boss purple, people green
drawn = {}          # path -> pixel function, for images that are not one flat colour
texts = set()       # every string written into a text table


# ------------------------------------------------------------------- encoders
def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def pack(name, sheets, modules, frames=(), seqs=(), rects=(), rects2=None):
    """A loadSpritePack pack. sheets are the image paths the loader puts in its CachedImage[] in order
    (None: another class supplies the sheets, write no image); rects (frame, x, y, w, h) go into
    both grouped tables, or only the first (bodyRects) when rects2 gives the second (hitRects).
    Checks every index against its table."""
    for m in modules:
        assert 0 <= m[0] < len(sheets) and m[3] > 0 and m[4] > 0, (name, m)
    for f in frames:
        for g in f:
            assert 0 <= g[0] < len(modules) and 0 <= g[3] < 8, (name, g)
    for s in seqs:
        assert s and all(d > 0 and 0 <= fr < len(frames) for d, fr in s), (name, s)
    if rects2 is None:
        rects2 = rects
    for r in list(rects) + list(rects2):
        assert 0 <= r[0] < len(frames), (name, r)
    out = shorts([len(modules), 5] + [v for m in modules for v in m])
    out += shorts([len(frames), 4])
    for f in frames:
        out += shorts([len(f)] + [v for g in f for v in g])
    out += shorts([len(seqs), 2])
    for s in seqs:
        out += shorts([len(s)] + [v for p in s for v in p])
    for table in (rects, rects2):
        out += shorts([len(table), 5] + [v for r in table for v in r])
    assert len(out) <= 30000, name
    put("data/%s.data" % name, out)
    # each sheet image must hold every module region cut from it
    for i, path in enumerate(sheets):
        if path is None:
            continue
        w = max([m[1] + m[3] for m in modules if m[0] == i] or [8])
        h = max([m[2] + m[4] for m in modules if m[0] == i] or [8])
        ow, oh = images.get(path, (0, 0))
        images[path] = (max(w, ow), max(h, oh))


def one_module_frames(count, dx=0, dy=0):
    """Frame f draws module f once, at (dx, dy), unflipped."""
    return [[(f, dx, dy, 0)] for f in range(count)]


def one_frame_seqs(count, duration=1):
    """Sequence s shows frame s for duration ticks."""
    return [[(duration, s)] for s in range(count)]


def grid(kind, rows):
    fmt = {"byte": "b", "short": "h", "int": "i"}[kind]
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    return struct.pack(">hh", len(rows), cols) + b"".join(struct.pack(">%d%s" % (cols, fmt), *r) for r in rows)


def tile_grid(cube):
    a, b, c = len(cube), len(cube[0]), len(cube[0][0])
    return struct.pack(">hhh", a, b, c) + b"".join(shorts(row) for plane in cube for row in plane)


def utf(text):
    """DataInputStream.readUTF: u16 byte count, then UTF-8 (no NUL or non-BMP characters here)."""
    data = text.encode("utf-8")
    texts.add(text)
    assert "\0" not in text and all(ord(c) <= 0xFFFF for c in text)
    return struct.pack(">H", len(data)) + data


def text_grid(rows):
    cols = len(rows[0])
    return struct.pack(">hh", len(rows), cols) + b"".join(utf(t) for r in rows for t in r)


def text_grid3(cube):
    a, b, c = len(cube), len(cube[0]), len(cube[0][0])
    return struct.pack(">hhh", a, b, c) + b"".join(utf(t) for plane in cube for row in plane for t in row)


# ---------------------------------------------------------------- the files
def write_minimap():
    # minimap.data: [mapId] -> {x, y}, where the area map (mode 8) draws the map, a tenth of its
    # size (opcode 10 reads columns 0 and 1). Maps 0 and 1 (the first region) lie side by side.
    origins = [[10 + (i % 10) * 22, 30 + (i // 10) * 26] for i in range(100)]
    origins[0], origins[1], origins[2], origins[3] = [16, 60], [122, 60], [20, 60], [0, 0]
    put("data/minimap.data", grid("short", origins))
    # minimapicon.data: only the modules are kept; the area map draws icons 0-6 at (x-6, y-6)
    # and task icons 3-5. Each icon is its own 12x12 colour square.
    pack("minimapicon", ["/role/minimapicon.png"], [(0, i * 12, 0, 12, 12) for i in range(16)])
    drawn["/role/minimapicon.png"] = lambda x, y: [0xE04040, 0x40C0F0, 0xC040E0, 0xF0F040, 0xF0A040, 0x40F080,
                                                   0xF0F0F0][min(x // 12, 6)]


# Digit fonts of GameCanvas.digitFonts: {first module, glyph width}. Glyphs 0-9 are the
# digits; drawRatio (row 1) and drawSignedNumber (rows 7 and 8) also draw glyph 10.
DIGIT_FONTS = [(1, 4), (12, 4), (23, 8), (33, 9), (43, 3), (53, 4), (63, 6), (345, 8), (356, 8)]


def write_ui():
    # 400 modules (digit glyphs reach 366), 256 layers (drawUiLayer uses up to 206 plus
    # characterTypes+9), 8 sequences (mode 3 reads row 1 as (duration, layer) pairs).
    modules = [(m % 9, 0, 0, 16, 16) for m in range(400)]
    for row, (first, width) in enumerate(DIGIT_FONTS):
        for g in range(11 if row in (1, 7, 8) else 10):
            modules[first + g] = ((first + g) % 9, 0, 0, width, 10)
    # Row 1 is the banner of a new map: ten steps of 4 frames; the area name shows in steps 4-8.
    seqs = one_frame_seqs(8)
    seqs[1] = [(4, 1)] * 10
    pack("ui", ["/ui/ui%d.png" % i for i in range(9)], modules, one_module_frames(256), seqs)


def write_menu():
    # The title reads sequences 0 (intro) and 1 (main list) as (duration, frame) pairs and draws
    # modules 10 and 25-35 (itemOrder + 25) directly.
    pack("menu", ["/ui/menu%d.png" % i for i in range(4)], [(m % 4, 0, 0, 24, 24) for m in range(40)],
         one_module_frames(8), one_frame_seqs(2))


def write_tuijian():
    # Promo page (GameState.loadPromoImages), every image drawn whole.
    for row in range(3):
        image("/tuijian/%d0.png" % row, 40, 40)   # thumbnail
        image("/tuijian/%d1.png" % row, 44, 44)   # thumbnail of the current page
    for i in range(2):
        image("/tuijian/zhuda%d.png" % i, 60, 20)  # badge in the title's lower right corner
    for i in range(3):
        image("/tuijian/tu%d.png" % i, 200, 80)    # banner of each promo page
    image("/tuijian/loading.png", 160, 8)          # its width sets the progress bar's length
    image("/tuijian/left.png", 12, 16)
    image("/tuijian/right.png", 12, 16)


ITEMS = 96  # item ids: AiController uses items 53-56, ArchiveData stats 79-81


# The potions: item id -> (name, HP, MP). AiController's auto-use takes 53/54 for HP, 55/56 for MP.
POTIONS = {53: ("小还丹", 100, 0), 54: ("大还丹", 300, 0), 55: ("小回气丹", 0, 30), 56: ("大回气丹", 0, 80)}


def write_tables():
    """Opcode 15: the BattleState tables, as [name, description] text rows or zeroed numbers."""
    def named(word, count):
        return [[word + str(i), word + "说明"] for i in range(count)]

    items = named("物品", ITEMS)
    stats = [[0] * 8 for _ in range(ITEMS)]
    for item, (label, hp, mp) in POTIONS.items():
        items[item] = [label, label + "说明"]
        stats[item][0], stats[item][1] = hp, mp
    put("data/iteminfo.data", text_grid(items))
    put("data/tongjiinfo.data", text_grid(named("统计", 32)))
    put("data/chengjiuinfo.data", text_grid(named("成就", 32)))
    # zhuangbeidata [equipment]: column 2 HP, 3 MP, 4 attack, 5 defence (BattleField.boostStats);
    # equipment 0 is the starting sword.
    equipment = [[0] * 16 for _ in range(64)]
    equipment[0][4] = 5
    put("data/zhuangbeidata.data", grid("short", equipment))
    put("data/zhuangbeicailiao.data", grid("short", [[0] * 8 for _ in range(64)]))
    put("data/zhuangbeiqi.data", grid("int", [[0] * 8 for _ in range(64)]))
    # itemdata [item]: column 0 the HP and 1 the MP it restores (BattleState.useItem).
    put("data/itemdata.data", grid("int", stats))
    # tianfudata [class][talent][param]: Fighter.useSkill reads params 11-24; a talent point
    # (BattleState) adds amount [12] to stat [11] (0 HP, 1 MP, 3 attack, 4 defence).
    talents = [[0] * 24 for _ in range(4)]
    for t, (stat, amount) in enumerate([(0, 20), (1, 10), (3, 3), (4, 2)]):
        talents[t][11], talents[t][12] = stat, amount
    put("data/tianfudata.data", tile_grid([talents for _ in range(8)]))
    # jinengdata [class][skill][col]: columns 0-2 name talents (-1 = none), 4 is the cost base,
    # 5 the animation, 6 the effect and 7 the cooldown (Fighter.canUseSkill/useSkill,
    # BattleField.initTurn). Skills 1 and 2 are the quick skills on keys 1 and 3.
    skills = [[-1, -1, -1, 0, 0, 7, -1, 0] for _ in range(8)]
    skills[1] = [-1, -1, -1, 0, 10, 17, -1, 60]
    skills[2] = [-1, -1, -1, 0, 16, 18, -1, 90]
    put("data/jinengdata.data", tile_grid([skills for _ in range(8)]))
    put("data/zuhejidata.data", grid("short", [[0] * 8 for _ in range(32)]))
    put("data/zhaohuanshoudata.data", grid("short", [[0] * 8 for _ in range(16)]))
    put("data/tianfuinfo.data", text_grid3([named("天赋", 4) for _ in range(8)]))
    put("data/jinenginfo.data", text_grid3([named("技能", 8) for _ in range(8)]))
    put("data/zuhejiinfo.data", text_grid(named("组合技", 32)))
    put("data/zhaohuanshouinfo.data", text_grid(named("召唤兽", 16)))
    roles = named("角色", ROLES)
    roles[0] = ["少侠", "少侠"]
    roles[BOSS] = ["山贼头目", "山贼的头目"]
    put("data/roleinfo.data", text_grid(roles))                     # [bossId][0]: boss name
    regions = named("区域", 32)
    regions[:4] = [["青石村", "村外的山林，山贼出没。"], ["落霞谷", "山谷深处，敌人更强。"],
                   ["幽冥洞", "还不能去的地方。"], ["世界地图", "世界地图"]]
    put("data/areainfo.data", text_grid(regions))                   # [region][0]: region title


def write_icons():
    # itemicon: Unit spawns item sprites with sequence = item slot; the second grouped table is
    # their rectangle table. 7 sheets icon0-6.
    pack("itemicon", ["/role/icon%d.png" % i for i in range(7)], [(m % 7, 0, 0, 16, 16) for m in range(ITEMS)],
         one_module_frames(ITEMS, -8, -16), one_frame_seqs(ITEMS), [(f, -8, -16, 16, 16) for f in range(ITEMS)])
    pack("missionicon", ["/ui/missionicon.png"], [(0, 0, 0, 16, 16)] * 16, one_module_frames(16), one_frame_seqs(16))


def write_effects():
    # Fighter.updateEffect plays face.data's sequence (type, +9 when facing left) over
    # effect.data's frames, so both have 32 sequences and 32 frames.
    pack("face", ["/ui/face.png"], [(0, 0, 0, 24, 24)] * 32, one_module_frames(32), one_frame_seqs(32))
    pack("effect", ["/role/%d.png" % (89 + i) for i in range(10)], [(m % 10, 0, 0, 16, 16) for m in range(32)],
         one_module_frames(32, -8, -16), one_frame_seqs(32))
    # Kept only in ImageCache; Fighter.setup swaps them in for the sheets /role/50.png and
    # /role/63.png, so they match the role packs' module size.
    image("/role/116.png", 24, 40)
    image("/role/117.png", 24, 40)


def write_popnum():
    # Popup draws module (frameBase + digit) and frameBase + 10 (frameBase 0, 11 or 22) from
    # popnum0 (damage, red) or popnum1 (healing, green): glyphs 0-9 and a plus sign. Popup steps
    # (width - 5) from glyph to glyph, so each 14x12 cell holds its glyph on the left 10 pixels.
    pack("popnum", ["/ui/popnum0.png", "/ui/popnum1.png"], [(0, (m % 11) * 14, 0, 14, 12) for m in range(44)])
    images["/ui/popnum1.png"] = images["/ui/popnum0.png"]
    drawn["/ui/popnum0.png"] = segment_digits(0xFF4040)
    drawn["/ui/popnum1.png"] = segment_digits(0x40FF40)
    # state: status indicators 0-14 (Fighter.addBuff); batternum: combo digits.
    pack("state", ["/role/state.png"], [(0, 0, 0, 12, 12)] * 16, one_module_frames(16, -6, -12), one_frame_seqs(16))
    pack("batternum", ["/ui/batternum.png"], [(0, 0, 0, 10, 14)] * 16, one_module_frames(16), one_frame_seqs(16))


def write_doors():
    # loadDoors: door set 0 uses /role/102.png and /role/103.png, set 1 uses /role/104.png.
    for i, sheets in enumerate([["/role/102.png", "/role/103.png"], ["/role/104.png"]]):
        pack("door%d" % i, sheets, [(m % len(sheets), 0, 0, 32, 48) for m in range(8)],
             one_module_frames(8, -16, -48), one_frame_seqs(8), [(f, -16, -48, 32, 48) for f in range(8)])
    pack("chest", ["/role/chest.png"], [(0, 0, 0, 24, 24)] * 8, one_module_frames(8, -12, -24), one_frame_seqs(8),
         [(f, -12, -24, 24, 24) for f in range(8)])


# Roles of the field: rolebase row, pack, image and attribute row of each.
HEROES = [0, 1, 2, 3]   # BattleField.levels: the role of each player slot
ENEMY, BOSS, NPC = 4, 5, 6  # the first map's roles (flushlist row 0)
ANIM_ROLES = 36         # role.data rows; Fighter and Unit read roles 31, 32, 34 and 35
# rolebase columns (BattleField.roleBase): opcode sequence, pack N, side, image N, attribute
# row, element, AI profile, boss flag, experience, drop list row, skill class.
ROLE_ROWS = {0: [0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0], 1: [0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1],
             2: [0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 2], 3: [0, 0, 0, 3, 3, 0, 0, 0, 0, 0, 3],
             ENEMY: [0, 1, 1, 4, 4, 0, 0, 0, 40, 1, 4], BOSS: [0, 2, 1, 5, 5, 0, 0, 1, 120, 2, 5],
             NPC: [0, 0, 2, 6, 4, 0, 0, 0, 0, 0, 6]}
# Pack N -> (body width, height) of the flat block the role is drawn as.
PACK_SIZES = [(24, 40), (24, 36), (36, 56)]


def anim_row(action, code, script=-1, speed=0, zspeed=0, reaction=0, hits=0, percent=100):
    """A 17-short row of Fighter.setAction/EffectSprite.setFrame: script group, sequence, x speed and
    change, rise and change, z speed and change, dataA, action code, hit reaction, effect, noFlinch,
    hits per target, dataF, damage percent, stat mode."""
    return [script, action, speed, 0, 0, 0, zspeed, 0, 0, code, reaction, -1, 0, hits, 0, percent, 0]


def role_anims(walk, zwalk, attack):
    """Animations 0-19 of a fighter. Codes: 5 loops, -1 ends (hurt and get-up go back to idle,
    defeat removes), -4 waits for landing, -2 chains a combo step, 0 ends an attack."""
    idle = [anim_row(0, 5)]
    anims = [idle, [anim_row(1, 5, speed=walk, zspeed=zwalk)], [anim_row(2, -1)], [anim_row(3, -4)],
             [anim_row(4, -1)], [anim_row(5, -1)], [anim_row(3, -1)], attack]
    anims += [idle] * (17 - len(anims))
    # 17 and 18: quick skills (a heavy strike; a cast whose script 0 throws animation 19).
    anims.append([anim_row(7, 0, speed=4, reaction=1, hits=2, percent=200), anim_row(0, -1)])
    anims.append([anim_row(8, 0, script=0), anim_row(0, -1)])
    anims.append([anim_row(9, 5, speed=10, reaction=1, hits=1, percent=150)])
    return anims


def write_roles():
    """Opcode 9 tables and the role packs (opcodes 5, 6 and 36)."""
    combo = [anim_row(6, -2, speed=2, hits=1), anim_row(6, -2, speed=2, hits=1),
             anim_row(7, 0, speed=3, reaction=1, hits=1, percent=150), anim_row(0, -1)]
    strike = [anim_row(6, 0, hits=1), anim_row(0, -1)]
    heavy = [anim_row(7, 0, reaction=1, hits=1, percent=150), anim_row(0, -1)]
    anims = {r: role_anims(6, 4, combo) for r in HEROES}
    anims[ENEMY] = role_anims(3, 2, strike)
    anims[BOSS] = role_anims(2, 2, heavy)
    anims[NPC] = role_anims(0, 0, strike)
    # Script 0 of a role: at frame 1 of the cast, throw animation 19 from 20 ahead and 24 up; it
    # lives 24 frames and stops off screen (entry columns: type, animation, frame, facing
    # factor, flags, lifetime, offset x/y/z, position masks x/y/z, target, frame mode, spread).
    throw = [[[0, 19, 1, 1, 1, 24, 20, 24, 0, 1, 1, 1, 0, 5, 0, 0, 0]]]
    # Roles 34 (dropped items) and 35 (status marks): one animation; 35 has a script per status.
    plain = [[[-1] + [0] * 16]]
    scripts = {34: plain, 35: [[[-1] + [0] * 16] for _ in range(15)]}

    def table(rows):
        out = shorts([len(rows)])
        for steps in rows:
            out += shorts([len(steps)]) + b"".join(shorts(r) for r in steps)
        return out

    first = b"".join(table(anims.get(r, plain if r >= 34 else [])) for r in range(ANIM_ROLES))
    second = b"".join(table(throw if r in anims else scripts.get(r, [])) for r in range(ANIM_ROLES))
    put("data/role.data", shorts([ANIM_ROLES]) + first + second)
    # Attribute rows: hp, mp, attack, magic attack, critical %, defence, magic defence, then
    # their gains per level (Stats). playerattribute by role, enemyattribute by attribute row.
    hero = [300, 60, 30, 20, 5, 8, 6, 30, 6, 4, 3, 0, 2, 1]
    put("data/playerattribute.data", grid("int", [hero] * 16))
    foes = [[60, 0, 14, 0, 0, 4, 2, 15, 0, 2, 0, 0, 1, 1]] * 64
    foes[BOSS] = [250, 0, 22, 0, 5, 8, 4, 40, 0, 3, 0, 0, 1, 1]
    put("data/enemyattribute.data", grid("int", foes))
    put("data/rolebase.data", grid("byte", [ROLE_ROWS.get(r, [0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0]) for r in range(ROLES)]))
    # flushlist [map]: the enemy roles the map spawns, -1 padded (BattleField.selectRow).
    spawns = [[-1] * 7 for _ in range(64)]
    spawns[0][:3] = [ENEMY, BOSS, NPC]
    spawns[1][:2] = [ENEMY, BOSS]
    spawns[2][:2] = [ENEMY, BOSS]
    put("data/flushlist.data", grid("byte", spawns))
    # dropitemlist0 [drop row]: {item, chance %} pairs (BattleField.removeFighter).
    drops = [[0] * 8 for _ in range(64)]
    drops[1][:4] = [53, 30, 55, 20]
    drops[2][:2] = [54, 100]
    put("data/dropitemlist0.data", grid("byte", drops))
    put("data/dropitemlist1.data", grid("byte", [[0] * 8 for _ in range(64)]))
    for n, (w, h) in enumerate(PACK_SIZES):
        write_role_pack(n, w, h)
    for role, row in ROLE_ROWS.items():
        w, h = PACK_SIZES[row[1]]
        image("/role/%d.png" % row[3], max(w, h, 36), max(h, 16))


def write_role_pack(n, w, h):
    """r<N>.data: a fighter drawn as flat blocks cut from one sheet (BattleField loads it):
    modules body, lying body, blade, long blade, ball. The first grouped table (bodyRects) holds
    the body rectangles (Sprite.getFrameData 1), the second (hitRects) the attack rectangles
    (getFrameData 0)."""
    modules = [(0, 0, 0, w, h), (0, 0, 0, h, 16), (0, 0, 0, 24, 6), (0, 0, 0, 36, 10), (0, 0, 0, 12, 12)]
    body = (0, -w // 2, -h, 0)
    reach = -h * 2 // 3
    frames = [[body], [(0, -w // 2, -h + 2, 0)], [(0, -w // 2 + 2, -h, 0)], [(1, -h // 2, -16, 0)], [body],
              [body, (2, w // 2, reach, 0)], [body, (3, w // 2, reach, 0)], [(4, -6, -6, 0)],
              [body, (4, w // 2, -h + 4, 0)]]
    seqs = [[(4, 0)], [(3, 1), (3, 0)], [(6, 2)], [(10, 3)], [(8, 3), (4, 0)], [(16, 3)],
            [(2, 4), (3, 5), (2, 4)], [(3, 4), (5, 6), (3, 4)], [(4, 4), (6, 8)], [(2, 7)]]
    bodies = [(f, -w // 2, -h, w, h) for f in (0, 1, 2, 4, 5, 6, 8)] + [(3, -h // 2, -16, h, 16)]
    hits = [(5, w // 2 - 4, reach - 4, 30, 14), (6, w // 2 - 4, reach - 6, 44, 18), (7, -6, -6, 12, 12)]
    pack("r%d" % n, [None], modules, frames, seqs, bodies, hits)


def map_file(n, cols, rows, blocks, objects, doors, events=None):
    """m<N>.data (loadMap): cells of 24 pixels with a wall border and wall blocks (r0, c0, r1, c1);
    the doors as spans {type 0, x, y, target map (-1 the exit to the world map), target door};
    the objects {role, x, z, kind, facing}: kind 1 a spawn point (a boss if the role is one),
    2 the party's start."""
    tile = 24
    cells = [[1 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    for r0, c0, r1, c1 in blocks:
        for r in range(r0, r1):
            for c in range(c0, c1):
                cells[r][c] = 1
    out = shorts([4, cols * tile, rows * tile, 0, tile]) + struct.pack(">i", 0)
    out += shorts([len(doors)] + [v for d in doors for v in d]) + shorts([0])
    out += b"".join(struct.pack(">%db" % cols, *row) for row in cells)
    out += shorts([len(objects)] + [v for o in objects for v in o])
    put("data/m%d.data" % n, out)
    # e<N>.data (loadEvents): texts, then rows A (people: role, x, z, facing, text group),
    # B (places: x, z, radius, kind 0 = a result screen, text group), C (none) and the text
    # groups (each one row of text numbers).
    texts, people, places, groups = events or ([], [], [], [])
    out = shorts([len(texts)]) + b"".join(utf(t) for t in texts)
    for table in (people, places, []):
        out += shorts([len(table)]) + b"".join(shorts([len(r)] + r) for r in table)
    out += shorts([len(groups)]) + b"".join(shorts([1, len(g)] + g) for g in groups)
    put("data/e%d.data" % n, out)


def write_map():
    """The maps: 0 and 1 the first region (a door between them, the exit in 1), 2 the second
    region, 3 the world map (Board.mapList)."""
    map_file(0, 40, 20, [(4, 10, 8, 12), (12, 18, 16, 20), (3, 26, 6, 29), (13, 30, 16, 31)],
             [[0, 100, 240, 2, 1], [ENEMY, 330, 120, 1, -1], [ENEMY, 360, 380, 1, -1], [ENEMY, 560, 230, 1, -1],
              [ENEMY, 700, 100, 1, -1], [ENEMY, 760, 400, 1, -1], [BOSS, 880, 240, 1, -1]],
             [[0, 924, 420, 1, 0]],
             (["老村长：少侠，村外山林里有山贼出没。", "老村长：听说他们的头目就藏在林子深处。", "老村长：东南角的门通往林子的另一头。",
               "老村长：万事小心！", "林中石碑", "碑上刻着：", "此地山贼为患，", "过往行人务必小心。"],
              [[NPC, 160, 160, 1, 0]], [[600, 300, 30, 0, 1]], [[0, 1, 2, 3], [4, 5, 6, 7]]))
    map_file(1, 30, 20, [(5, 12, 9, 14), (11, 20, 14, 23)],
             [[0, 60, 240, 2, 1], [ENEMY, 400, 200, 1, -1], [ENEMY, 500, 350, 1, -1], [BOSS, 600, 240, 1, -1]],
             [[0, 40, 420, 0, 0], [0, 690, 240, -1, 0]])
    map_file(2, 40, 20, [(6, 14, 10, 16), (10, 24, 14, 26)],
             [[0, 100, 240, 2, 1], [ENEMY, 360, 120, 1, -1], [ENEMY, 400, 380, 1, -1], [ENEMY, 620, 240, 1, -1],
              [ENEMY, 760, 120, 1, -1], [BOSS, 880, 300, 1, -1]],
             [[0, 40, 420, -1, 0]])
    map_file(3, 20, 20, [], [], [])
    # The world map's sprites (Board.prepareView): frames 0-15 a region, 16-31 the selected
    # region, 32 the cursor and 33 a region not open yet.
    modules = [(0, 0, 0, 40, 30), (1, 0, 0, 44, 34), (1, 44, 0, 12, 12), (0, 40, 0, 40, 30)]
    frames = [[(0, -20, -15, 0)]] * 16 + [[(1, -22, -17, 0)]] * 16 + [[(2, -6, -12, 0)], [(3, -20, -15, 0)]]
    pack("wholemap", ["/role/wholemap0.png", "/role/wholemap1.png"], modules, frames)
    drawn["/role/wholemap0.png"] = lambda x, y: 0x50A050 if x < 40 else 0x606060
    drawn["/role/wholemap1.png"] = lambda x, y: 0xF0D040 if x < 44 else 0xF04040


def write_music():
    # /data/3.m: format 0, one track, 96 ticks per beat; set tempo 500000 us, end of track one
    # beat later. No notes, so it plays silence.
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    for n in (3, 7):    # 3 the title's music, 7 the first map's
        put("data/%d.m" % n, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------------- images
# Seven segments a-g of a 10x12 glyph as rectangles (x0, y0, x1, y1), and the segments of 0-9.
SEGMENTS = {"a": (2, 1, 8, 2), "b": (7, 1, 8, 6), "c": (7, 6, 8, 11), "d": (2, 10, 8, 11), "e": (2, 6, 3, 11),
            "f": (2, 1, 3, 6), "g": (2, 5, 8, 6)}
DIGITS = ["abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"]


def segment_digits(colour):
    """Pixel function of a strip of 11 glyphs, 14 pixels apart: the digits and, last, a plus sign."""
    def pixel(x, y):
        glyph, x = x // 14, x % 14
        lit = DIGITS[glyph] if glyph < 10 else ""
        if glyph == 10 and ((4 <= x <= 5 and 3 <= y <= 8) or (2 <= x <= 7 and 5 <= y <= 6)):
            return colour
        for seg in lit:
            x0, y0, x1, y1 = SEGMENTS[seg]
            if x0 <= x <= x1 and y0 <= y <= y1:
                return colour
        return 0
    return pixel


def image(path, width, height):
    images[path] = (width, height)


def write_images():
    """One flat colour per file, hues spread by the golden ratio over the sorted paths."""
    for i, path in enumerate(sorted(images)):
        r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55, 0.9)
        colour = (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)
        colour = colours.get(path, colour)
        w, h = images[path]
        put(path.lstrip("/"), png(w, h, drawn.get(path, lambda x, y: colour)))


def check_font_chars():
    """Every non-ASCII character of the text tables must be listed in tools/fontchars.txt."""
    with open(FONTCHARS, encoding="utf-8") as f:
        listed = set(f.read())
    used = set(c for t in texts for c in t if ord(c) >= 128)
    missing = sorted(used - listed)
    if missing:
        sys.exit("add to tools/fontchars.txt: " + "".join(missing))


if __name__ == "__main__":
    write_minimap()
    write_ui()
    write_menu()
    write_tuijian()
    write_tables()
    write_icons()
    write_effects()
    write_popnum()
    write_doors()
    write_roles()
    write_map()
    write_music()
    write_images()
    check_font_chars()
