#!/usr/bin/env python3
"""Writes the data and art files that loading script 0 reads (row 0 of GameCanvas.actionMap,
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
  pack (loadPalettes, at most 30000 bytes):
      i16 n, i16 5, modules {sheet, srcX, srcY, w, h}[n]
      i16 n, i16 4, per frame: i16 k, {module, dx, dy, flip}[k]
      i16 n, i16 2, per sequence: i16 k, {duration, frame}[k]
      i16 n, i16 5, {frame, x, y, w, h}[n]   -> layerH (rectangles per frame)
      i16 n, i16 5, {frame, x, y, w, h}[n]   -> layerG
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
ROLES = 40          # role.data / rolebase.data rows (Fighter and Unit read roles 31, 32, 34, 35)
ROLE_ANIMS = 64     # animations per role (Fighter.setAction adds 28 for the alternate set)

images = {}         # path -> (width, height), filled by the pack and image helpers
texts = set()       # every string written into a text table


# ------------------------------------------------------------------- encoders
def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def pack(name, sheets, modules, frames=(), seqs=(), rects=()):
    """A loadPalettes pack. sheets are the image paths the loader puts in its Sprite2[] in order
    (None: another class supplies the sheets, write no image); rects (frame, x, y, w, h) go into
    both grouped tables. Checks every index against its table."""
    for m in modules:
        assert 0 <= m[0] < len(sheets) and m[3] > 0 and m[4] > 0, (name, m)
    for f in frames:
        for g in f:
            assert 0 <= g[0] < len(modules) and 0 <= g[3] < 8, (name, g)
    for s in seqs:
        assert s and all(d > 0 and 0 <= fr < len(frames) for d, fr in s), (name, s)
    for r in rects:
        assert 0 <= r[0] < len(frames), (name, r)
    out = shorts([len(modules), 5] + [v for m in modules for v in m])
    out += shorts([len(frames), 4])
    for f in frames:
        out += shorts([len(f)] + [v for g in f for v in g])
    out += shorts([len(seqs), 2])
    for s in seqs:
        out += shorts([len(s)] + [v for p in s for v in p])
    for _ in range(2):
        out += shorts([len(rects), 5] + [v for r in rects for v in r])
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
    # minimap.data: [mapId] -> {x, y} world-map position (opcode 10 reads columns 0 and 1).
    put("data/minimap.data", grid("short", [[10 + (i % 10) * 22, 30 + (i // 10) * 26] for i in range(100)]))
    # minimapicon.data: only the modules are kept; the world map draws icons 0-6 at (x-6, y-6).
    pack("minimapicon", ["/role/minimapicon.png"], [(0, 0, 0, 12, 12)] * 16)


# Digit fonts of GameCanvas.encounterTable: {first module, glyph width}. Glyphs 0-9 are the
# digits; drawRatio (row 1) and drawSignedNumber (rows 7 and 8) also draw glyph 10.
DIGIT_FONTS = [(1, 4), (12, 4), (23, 8), (33, 9), (43, 3), (53, 4), (63, 6), (345, 8), (356, 8)]


def write_ui():
    # 400 modules (digit glyphs reach 366), 256 layers (drawUiLayer uses up to 206 plus
    # characterTypes+9), 8 sequences (mode 3 reads row 1 as (duration, layer) pairs).
    modules = [(m % 9, 0, 0, 16, 16) for m in range(400)]
    for row, (first, width) in enumerate(DIGIT_FONTS):
        for g in range(11 if row in (1, 7, 8) else 10):
            modules[first + g] = ((first + g) % 9, 0, 0, width, 10)
    pack("ui", ["/ui/ui%d.png" % i for i in range(9)], modules, one_module_frames(256), one_frame_seqs(8))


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


def write_tables():
    """Opcode 15: the BattleState tables, as [name, description] text rows or zeroed numbers."""
    def named(word, count):
        return [[word + str(i), word + "说明"] for i in range(count)]

    put("data/iteminfo.data", text_grid(named("物品", ITEMS)))
    put("data/tongjiinfo.data", text_grid(named("统计", 32)))
    put("data/chengjiuinfo.data", text_grid(named("成就", 32)))
    put("data/zhuangbeidata.data", grid("short", [[0] * 16 for _ in range(64)]))
    put("data/zhuangbeicailiao.data", grid("short", [[0] * 8 for _ in range(64)]))
    put("data/zhuangbeiqi.data", grid("int", [[0] * 8 for _ in range(64)]))
    put("data/itemdata.data", grid("int", [[0] * 8 for _ in range(ITEMS)]))
    # tianfudata [class][talent][param]: Fighter.useSkill reads params 0-20.
    put("data/tianfudata.data", tile_grid([[[0] * 24 for _ in range(16)] for _ in range(8)]))
    # jinengdata [class][skill][col]: columns 0-2 name talents (-1 = none), 4 is the cost,
    # 5 the animation and 6 the effect (Fighter.canUseSkill/useSkill).
    put("data/jinengdata.data", tile_grid([[[-1, -1, -1, 0, 0, 0, 0, 0] for _ in range(8)] for _ in range(8)]))
    put("data/zuhejidata.data", grid("short", [[0] * 8 for _ in range(32)]))
    put("data/zhaohuanshoudata.data", grid("short", [[0] * 8 for _ in range(16)]))
    put("data/tianfuinfo.data", text_grid3([named("天赋", 16) for _ in range(8)]))
    put("data/jinenginfo.data", text_grid3([named("技能", 8) for _ in range(8)]))
    put("data/zuhejiinfo.data", text_grid(named("组合技", 32)))
    put("data/zhaohuanshouinfo.data", text_grid(named("召唤兽", 16)))
    put("data/roleinfo.data", text_grid(named("角色", ROLES)))      # [bossId][0]: boss name
    put("data/areainfo.data", text_grid(named("区域", 32)))         # [region][0]: region title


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
    # whichever of popnum0/1 it shows, so every module fits both images.
    pack("popnum", ["/ui/popnum0.png", "/ui/popnum1.png"], [(0, 0, 0, 10, 12)] * 44)
    images["/ui/popnum1.png"] = images["/ui/popnum0.png"]
    # state: status indicators 0-14 (Fighter.addBuff); batternum: combo digits.
    pack("state", ["/role/state.png"], [(0, 0, 0, 12, 12)] * 16, one_module_frames(16, -6, -12), one_frame_seqs(16))
    pack("batternum", ["/ui/batternum.png"], [(0, 0, 0, 10, 14)] * 16, one_module_frames(16), one_frame_seqs(16))


def write_doors():
    # loadMapData: door set 0 uses /role/102.png and /role/103.png, set 1 uses /role/104.png.
    for i, sheets in enumerate([["/role/102.png", "/role/103.png"], ["/role/104.png"]]):
        pack("door%d" % i, sheets, [(m % len(sheets), 0, 0, 32, 48) for m in range(8)],
             one_module_frames(8, -16, -48), one_frame_seqs(8), [(f, -16, -48, 32, 48) for f in range(8)])
    pack("chest", ["/role/chest.png"], [(0, 0, 0, 24, 24)] * 8, one_module_frames(8, -12, -24), one_frame_seqs(8),
         [(f, -12, -24, 24, 24) for f in range(8)])


def write_roles():
    """Opcode 9 tables and the opcode 36 packs."""
    # role.data [role][animation][step][17]: one step per animation: script group -1 (no
    # scripts), action 0, everything else 0. The same rows serve as script entries of the second
    # table (type -1 does nothing). Both tables have the same shape.
    row = [-1] + [0] * 16
    half = (shorts([ROLE_ANIMS]) + (shorts([1]) + shorts(row)) * ROLE_ANIMS) * ROLES
    put("data/role.data", shorts([ROLES]) + half + half)
    # Stats reads 14 ints: hp, mp, attack, defense, speed, magic, luck, then their gains per level.
    stats = [100, 50, 10, 5, 5, 5, 5, 10, 5, 2, 1, 1, 1, 1]
    put("data/playerattribute.data", grid("int", [stats] * 16))
    put("data/enemyattribute.data", grid("int", [stats] * 64))
    # rolebase [role]: column 0 = BattleField.opcodeSeqs row, column 1 = N of /data/r<N>.data.
    packs = {role: i for i, role in enumerate(FALLBACK_ROLES)}
    put("data/rolebase.data", grid("byte", [[0, packs.get(r, r % len(FALLBACK_ROLES)), 0, 0] for r in range(ROLES)]))
    put("data/flushlist.data", grid("byte", [[0] * 8 for _ in range(64)]))
    put("data/dropitemlist0.data", grid("byte", [[0] * 8 for _ in range(64)]))
    put("data/dropitemlist1.data", grid("byte", [[0] * 8 for _ in range(64)]))
    # r<N>.data: a role's sprite pack. Its sheets come from BattleField; every module cuts 24x40
    # from sheet 0. Both grouped tables give every frame the body rectangle (Fighter.setup reads
    # its y for guardValue).
    for n in range(len(FALLBACK_ROLES)):
        pack("r%d" % n, [None], [(0, 0, 0, 24, 40)] * 32, one_module_frames(32, -12, -40), one_frame_seqs(32),
             [(f, -12, -40, 24, 40) for f in range(32)])


def write_music():
    # /data/3.m: format 0, one track, 96 ticks per beat; set tempo 500000 us, end of track one
    # beat later. No notes, so it plays silence.
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    put("data/3.m", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


# ------------------------------------------------------------------- images
def image(path, width, height):
    images[path] = (width, height)


def write_images():
    """One flat colour per file, hues spread by the golden ratio over the sorted paths."""
    for i, path in enumerate(sorted(images)):
        r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55, 0.9)
        colour = (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)
        w, h = images[path]
        put(path.lstrip("/"), png(w, h, lambda x, y: colour))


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
    write_music()
    write_images()
    check_font_chars()
