#!/usr/bin/env python3
"""Placeholder art, sounds and local pages. Run once from the repository root, no arguments:

    python3 tools/placeholders.py

Writes plain solid-shape PNGs (zlib + struct), short silent WAVs and three plain html pages.
It reads src/main/assets/item.csv and aroundVillage3..5.csv, and the map 1 and 2 village corners
from AroundVillageActivity / AroundVillage2Activity. A rerun first removes its own asset folders
(item, aroundVillage*, commander*) and overwrites its own files, so the result follows the CSVs.

Map convention: a map is W x H units (320 x 320, larger if a CSV corner lies outside); taps are
read in those units (px / density). around_map*.png is W x H px in res/drawable (mdpi, so W x H dp).
Overlays are drawn at the origin at bitmap size x density / 2, so each overlay is a full-map
image of 2W x 2H px with the village's quad (corners x 2) filled on transparent.
"""
import colorsys, math, os, re, shutil, struct, wave, zlib

RES, AS = 'src/main/res', 'src/main/assets'
JAVA = 'src/main/java/net/elvonex/myojiYayoi/'


def hexcol(c, a=255):
    return bytes([int(c[0:2], 16), int(c[2:4], 16), int(c[4:6], 16), a])


def outline(shape, w, h):
    if shape == 'rect':
        return [(0, 0), (w, 0), (w, h), (0, h)]
    if shape == 'diamond':
        return [(w / 2, 0), (w, h / 2), (w / 2, h), (0, h / 2)]
    if shape == 'tri':
        return [(w / 2, 0), (w, h), (0, h)]
    return [(w / 2 + w / 2 * math.cos(a * math.pi / 32), h / 2 + h / 2 * math.sin(a * math.pi / 32))
            for a in range(64)]  # circle / ellipse


def png(path, w, h, pts, col):
    """One filled polygon (even-odd scanline) in colour col (RGBA bytes) on transparent."""
    rows = []
    edges = list(zip(pts, pts[1:] + pts[:1]))
    for y in range(h):
        yc = y + 0.5
        xs = sorted(x0 + (yc - y0) * (x1 - x0) / (y1 - y0)
                    for (x0, y0), (x1, y1) in edges if (y0 <= yc) != (y1 <= yc))
        row = bytearray(w * 4)
        for a, b in zip(xs[::2], xs[1::2]):
            a, b = max(0, round(a)), min(w, round(b))
            if b > a:
                row[a * 4:b * 4] = col * (b - a)
        rows.append(b'\0' + bytes(row))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def solid(path, w, h, shape, col):
    png(path, w, h, outline(shape, w, h), hexcol(col))


# ---- res/drawable: name -> (width, height, shape, colour) ----
DRAWABLES = {
    'attack_back': (320, 480, 'rect', 'f5ecd0'), 'button_white': (96, 48, 'rect', 'f4f4f4'),
    'enemy': (64, 64, 'circle', '902020'), 'facebook': (48, 48, 'rect', '3b5998'),
    'twitter': (48, 48, 'circle', '1da1f2'), 'line': (48, 48, 'rect', '06c755'),
    'eboshi': (48, 48, 'tri', '202020'), 'office_rank25': (48, 48, 'circle', '7b3fa0'),
    'office_rank29': (48, 48, 'circle', 'c03030'), 'office_rank200': (48, 48, 'circle', '3060c0'),
    'tab_village1': (160, 48, 'rect', 'fff2b0'), 'tab_village2': (160, 48, 'rect', 'cfe0ff'),
    'tab_harvest2': (160, 48, 'rect', 'd8f0c0'),
    'ine0': (28, 32, 'tri', '50a040'), 'ine1': (28, 32, 'tri', 'b8d840'),  # normal, better
    'ine2': (28, 32, 'tri', 'e8b820'), 'ine3': (28, 32, 'tri', '705030'),  # good, damaged
    'ine4': (28, 32, 'tri', 'ff5020'),  # rare
    'man50': (50, 50, 'circle', '3070d0'), 'woman50': (50, 50, 'circle', 'e070a0'),
    'man100': (100, 100, 'circle', '3070d0'), 'woman100': (100, 100, 'circle', 'e070a0'),
    'star': (24, 24, 'diamond', 'f0c000'),
    'item84': (24, 24, 'diamond', 'a0a0a0'), 'item85': (24, 24, 'diamond', 'e09000'),
    'game_over1': (160, 120, 'rect', 'c09030'), 'game_over2': (160, 120, 'rect', '505050'),
    'game_over3': (160, 120, 'rect', '802020'),
    'unity1': (160, 120, 'circle', '4060a0'), 'unity2': (160, 120, 'circle', '40a060'),
    'unity3': (160, 120, 'circle', 'c08030'),
    'music_on': (48, 48, 'circle', '30b030'), 'music_off': (48, 48, 'circle', '909090'),
    'sanctuary': (120, 48, 'rect', 'e0e0e0'), 'sanctuary_on': (120, 48, 'rect', 'ffd060'),
    'ic_launcher': (96, 96, 'circle', 'd04020'), 'notification_transparent': (24, 24, 'circle', 'ffffff'),
    'special_seller_frame1': (96, 96, 'circle', 'f08020'),
    'special_seller_frame2': (96, 96, 'circle', 'f0d020'),
    'special_seller_frame3': (96, 96, 'circle', 'e03030'),
}
MAP_COLOURS = {1: 'c8d8a0', 2: 'b0d0c8', 3: 'd8c8a0', 4: 'c0c8e0', 5: 'e0c8c0'}
SOUNDS = ['chiheisen_wo_koete', 'coins', 'correct_answer2', 'ending', 'extracting_knife', 'hit01',
          'jump09', 'kendo_girls05', 'knocking_wood_door2', 'mugen_emaki', 'shippuu_jinrai',
          'special_seller']
KIND_COLOURS = {'1': 'f08030', '2': '6070a0', '4': 'a050c0', '5': 'd0b020'}
STATE_COLOURS = {'select': ('ffe000', 150), 'own': ('0060ff', 150), 'under': ('e02020', 150)}
PAGE = ('<!DOCTYPE html>\n<html lang="ja">\n<head>\n<meta charset="utf-8">\n'
        '<meta name="viewport" content="width=device-width, initial-scale=1">\n'
        '<title>{0}</title>\n</head>\n<body>\n<h1>{0}</h1>\n{1}\n</body>\n</html>\n')
PAGES = {
    'html/app/apps.html': ('アプリ', '<p>ほかのアプリのご案内は、いまはありません。</p>'),
    'html/gameStart2.html': (
        '弥生村のはじまり',
        '<p>海の向こうから稲作が伝わり、あなたの一族は小さな村を開きました。'
        '田を耕して稲を実らせ、村人を増やし、まわりの村と力を競いましょう。</p>\n'
        '<p><a href="gameStart.html">村作りをはじめる</a></p>'),
    'html/specialSeller/description.html': (
        '特売人について',
        '<p>特売人からは、アプリ内課金で購入するくじでめずらしいアイテムを手に入れることができます。</p>'),
}


def read_rows(name, sep):
    path = os.path.join(AS, name)
    if not os.path.exists(path):
        print('missing', path, '(skipped)')
        return []
    with open(path, encoding='utf-8-sig') as f:
        return [l.rstrip('\r\n').split(sep) for l in f if l.strip()]


def java_villages(name):
    """{id: corners} from the seeding switch: case N: then 8 assignments in the CSV corner order."""
    text = open(JAVA + name, encoding='utf-8').read()
    parts = re.split(r'case (\d+):', text)
    out = {}
    for i in range(1, len(parts), 2):
        nums = [int(v) for v in re.findall(r'\b\w+ = (\d+);', parts[i + 1])[:8]]
        if len(nums) == 8:
            out[int(parts[i])] = nums
    return out


def quad(c, s=1):  # corners tl, tr, bl, br -> outline tl, tr, br, bl
    return [(c[0] * s, c[1] * s), (c[2] * s, c[3] * s), (c[6] * s, c[7] * s), (c[4] * s, c[5] * s)]


def main():
    # res/drawable and the special_seller animation
    dr = os.path.join(RES, 'drawable')
    for name, (w, h, shape, col) in DRAWABLES.items():
        solid(os.path.join(dr, name + '.png'), w, h, shape, col)
    with open(os.path.join(dr, 'special_seller.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<animation-list xmlns:android='
                '"http://schemas.android.com/apk/res/android" android:oneshot="true">\n'
                + ''.join('    <item android:drawable="@drawable/special_seller_frame%d" '
                          'android:duration="300"/>\n' % i for i in (1, 2, 3))
                + '</animation-list>\n')
    # res/raw: a quarter second of silence, 8 kHz mono 16-bit
    os.makedirs(os.path.join(RES, 'raw'), exist_ok=True)
    for name in SOUNDS:
        with wave.open(os.path.join(RES, 'raw', name + '.wav'), 'wb') as w:
            w.setnchannels(1), w.setsampwidth(2), w.setframerate(8000)
            w.writeframes(b'\0\0' * 2000)
    # local pages
    for rel, (title, body) in PAGES.items():
        os.makedirs(os.path.dirname(os.path.join(AS, rel)), exist_ok=True)
        with open(os.path.join(AS, rel), 'w', encoding='utf-8') as f:
            f.write(PAGE.format(title, body))
    # asset folders this script owns: start clean
    for d in ['item', 'aroundVillage'] + ['aroundVillage%d' % n for n in range(2, 6)] + \
             ['commander%d' % n for n in range(3, 6)]:
        shutil.rmtree(os.path.join(AS, d), ignore_errors=True)
    # items: item/<kind>/<item_image>; buildings (kind 3) as 128x128 images whose lower half is
    # the 128x64 diamond of one grid tile (VillageView's size and tap test take a 64x64 dp image
    # with the tile at its bottom), also as item/3/<item_id>.png and item/2/<item_image>
    item = os.path.join(AS, 'item')
    tile(os.path.join(item, '3', '0.png'), 'a8d878')  # empty plot
    building_ids = {'73'}
    rows = [r for r in read_rows('item.csv', ',') if len(r) >= 7 and r[1].strip().isdigit()]
    for r in sorted(rows, key=lambda r: r[4] != '3'):  # buildings first, so kind 2 wins item/2
        iid, kind, image = r[1].strip(), r[4].strip(), r[6].strip()
        if kind == '3':
            building_ids.add(iid)
            for p in ('3/' + image, '2/' + image):
                building(os.path.join(item, p), iid)
        else:
            solid(os.path.join(item, kind, image), 48, 48, 'circle', KIND_COLOURS.get(kind, '808080'))
    for iid in building_ids:
        building(os.path.join(item, '3', iid + '.png'), iid)
    # maps and their overlays
    villages = {1: java_villages('AroundVillageActivity.java'), 2: java_villages('AroundVillage2Activity.java')}
    for n in (3, 4, 5):
        villages[n] = {int(r[0]): [int(float(v)) for v in r[4:12]]
                       for r in read_rows('aroundVillage%d.csv' % n, '\t')
                       if len(r) >= 12 and r[0].strip().isdigit()}
    for n, vs in villages.items():
        w = max([320] + [max(c[0::2]) for c in vs.values()])
        h = max([320] + [max(c[1::2]) for c in vs.values()])
        solid(os.path.join(dr, 'around_map%s.png' % ('' if n == 1 else n)), w, h, 'rect', MAP_COLOURS[n])
        folder = os.path.join(AS, 'aroundVillage' + ('' if n == 1 else str(n)))
        states = ('select', 'own', 'under') if n == 1 else ('select', 'under')
        for vid, c in vs.items():
            for st in states:
                name = '%d_%s.png' % (vid, st) if n == 1 else '%d_%d_%s.png' % (vid, n, st)
                png(os.path.join(folder, name), 2 * w, 2 * h, quad(c, 2), hexcol(*STATE_COLOURS[st]))
            if n >= 3:
                solid(os.path.join(AS, 'commander%d' % n, 'aroundVillageEnemy%d_%d.png' % (n, vid)),
                      96, 96, 'circle', colour_for(vid, 0.95, 0.5))
    print('done: %d items, villages %s' % (len(rows), {n: len(v) for n, v in villages.items()}))


def colour_for(iid, base, span):
    r, g, b = colorsys.hsv_to_rgb((base + (int(iid) * 37 % 100) / 100 * span) % 1, 0.55, 0.8)
    return '%02x%02x%02x' % (int(r * 255), int(g * 255), int(b * 255))


def tile(path, col):
    png(path, 128, 128, [(64, 64), (128, 96), (64, 128), (0, 96)], hexcol(col))


def building(path, iid):  # brown to orange hues, so no building looks like the green empty plot
    tile(path, colour_for(iid, 0.02, 0.12))


if __name__ == '__main__':
    main()
