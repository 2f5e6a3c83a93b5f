#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the formats Actor, SoundLoader and Game read.

/f.p frames, /r.p sprite rects, /0.png the one sprite page (a plain coloured block per kind),
/m.png the menu arrows, /s.p the two tunes (WAV, 8-bit mono), /l0.p to /l12.p the levels.
Run: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# kind: (colour, width, height, hit box (left, top, right, bottom) or None)
KINDS = [
    ((40, 80, 220), 24, 40, (-20, -40, 20, 0)),    # 0 hero
    ((200, 40, 40), 24, 40, (-20, -40, 20, 0)),    # 1 enemy
    ((220, 120, 30), 24, 40, (-20, -40, 20, 0)),   # 2 enemy
    ((140, 60, 180), 24, 40, (-20, -40, 20, 0)),   # 3 enemy, shoots kind 12
    ((140, 90, 40), 24, 40, (-20, -40, 20, 0)),    # 4 enemy, shoots kind 13
    ((30, 120, 60), 24, 40, (-20, -40, 20, 0)),    # 5 enemy, shoots kind 13
    ((110, 0, 0), 32, 48, (-22, -48, 22, 0)),      # 6 boss
    ((120, 120, 120), 32, 12, (-16, -12, 16, 4)),  # 7 trap
    ((190, 150, 80), 30, 24, (-15, -24, 15, 0)),   # 8 crate
    ((240, 220, 40), 12, 12, (-10, -12, 10, 0)),   # 9 item
    ((240, 240, 240), 16, 8, (-8, -8, 8, 0)),      # 10 bird
    ((40, 200, 220), 20, 12, (-10, -12, 10, 0)),   # 11 flyer
    ((255, 80, 0), 10, 4, (-5, -4, 5, 0)),         # 12 shot
    ((220, 0, 220), 10, 4, (-5, -4, 5, 0)),        # 13 shot
    ((120, 200, 255), 12, 12, (-10, -12, 10, 0)),  # 14 shield item
    ((30, 30, 30), 24, 4, None),                   # 15 shadow
]
ARM = ((250, 210, 170), 10, 6)
STATES = [25, 16, 16, 16, 16, 16, 16, 5, 2, 8, 1, 1, 1, 1, 7, 2]
ATTACKS = {0: (3, 4, 5, 7, 8, 9, 10, 13, 19, 20, 21)}
for k in range(1, 7):
    ATTACKS[k] = (2, 3, 4)
STEPS = 6


def png(width, height, pixels):
    rows = b"".join(b"\0" + bytes(c for p in pixels[y * width:(y + 1) * width] for c in p) for y in range(height))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def sprites():
    """The page: one block a kind, then the arm; returns the png and the rects (x, y, w, h)."""
    rects, x = [], 0
    for colour, w, h, _ in KINDS + [ARM + (None,)]:
        rects.append((x, 0, w, h, colour))
        x += w
    pixels = [(0, 0, 0, 0)] * (x * 48)
    for rx, ry, w, h, colour in rects:
        for yy in range(h):
            for xx in range(w):
                pixels[yy * x + rx + xx] = colour + (255,)
    return png(x, 48, pixels), rects


def frames(kind, arm):
    """Frame 0 the block standing on posY; kinds 0 to 6 have frame 1 with the arm out in front."""
    _, w, h, box = KINDS[kind]
    body = struct.pack("bbbb", kind, 0, -(w // 2), 14 if kind == 15 else 16 - h)
    parts = [body]
    if kind in ATTACKS:
        parts.append(body + struct.pack("bbbb", arm, 0, w // 2 if kind == 0 else -(w // 2) - ARM[1], 30 - h))
    data = struct.pack(">h", len(parts))
    for p in parts:
        data += struct.pack("BBB", 0, 0x80 if box else 0, len(p) // 4) + p + (struct.pack("bbbb", *box) if box else b"")
    data += struct.pack(">h", STATES[kind])
    for state in range(STATES[kind]):
        attack = state in ATTACKS.get(kind, ())
        pairs = b"".join(struct.pack("BB", 1 if attack and 2 <= s <= 4 else 0, 1) for s in range(STEPS))
        data += struct.pack("bb", 2 + STEPS * 2, STEPS) + pairs + b"\0"
    return data


def wav(notes, beat):
    rate = 8000
    samples = bytearray()
    for n in notes:
        for i in range(int(rate * beat)):
            if n == 0:
                samples.append(128)
            else:
                f = 440 * 2 ** ((n - 69) / 12)
                samples.append(128 + (40 if math.sin(2 * math.pi * f * i / rate) >= 0 else -40))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(samples)) + bytes(samples))


def record(rid, kind, x, y, state=0):
    return struct.pack(">hbbbbhh", rid, kind, state, 0, 0, x, y) + b"\0" * 8


def level(width, records):
    """The player first, then the records by x; those with no scripted id get 30, 31, ..."""
    records = sorted(records, key=lambda r: r[2])
    records = [(30 + i if r[0] is None else r[0],) + r[1:] for i, r in enumerate(records)]
    return struct.pack(">hhhh", width, 120, 200, len(records) + 1) + record(0, 0, 40, 160) + b"".join(record(*r) for r in records)


def levels():
    def e(kind, x, y=160, state=0, rid=None):
        return (rid, kind, x, y, state)

    plain = lambda kinds: [e(k, 260 + i * 140, 130 + (i * 30) % 70) for i, k in enumerate(kinds)] \
        + [e(8, 200, 180), e(9, 230, 140, 4), e(14, 500, 170, 1)]
    return [
        level(1000, [e(9, 200, 140), e(8, 250, 180), e(1, 300, rid=8), e(7, 420, 150, rid=6), e(1, 520, rid=9),
                     e(7, 640, 170, rid=7), e(2, 700, rid=18), e(7, 820, 150, rid=16), e(1, 880, rid=19),
                     e(7, 980, 170, rid=17)]),
        level(900, plain([1, 2, 1, 2]) + [e(10, 400, 30)]),
        level(900, [e(8, 200, 180), e(2, 320, rid=15), e(7, 450, 150, rid=13), e(1, 560, rid=16), e(7, 700, 170, rid=14),
                    e(9, 760, 140, 5), e(2, 850)]),
        level(900, [e(9, 200, 140, 1), e(3, 320, rid=10), e(7, 450, 150, rid=8), e(4, 560, rid=11), e(7, 700, 170, rid=9),
                    e(8, 800, 180)]),
        level(900, plain([3, 4, 3, 2]) + [e(11, 700, 150), e(7, 820, 130)]),
        level(1200, [e(8, 200, 180), e(5, 300, 140, rid=11), e(5, 450, 180, rid=12), e(5, 600, 140, rid=13),
                     e(5, 750, 180, rid=14), e(9, 900, 150, 6), e(1, 1100)]),
        level(1000, [e(9, 200, 150, 7), e(5, 300, 140, rid=10), e(5, 420, 180, rid=11), e(5, 540, 140, rid=12),
                     e(5, 660, 180, rid=13), e(2, 900)]),
        level(900, plain([1, 3, 2, 4]) + [e(10, 600, 30)]),
        level(352, [e(9, 150, 140, 4), e(3, 250, 140), e(4, 300, 180), e(6, 340, 160)]),
        level(900, plain([2, 4, 1, 3]) + [e(11, 800, 140)]),
        level(900, [e(8, 200, 180), e(3, 320, 140, rid=4), e(3, 460, 180, rid=5), e(3, 600, 150, rid=6),
                    e(9, 700, 140, 2), e(4, 850)]),
        level(900, plain([1, 2, 3, 4]) + [e(10, 300, 30), e(11, 600, 170)]),
        level(352, [e(9, 150, 140, 5), e(1, 250, 140), e(2, 300, 180), e(6, 340, 160)]),
    ]


def main():
    os.makedirs(OUT, exist_ok=True)
    page, rects = sprites()
    write("0.png", page)
    write("r.p", struct.pack(">bh", 1, len(rects)) + b"".join(struct.pack(">hhBB", x, y, w, h) for x, y, w, h, _ in rects))
    write("f.p", struct.pack("b", len(KINDS)) + b"".join(frames(k, len(rects) - 1) for k in range(len(KINDS))))
    arrows = [(0, 0, 0, 0)] * (32 * 16)
    for y in range(16):
        for x in range(16):
            if abs(y - 8) <= x // 2 and x < 15:
                arrows[y * 32 + x] = (255, 230, 60, 255)
                arrows[y * 32 + 31 - x] = (255, 230, 60, 255)
    write("m.png", png(32, 16, arrows))
    tunes = [wav([72, 76, 79, 84, 79, 76, 72, 0, 74, 77, 81, 86, 81, 77, 74, 0], 0.14),
             wav([48, 0, 55, 0, 48, 0, 58, 55, 48, 0, 55, 0, 51, 53, 55, 0], 0.12)]
    write("s.p", struct.pack("b", len(tunes)) + b"".join(struct.pack(">h", len(t)) + t for t in tunes))
    for i, data in enumerate(levels()):
        write("l%d.p" % i, data)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    main()
