#!/usr/bin/env python3
"""Builds the game's data files into src/main/resources (the jar's root).

Standard library only and deterministic: running it twice writes the same bytes.
The formats are the ones the game's readers expect:
  0                  index read by ScreenRenderer.loadResourceChunk: 11 bytes per resource
                     (pack id, ordinal within the pack, big-endian length, big-endian offset, 0)
  TEXT ... SOUNDS    packs; the resources of one pack lie in the order the game requests them
  *.png              plain one-colour images for the drawers that load them by name
All art is a blank placeholder.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

PACKS = {0: 'TEXT', 1: 'SPRITES_MENU', 2: 'GAMEPLAY_NORMAL', 3: 'GAMEPLAY_ALPHA',
         4: 'BACKGROUNDS', 5: 'LEVEL_DATA', 7: 'MUSIC', 8: 'SOUNDS'}


# ---------------------------------------------------------------- texts (index 0)
# A text is a run of character codes, one byte each, drawn by SpriteFont.drawText after
# GameState.decodeText. '|' breaks a line, "~d|" starts a page of type d, '%' is the template
# marker that GameState's formatter replaces with its arguments, in order.
TEXT_COUNT = 325
SPECIAL_TEXTS = {
    86: 'T86 %',             # profile chosen: the profile's name (GameHelper.decodeString)
    105: 'T105 % %',         # item equipped: slot name, item name (formatTextList)
    107: 'T107|~0|T107',     # story message, two pages (showEncodedMessage -> showMessage)
    133: 'T133 %',           # score label with a value (Actor.create)
    167: 'T167 %',           # prize value in thousands (formatString(167, ...))
    229: 'T229 %', 230: 'T230 %', 231: 'T231 %', 232: 'T232 %',  # character cards (formatIndexedText)
    323: 'T323 %|~0|T323',   # About: MIDlet-Version, two pages (parseSegments)
}


def make_texts():
    out = bytearray(struct.pack('>H', TEXT_COUNT))
    for i in range(TEXT_COUNT):
        text = SPECIAL_TEXTS.get(i, 'T%d' % i).encode('ascii')
        out += struct.pack('>H', len(text)) + text
    return bytes(out)


# ---------------------------------------------------------------- sprites (SpriteFont.parseSprite)
FRAMES = 128      # every ASCII glyph frame, and every frame id the drawers use (highest 29)
ANIMS = 16        # animation ids up to 10 are played
ANIM_FRAMES = 6   # each animation shows frames 0..5, so every frame an Actor waits for comes
ANIM_TICKS = 2    # draws per animation entry
# 24 colour maps (setCurrentMap up to 22 for item icons, ball colours 0..8, fonts 0 and 1),
# ARGB4444; each map is [colour, transparent].
COLOURS = [0xFFFF, 0xFFF0, 0xFF00, 0xF0F0, 0xF00F, 0xFF0F, 0xF0FF, 0xFF80, 0xF80F, 0xF888,
           0xF8F8, 0xF88F, 0xFF88, 0xF8FF, 0xFFF8, 0xF0F8, 0xF08F, 0xF8F0, 0xFF08, 0xF80F,
           0xFCCC, 0xF444, 0xFC80, 0xF08C]


def image_pixels(w, h, shape):
    """4-bit packed palette indices: 0 is the map's colour, 1 transparent."""
    idx = []
    for y in range(h):
        for x in range(w):
            if shape == 'box':      # outlined glyph box
                inside = 0 < x < w - 1 and 0 < y < h - 1
            else:                   # round blob
                inside = (2 * x + 1 - w) ** 2 + (2 * y + 1 - h) ** 2 > w * h
            idx.append(1 if inside else 0)
    if len(idx) % 2:
        idx.append(1)
    return bytes((idx[i] << 4) | idx[i + 1] for i in range(0, len(idx), 2))


def make_sprite(img_w, img_h, shape, use_rect=None, top_left=False):
    """Module 0: a one-colour image img_w x img_h (its height is the font height that
    measureText reads from heights[0]). Module 1, with use_rect=(w, h, argb): a filled rectangle.
    Every frame is one part showing module 1 if there is one, else module 0."""
    flags = 1 | 1 << 8 | 1 << 16
    out = bytearray(struct.pack('<hI', 991, flags))
    modules = [struct.pack('BB', img_w, img_h)]
    if use_rect:
        rw, rh, argb = use_rect
        modules.append(struct.pack('<BIBB', 254, argb, rw, rh))
    out += struct.pack('<H', len(modules)) + b''.join(modules)
    shown = 1 if use_rect else 0
    w, h = (use_rect[0], use_rect[1]) if use_rect else (img_w, img_h)
    dx, dy = (0, 0) if top_left else (-(w // 2), -(h // 2))
    # Part record 0 belongs to no frame: drawText lifts text by its dy (partData[2]), so dy is
    # the font height and text anchors on its top, centre or bottom as the anchor asks.
    parts = [struct.pack('<BbbB', 0, 0, img_h, 0)] + [struct.pack('<BbbB', shown, dx, dy, 0)] * FRAMES
    out += struct.pack('<H', len(parts)) + b''.join(parts)
    out += struct.pack('<H', FRAMES)
    for f in range(FRAMES):
        out += struct.pack('<HH', 1, 1 + f)          # part count, first part
    for f in range(FRAMES):
        out += struct.pack('<bBBB', 1, 0, img_w, 2)   # advance, -, glyph width, line gap
    # Animations: anchor entries (frame, ticks, x, y, transform), shared by every animation.
    out += struct.pack('<H', ANIM_FRAMES)
    for f in range(ANIM_FRAMES):
        out += struct.pack('<BBbbB', f, ANIM_TICKS, 0, 0, 0)
    out += struct.pack('<H', ANIMS)
    for a in range(ANIMS):
        out += struct.pack('<HH', ANIM_FRAMES, 0)    # entry count, first entry
    out += struct.pack('<HBB', 0x4444, len(COLOURS), 2)
    for c in COLOURS:
        out += struct.pack('<HH', c, 0x0000)
    out += struct.pack('<H', 0x1600)
    pixels = image_pixels(img_w, img_h, shape)
    out += struct.pack('<H', len(pixels)) + pixels
    if use_rect:
        out += struct.pack('<H', 0)
    return bytes(out)


WORLD_COLOURS = [0xFF203040, 0xFF204020, 0xFF402020, 0xFF403820, 0xFF302040]


def sprite_for(index):
    if index == 1:      # splash, frame 0 drawn at the screen centre
        return make_sprite(6, 6, 'blob', use_rect=(100, 40, 0xFF3060A0))
    if index == 2:      # menu arrows and UI pieces
        return make_sprite(6, 6, 'blob', use_rect=(6, 6, 0xFFE0E0E0))
    if index == 3:      # the font: 4x6 glyph boxes, maps 0 (plain) and 1 (selected)
        return make_sprite(4, 6, 'box', top_left=True)
    if 34 <= index <= 38:  # world backgrounds, a full playfield each
        return make_sprite(6, 6, 'blob', use_rect=(128, 148, WORLD_COLOURS[index - 34]), top_left=True)
    return make_sprite(10, 10, 'blob')   # gameplay slots: palette-tinted balls and pieces


# ---------------------------------------------------------------- levels (chunks 39..43, table 44)
LEVELS_PER_WORLD = [4, 7, 7, 7, 7]   # world 0: tutorial levels 0..3; worlds 1-4: 7 each


def raw_x(px):
    """Screen x to the stored value: (raw - 1000) / 2 * 2184 / 4096 = px."""
    return 1000 + round(px * 8192 / 2184)


def raw_y(py):
    return 1000 + round(py * 8192 / 1638)


def make_level(world, level):
    shooters = [(40, 88), (88, 88)] if (world, level) == (0, 1) else [(60, 88)]
    block = bytearray([1, len(shooters), 0])
    for x, y in shooters:
        block += struct.pack('>HHB', raw_x(x), raw_y(y), 0)
    block.append(len(shooters))                       # one switch pad on each shooter
    for team, (x, y) in enumerate(shooters):
        block += struct.pack('>HHB', raw_x(x), raw_y(y), team)
    # The path: in from the top left, round the screen edge, ending inside the loop.
    corners = [(-12, 12), (116, 12), (116, 128), (12, 128), (12, 44), (96 - 6 * level, 44)]
    block += bytes([3, len(corners) - 1, 0, 0])       # segments, checkpoints, zones
    for (x0, y0), (x3, y3) in zip(corners, corners[1:]):
        x1, y1 = x0 + (x3 - x0) / 3, y0 + (y3 - y0) / 3
        x2, y2 = x0 + 2 * (x3 - x0) / 3, y0 + 2 * (y3 - y0) / 3
        block += bytes([0, 0])                        # no checkpoints, no zones
        block += struct.pack('>4H', raw_x(x0), raw_y(y0), raw_x(x3), raw_y(y3))
        block += struct.pack('>4H', raw_x(x1), raw_y(y1), raw_x(x2), raw_y(y2))
    block.append(99)
    return bytes(block)


def make_world(world):
    out = bytearray([0, 0, LEVELS_PER_WORLD[world]])
    for level in range(LEVELS_PER_WORLD[world]):
        data = make_level(world, level)
        out += struct.pack('>H', len(data)) + data
    return bytes(out)


def make_object_table():
    # World count, then per world a level count and 4-byte offsets, then the records. Every
    # level points at the one record at offset 0: no backdrop, enemy or decoration objects.
    out = bytearray([len(LEVELS_PER_WORLD)])
    for count in LEVELS_PER_WORLD:
        out += bytes([count]) + bytes(4 * count)
    return bytes(out + bytes([0, 0, 0]))


# ---------------------------------------------------------------- sounds (45 + id, 39 of them)
SOUND_COUNT = 39
MUSIC_IDS = {0, 1, 10, 12, 14, 15}   # played through playMusic


def varlen(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7F)
    return bytes(out)


def make_midi(sound_id):
    note = 48 + sound_id
    ticks = 384 if sound_id in MUSIC_IDS else 24
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 100]) + varlen(ticks) + bytes([0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- named images
def png_chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def make_png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(w) for _ in range(h))   # filter 0, palette index 0
    # one stored deflate block, so the bytes do not depend on the zlib version
    idat = b'\x78\x01\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw
    idat += struct.pack('>I', zlib.adler32(raw) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + png_chunk(b'PLTE', bytes(rgb)) + png_chunk(b'IDAT', idat) + png_chunk(b'IEND', b''))


# ---------------------------------------------------------------- the index and the packs
def resources():
    """(index, pack, bytes) for every resource the game requests."""
    res = [(0, 0, make_texts())]
    for i in range(1, 39):
        pack = 1 if i <= 3 else 2 if i <= 20 else 3 if i <= 33 else 4
        res.append((i, pack, sprite_for(i)))
    for world in range(5):
        res.append((39 + world, 5, make_world(world)))
    res.append((44, 5, make_object_table()))
    for s in range(SOUND_COUNT):
        res.append((45 + s, 7 if s in MUSIC_IDS else 8, make_midi(s)))
    return res


def main():
    os.makedirs(OUT, exist_ok=True)
    res = resources()
    table = bytearray(11 * len(res))
    packs = {p: bytearray() for p in PACKS}
    ordinal = {p: 0 for p in PACKS}
    for index, pack, data in sorted(res):   # ascending index = the order of the requests
        table[11 * index:11 * index + 11] = struct.pack('>BBIIB', pack, ordinal[pack], len(data), len(packs[pack]), 0)
        ordinal[pack] += 1
        packs[pack] += data
    assert len(table) <= 960, 'the index is read 960 bytes at a time'
    files = {'0': bytes(table)}
    files.update((PACKS[p], bytes(packs[p])) for p in PACKS)
    files['menu_bg.png'] = make_png(128, 159, (16, 24, 48))     # drawn at 0,0 on the 128x159 screen
    files['world_map.png'] = make_png(128, 119, (16, 48, 24))   # fills rows 26..144 above the bar
    files['igp_new.png'] = make_png(24, 12, (200, 32, 32))      # promo badge, loaded but not drawn
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-16s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
