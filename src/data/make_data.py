#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run from anywhere: python3 src/data/make_data.py).

Everything here is placeholder data in its plainest working form: blank art, text banks whose
strings are their own ids, nine identical straight courses, one event per course, identical cars;
the course a quick race starts on alone has one speed trap and one 3-D model (a triangle) by the road.
The pack format is the one ScreenFlusher reads (see the comment at the top of ScreenFlusher.java):
    u16 count, u32 offset[count + 1] (from the end of the table), entries = u8 tag + payload,
    tag 0 raw bytes, 1 short[], 2 int[], 3 int[][], 4 String[]; all big-endian.
Sprites inside the packs use PngSpriteFont's own little-endian format (notes/sprites.md section 3).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources')

# ---------------------------------------------------------------- the readable description

COURSES = 9             # "/11" and "/12" entries, one per course index curDir 0..8
SEGMENTS = 64           # cycleLength: segments in one lap, all straight and flat
LAPS = 3                # laps of each course's single event (layerA[..][0][8])
TARGET_TIME = 9000      # modeLevels: target time in 1/100 s (time trial, mission type 7)
PRIZE = 1000            # itemValues: the event's prize
COURSE_NAME_TEXT = 0    # text id of a course name (which ids the real names have is not known)
SKY_SPRITE = 136        # bossSprite, "/7" id of the far sky layer (an id nothing else loads)
PANEL_SPRITE = 137      # leftPanelIdx, "/7" id of the near background layer
ROAD_IMAGE = 0          # "/8" entry of the road texture
COLOURS = {             # the course's colour fields, in file order (meaning of most is unknown)
    'c8': 0x2E8B2E, 'c9': 0x267326, 'discarded': 0x000000, 'fog_near': 0x7090B0,
    'c11': 0x606060, 'fog': 0xA0C0E0, 'c13': 0x808080, 'discarded2': 0x000000,
    'tint': 0xFF2020, 'panel': 0x404040, 'c15': 0xFFFFFF,
}

QUICK_COURSE = 8        # the course a quick race starts on: curDir of the first track in the track list
                        # (boardLayoutB row 1), the only one a new game has unlocked (entryTable[1])
TRAP = (1, SEGMENTS // 2, 60)   # its one speed trap (levelData: lap, segment, speed in km/h): lap 1 (the grid
                        # is on lap 0, before segment 0), mid-lap, 60 km/h
MODEL_TILE = 0x3000     # its one 3-D model: object tile 0x3000 + model 0 on every segment, so one is always in view
MODEL_TRIANGLE = [(500, 0, 0), (900, 0, 0), (700, 500, 0)]   # the model's one part, a triangle of colour 0
                        # (black): vertices (x, height, weight of the next segment / 1024), upright right
                        # of the road (half width 400); every course has it, the checkpoints are drawn with it
CHECKPOINTS = [(1, 16), (1, 32), (1, 48)]   # each course's checkpoint objects (animFrames: lap, segment; model 0
                        # at the road's edge), which the missions of match kinds 4 and 5 count

CAR_MODELS = 26         # "/3": modelId = word 2 of the 26 car records (FontBank productTable), 0..25
CAR = {                 # one car model, used for all of them
    'top_kmh': 250, 'gear_kmh': [60, 100, 140, 180, 220, 250], 'gear_ms': [800, 1000, 1200, 1400, 1600, 1800],
    'final_drive': 4, 'shift_scale': 256, 'handling': 128,
    'dimensions': [60, 60, 60, 60, 60, 82, 60, 60, 60, 60, 60, 25],   # last one is read x10
}

MAP_ITEMS = COURSES     # "/5" career map: one item per course
MAP_BACKGROUND = 126    # sprites2 ids the map draws with; both loaded before the map is read
MAP_PATH = 127
GOAL_TABLES = 27        # "/2" entries 0..26: int[] mission goal targets (goalTargets = entry matchOption:
                        # matchTable column 5 holds 6 to 26 or -1, its start value is 0)
LAP_TABLE = 5           # but entry 5: the int[][] dataTable (race loader, laps of the stages of curDir 5)
GOAL_VALUES = [3] * 8
TEXT_IDS = 523          # every text bank holds ids 0..522 (the highest id in the code is 522)
TEXT_BANKS = 4          # "/1" banks 0..3
SPRITES = 154           # "/7" ids 0..153
ART_FRAMES = 20         # image frames of each "/7" sprite (the race caches frames 1 of 112, 0..18 of 108)
ART_TOP = -4            # y of a "/7" frame's top against the point it is drawn at: half of it hangs above
                        # (MicroEmulator's drawRGB throws on a frame reaching past a screen edge: the HUD
                        # draws at y 4, road sprites stand on their point near the bottom)
FRAME_SPRITES = 123     # "/10" ids 0..122
SOUNDS = 22             # "/0" and "/6" clips 0..21 (Cursor.init(22))

# Texts the code formats with formatArgs: id -> number of arguments ("%s0".."%sN-1").
FORMATTED = {70: 4, 71: 3, 72: 3, 73: 4, 74: 4, 75: 4, 76: 2, 77: 2,
             175: 1, 184: 2, 198: 2, 199: 2, 203: 1, 204: 1, 210: 2, 241: 1, 242: 1,
             264: 1, 265: 1, 266: 1, 267: 1, 289: 1, 290: 1, 291: 1, 292: 1, 349: 1}

# ---------------------------------------------------------------- writers


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def le(fmt, *values):
    return struct.pack('<' + fmt, *values)


def pack(entries):
    """entries: list of (tag, payload bytes)."""
    offsets, offset = [], 0
    for tag, payload in entries:
        offsets.append(offset)
        offset += 1 + len(payload)
    offsets.append(offset)
    out = be('H', len(entries)) + b''.join(be('i', o) for o in offsets)
    return out + b''.join(bytes([tag]) + payload for tag, payload in entries)


def raw(payload):
    return (0, payload)


def shorts(values):
    return (1, be('H', len(values)) + b''.join(be('h', v) for v in values))


def ints(values):
    return (2, be('H', len(values)) + b''.join(be('i', v) for v in values))


def int_rows(rows):
    return (3, be('H', len(rows)) + b''.join(ints(r)[1] for r in rows))


def strings(texts):
    out = be('H', len(texts))
    for t in texts:
        b = t.encode('utf-8')
        out += be('H', len(b)) + b
    return (4, out)


def sprite(glyphs, steps, anims, palettes, advance=6, frame_count=1, top=-8):
    """A blank sprite: `frame_count` transparent 8x8 image frames. Glyph 0 has three parts carrying the font
    metrics (ascent 8, descent 2, line spacing 1); every other glyph is one part whose x, the
    advance width of a font glyph, is `advance`. Every animation is one step of glyph 0 lasting
    100; the step table is longer than that so a step index run past the end stays in it."""
    frames = le('H', frame_count) + bytes([0, 8, 8]) * frame_count
    # (art sprites pass advance=0 and top=ART_TOP, see there)
    parts = [(0, advance, top), (0, advance, 2), (0, advance, 3), (0, advance, top)]
    part_bytes = le('H', len(parts)) + b''.join(bytes([f]) + le('hh', x, y) + b'\0' for f, x, y in parts)
    glyph_bytes = le('H', glyphs) + bytes([3, 0]) + le('H', 0)
    glyph_bytes += b''.join(bytes([1, 0]) + le('H', 3) for _ in range(glyphs - 1))
    step_bytes = le('H', steps) + bytes([0, 100, 0, 0, 0]) * steps
    anim_bytes = le('H', anims) + (bytes([1, 0]) + le('H', 0)) * anims
    # palettes of one colour, 0x7C1F: transparent magenta, read as 0xF800F8 (kept by createSprite)
    pal = le('HBB', 0x5515, palettes, 1) + le('H', 0x7C1F) * palettes
    pixels = le('H', 0x64F0) + (le('H', 1) + bytes([63])) * frame_count   # per frame one run of 64 pixels of colour 0
    body = frames + part_bytes + glyph_bytes + step_bytes + anim_bytes + pal + pixels
    return b'\0\0' + le('I', 6 + len(body)) + body


def glyph_map():
    """setGlyphMap table: 256 buckets, char c (ch % 256) -> glyph c; control chars -> glyph 1."""
    table = [256]
    for c in range(256):
        table += [c, c if c >= 32 else 1]
    return table


def png(width, height, rgb):
    """A one-colour opaque PNG."""
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


def midi(ticks):
    """A silent format-0 MIDI file: tempo 120 bpm, 96 ticks a beat, end of track after `ticks`."""
    def vlq(n):
        out = [n & 0x7f]
        while n > 0x7f:
            n >>= 7
            out.insert(0, (n & 0x7f) | 0x80)
        return bytes(out)
    track = b'\0\xff\x51\x03\x07\xa1\x20' + vlq(ticks) + b'\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


def colour(rgb):
    return bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255])


def course(k):
    """One "/11" entry, in the order FontBank's loadModelData reads it."""
    c = COLOURS
    b = bytes([0])                                            # imageIds[7]
    b += colour(c['c8']) + colour(c['c9']) + colour(c['discarded'])
    b += colour(c['fog_near']) + colour(c['c11']) + colour(c['fog']) + colour(c['c13'])
    b += be('H', 0)                                           # modelFlags
    b += bytes([ROAD_IMAGE, 0])                               # imageIds[2] (road image), [3]
    b += be('HHH', 100, 0, 1400)                              # stepPixels (not 0), no fade in, no fade out
    b += be('HH', 400, 100)                                   # road half width, spanDepth
    b += bytes([4 << 4])                                      # high nibble: 4 lanes (2..15)
    b += colour(c['discarded2']) + colour(c['tint']) + colour(c['panel']) + colour(c['c15'])
    b += bytes([0])                                           # bladeCount
    b += be('H', 1) + bytes([0, 1, 2])                        # polyGroupCount, no pairs, one part: a triangle
    b += b''.join(be('hhh', *v) for v in MODEL_TRIANGLE) + be('H', 0)   # its vertices, flags
    b += be('H', 0)                                           # paletteCount
    b += bytes([1])                                           # lightCount: one roadside style (segmentLeft/Right 0)
    b += colour(c['c8']) + colour(c['c9'])                    # its two colours, even and odd segments
    b += bytes([0, 0]) + be('H', 0) + bytes([0, 0, 0, 0])     # its other fields (read, not used by the road)
    b += be('H', 0)                                           # markerCount
    b += be('H', SEGMENTS) + bytes([1])                       # cycleLength, spanCount
    b += bytes([PANEL_SPRITE, 0]) + be('h', 0)                # leftPanelIdx, its palette, leftPanelW
    b += bytes([30, 45, 60])                                  # thresholds in seconds
    b += (bytes([0]) + be('H', 0)) * SEGMENTS                 # curve, pitch and flags
    b += be('H', 0) + be('H', 0)                              # pathPoints, colorRanges
    b += bytes([0, 0]) * SEGMENTS                             # left, right
    b += bytes([0]) * SEGMENTS                                # kinds
    b += be('H', MODEL_TILE if k == QUICK_COURSE else 0) * SEGMENTS   # object tiles (spanCount per segment)
    b += bytes([0]) * SEGMENTS + bytes([0]) * SEGMENTS        # styles, heights
    b += bytes([SKY_SPRITE, 0]) + be('h', 0)                  # bossSprite, rightPanelX, heading
    b += be('h', 0) + be('h', 0)                              # trigger zones, block zones
    return b


def levels(k):
    """One "/12" entry: one record and one event (no extra tables; checkpoints; a speed trap on QUICK_COURSE)."""
    b = bytes([1])
    b += be('H', COURSE_NAME_TEXT) + bytes([LAPS]) + be('H', 0) + be('i', PRIZE) + be('h', 0) + be('H', 0)
    b += be('i', TARGET_TIME)
    b += bytes([1])
    b += bytes([0]) + be('HHH', 0, 0, 0) + bytes([0, 0, 0, 0, LAPS])
    b += bytes([0, len(CHECKPOINTS)])
    b += b''.join(bytes([0]) + be('h', 0) + bytes([lap]) + be('hh', segment, 0) for lap, segment in CHECKPOINTS)
    if k == QUICK_COURSE:
        b += bytes([1, TRAP[0]]) + be('hhh', TRAP[1], TRAP[2], 0)
    else:
        b += bytes([0])
    return b


def career_map():
    """"/5" entry 0: map sprites, one item per course (frame, name text, course, selected frame),
    the other items listed, a stride x stride grid of empty path cells, no path pieces."""
    items = []
    for k in range(MAP_ITEMS):
        items += [k, COURSE_NAME_TEXT, k, k]
    others = [MAP_ITEMS] * (MAP_ITEMS - 1)
    cells = [0, 0, 0] * (MAP_ITEMS * MAP_ITEMS)
    values = [MAP_BACKGROUND, MAP_PATH, len(items)] + items + [len(others)] + others + [len(cells)] + cells + [0]
    return b''.join(be('i', v) for v in values)


def car_model():
    c = CAR
    b = be('H', c['top_kmh'])
    b += bytes([len(c['gear_kmh'])]) + b''.join(be('H', v) for v in c['gear_kmh'])
    b += bytes([len(c['gear_ms'])]) + b''.join(be('H', v) for v in c['gear_ms'])
    b += be('HH', c['final_drive'], c['shift_scale']) + bytes([c['handling']]) + bytes(c['dimensions'])
    return b


def text(i):
    return str(i) + ''.join(' %%s%d' % a for a in range(FORMATTED.get(i, 0)))


def main():
    os.makedirs(OUT, exist_ok=True)
    art = sprite(128, 16, 16, 16, advance=0, frame_count=ART_FRAMES, top=ART_TOP)
    font = sprite(256, 16, 16, 16)
    clip = midi(96)
    files = {
        '0': pack([raw(clip)] * SOUNDS),
        '1': pack([strings([text(i) for i in range(TEXT_IDS)])] * TEXT_BANKS),
        '2': pack([int_rows([[1] * MAP_ITEMS] * MAP_ITEMS) if e == LAP_TABLE else ints(GOAL_VALUES)
                   for e in range(GOAL_TABLES)]),
        '3': pack([raw(car_model())] * CAR_MODELS),
        '4': pack([raw(font)] * 4 + [shorts(glyph_map())] * 4),
        '5': pack([raw(career_map())]),
        '6': pack([raw(clip)] * SOUNDS),
        '7': pack([raw(art)] * SPRITES),
        '8': pack([raw(png(64, 16, (96, 96, 96)))]),
        '10': pack([raw(sprite(4, 1, 1, 1))] * FRAME_SPRITES),
        '11': pack([raw(course(k)) for k in range(COURSES)]),
        '12': pack([raw(levels(k)) for k in range(COURSES)]),
        'mm': midi(384),
        'last': png(240, 320, (0, 0, 0)),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
