#!/usr/bin/env python3
"""Writes the resources the game reads from start-up to the music prompt.

This generator lives in tools/ (outside src/main/resources, so it is not packed
into the jar) and writes into ../src/main/resources:

  ui/logo0.png, ui/logo1.png       flat placeholder splash images
  ui/loading0.png, ui/loading1.png loading bar sheets
  data/loading.data                sprite pack for the loading bar (loadSpritePack)
  data/hzk12.data                  12-pixel font glyphs (readResourceBytes)
  data/hzk12index.data             font index tables (loadIntTables)

Run from anywhere with any Python 3 (standard library only):

    python3 tools/genresources.py

The font is rendered from two free bitmap fonts of Debian packages:
  xfonts-base: /usr/share/fonts/X11/misc/6x12.pcf.gz (ASCII, 6x12 cells)
  xfonts-wqy:  /usr/share/fonts/X11/misc/wenquanyi_9pt.pcf (CJK, 12 px)
(apt-get install -y xfonts-base xfonts-wqy). The wide table holds every
character >= 128 found in a string or char literal of the .java files under
src/main/java, plus those of tools/fontchars.txt if that file exists. The
output depends only on those inputs, so reruns give the same bytes.
"""
import gzip
import os
import re
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
PROJECT = os.path.dirname(HERE)
RES = os.path.join(PROJECT, "src", "main", "resources")
JAVA = os.path.join(PROJECT, "src", "main", "java")
EXTRA = os.path.join(HERE, "fontchars.txt")
NARROW_FONT = "/usr/share/fonts/X11/misc/6x12.pcf.gz"
WIDE_FONT = "/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf"
BASELINE = 10  # glyph rows above the baseline in the 12-row cell (6x12's ascent)


# ---------------------------------------------------------------- PCF reader
def load_pcf(path):
    """Returns lookup(code) -> (left, ascent, rows of 0/1 pixels) or None."""
    opener = gzip.open if path.endswith(".gz") else open
    with opener(path, "rb") as f:
        data = f.read()
    if data[:4] != b"\x01fcp":
        raise ValueError("not a PCF font: " + path)
    tables = {}
    for i in range(struct.unpack("<I", data[4:8])[0]):
        t, fmt, size, off = struct.unpack("<IIII", data[8 + 16 * i:24 + 16 * i])
        tables[t] = off

    def head(t):
        off = tables[t]
        fmt = struct.unpack("<I", data[off:off + 4])[0]
        return fmt, (">" if fmt & 4 else "<"), off + 4

    fmt, e, p = head(4)  # PCF_METRICS
    metrics = []
    if fmt & 0x100:  # compressed metrics
        count = struct.unpack(e + "H", data[p:p + 2])[0]
        p += 2
        for i in range(count):
            metrics.append([b - 0x80 for b in data[p:p + 5]])
            p += 5
    else:
        count = struct.unpack(e + "I", data[p:p + 4])[0]
        p += 4
        for i in range(count):
            metrics.append(list(struct.unpack(e + "hhhhh", data[p:p + 10])))
            p += 12
    fmt, e, p = head(8)  # PCF_BITMAPS
    count = struct.unpack(e + "I", data[p:p + 4])[0]
    p += 4
    offsets = struct.unpack(e + "%dI" % count, data[p:p + 4 * count])
    bitmaps = p + 4 * count + 16
    pad = 1 << (fmt & 3)
    msb_bits = bool(fmt & 8)
    fmt, e, p = head(32)  # PCF_BDF_ENCODINGS
    min2, max2, min1, max1, _ = struct.unpack(e + "5H", data[p:p + 10])
    cols = max2 - min2 + 1
    enc = struct.unpack(e + "%dH" % (cols * (max1 - min1 + 1)), data[p + 10:p + 10 + 2 * cols * (max1 - min1 + 1)])

    def lookup(code):
        b1, b2 = code >> 8, code & 255
        if not (min1 <= b1 <= max1 and min2 <= b2 <= max2):
            return None
        g = enc[(b1 - min1) * cols + b2 - min2]
        if g == 0xFFFF:
            return None
        left, right, width, ascent, descent = metrics[g]
        stride = ((right - left + 7) // 8 + pad - 1) // pad * pad
        rows = []
        for y in range(ascent + descent):
            o = bitmaps + offsets[g] + y * stride
            row = []
            for x in range(right - left):
                b = data[o + (x >> 3)]
                row.append((b >> (7 - (x & 7) if msb_bits else (x & 7))) & 1)
            rows.append(row)
        return left, ascent, rows
    return lookup


def cell(glyph, width):
    """Places a PCF glyph in a width x 12 cell on the shared baseline; shifts it to fit."""
    cellrows = [[0] * width for _ in range(12)]
    if glyph is None:
        return cellrows
    left, ascent, rows = glyph
    top = BASELINE - ascent
    ink = [y for y, r in enumerate(rows) if any(r)]
    if ink:
        top = min(max(top, -ink[0]), 11 - ink[-1])
        inkx = [x for r in rows for x, v in enumerate(r) if v]
        left = min(max(left, -min(inkx)), width - 1 - max(inkx))
    for y, r in enumerate(rows):
        for x, v in enumerate(r):
            if v and 0 <= top + y < 12 and 0 <= left + x < width:
                cellrows[top + y][left + x] = 1
    return cellrows


def pack(cellrows, nbytes):
    """12 rows top to bottom, MSB = leftmost pixel, each byte stored XOR 0x80
    (GameCanvas.8 adds 128 to the signed byte before testing bits)."""
    out = bytearray()
    for r in cellrows:
        bits = 0
        for x in range(nbytes * 8):
            bits = (bits << 1) | (r[x] if x < len(r) else 0)
        for k in range(nbytes - 1, -1, -1):
            out.append(((bits >> (8 * k)) & 255) ^ 0x80)
    return bytes(out)


# ---------------------------------------------------------- character scan
def literal_chars():
    """Every character >= 128 inside "..." or '...' literals of the Java sources."""
    found = set()
    for dirpath, dirnames, filenames in os.walk(JAVA):
        dirnames.sort()
        for name in sorted(filenames):
            if not name.endswith(".java"):
                continue
            with open(os.path.join(dirpath, name), encoding="utf-8") as f:
                src = f.read()
            # javac turns \\uXXXX escapes into characters before it reads anything else
            src = re.sub(r"(?<!\\)((?:\\\\)*)\\u+([0-9a-fA-F]{4})",
                         lambda m: m.group(1) + chr(int(m.group(2), 16)), src)
            i, n = 0, len(src)
            while i < n:
                if src.startswith("//", i):
                    j = src.find("\n", i)
                    i = n if j < 0 else j
                elif src.startswith("/*", i):
                    j = src.find("*/", i + 2)
                    i = n if j < 0 else j + 2
                elif src[i] in "\"'":
                    q, j = src[i], i + 1
                    while j < n and src[j] != q and src[j] != "\n":
                        j += 2 if src[j] == "\\" else 1
                    found.update(c for c in src[i + 1:j] if ord(c) >= 128)
                    i = j + 1
                else:
                    i += 1
    if os.path.exists(EXTRA):
        with open(EXTRA, encoding="utf-8") as f:
            found.update(c for c in f.read() if ord(c) >= 128)
    return found


def write_font():
    narrow_font = load_pcf(NARROW_FONT)
    wide_font = load_pcf(WIDE_FONT)
    # Entry 0 of each table is a blank sentinel (code 0, code 128): findGlyphIndex reads
    # table[-1] for a character below table[0] at some table lengths.
    narrow = [0] + list(range(32, 127))
    wide = [128] + sorted(ord(c) for c in literal_chars() if 128 < ord(c) <= 0xFFFF)
    missing = [c for c in wide[1:] if wide_font(c) is None]
    glyphs = bytearray()
    for c in narrow:
        glyphs += pack(cell(narrow_font(c) if c else None, 6), 1)
    for c in wide:
        glyphs += pack(cell(wide_font(c) if c != 128 else None, 12), 2)
    index = struct.pack(">i%di" % len(narrow), len(narrow), *narrow)
    index += struct.pack(">i%di" % len(wide), len(wide), *wide)
    put("data/hzk12.data", bytes(glyphs))
    put("data/hzk12index.data", index)
    print("font: %d narrow, %d wide glyphs" % (len(narrow), len(wide)))
    if missing:
        print("not in %s (left blank): %s" % (WIDE_FONT, "".join(map(chr, missing))))


# ------------------------------------------------------------ images, pack
def png(width, height, pixel):
    """A truecolour PNG; pixel(x, y) gives 0xRRGGBB."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            raw += struct.pack(">I", pixel(x, y))[1:]

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def shorts(*values):
    return struct.pack(">%dh" % len(values), *values)


def write_loading():
    # loading0: bar background, 196x11 dark grey. loading1: the 188x7 green bar fill at
    # (0,0) and a 4x11 white progress marker at (188,0).
    put("ui/loading0.png", png(196, 11, lambda x, y: 0x404040))
    put("ui/loading1.png", png(192, 11, lambda x, y: 0xFFFFFF if x >= 188 else (0x30C040 if y < 7 else 0)))
    pack_bytes = (
        # modules (count 3, 5 shorts each): {sheet, srcX, srcY, w, h}
        shorts(3, 5, 0, 0, 0, 196, 11,   # 0 background, frame 0
               1, 0, 0, 188, 7,          # 1 fill, drawn at (26,255) clipped to the progress
               1, 188, 0, 4, 11)         # 2 marker, frame 1
        # frames (2 rows, width 4): {module, dx, dy, flip}. Frame 0 is drawn at (120,280),
        # frame 1 at the bar's leading edge (progress+26, 258).
        + shorts(2, 4, 1, 0, -96, -27, 0, 1, 2, -2, -5, 0)
        # sequences (2 rows, width 2): (duration, frame). Row 0 loops while loading; row 1
        # plays once at the end of a script, then the loader sets activeAnim to -1.
        + shorts(2, 2, 1, 1, 1, 1, 1, 1)
        # the two grouped sections (bodyRects, hitRects), empty
        + shorts(0, 0, 0, 0))
    put("data/loading.data", pack_bytes)


def write_logos():
    # logo1 is shown first on orange (0xFF9000), logo0 next on black; both centred at (120,160).
    put("ui/logo1.png", png(200, 80, lambda x, y: 0x1E3C96))
    put("ui/logo0.png", png(160, 120, lambda x, y: 0xB4B4B4))


def put(rel, data):
    path = os.path.join(RES, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (os.path.relpath(path, PROJECT), len(data)))


if __name__ == "__main__":
    write_logos()
    write_loading()
    write_font()
    sys.exit(0)
