#!/usr/bin/env python3
"""Writes the game's placeholder content into src/main/resources: blank images at the sizes the
code assumes and the plainest tables, maps and scripts in the layouts the loaders read.
Run from the project root: python3 tools/make_data.py"""
import json, os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
with open(os.path.join(ROOT, '..', 'java', 'GameScreen.java'), encoding='utf-8') as f:
    GAME_SCREEN = f.read()


def table(name):
    """The values of one of GameScreen's array constants: its codex and breeding tables."""
    body = re.search(r'\b%s\[\] = \{(.*?)\};' % name, GAME_SCREEN, re.S).group(1)
    return json.loads('[%s]' % body)


def out(path, data):
    p = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def png_strip(path, w, h, colours):
    """Frames of w x h side by side, each a framed block of its colour."""
    rows = b''
    for y in range(h):
        row = bytearray(b'\0')
        for c in colours:
            dark = tuple(v // 2 for v in c)
            for x in range(w):
                row += bytes(dark if x in (0, w - 1) or y in (0, h - 1) else c)
        rows += bytes(row)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    out(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(colours), h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def png(path, w, h, rgb):
    """A solid rectangle of one colour with a darker one-pixel frame."""
    png_strip(path, w, h, [rgb])


class W:
    """Big-endian writer in java.io.DataOutputStream's layout."""
    def __init__(self):
        self.b = bytearray()
    def s1(self, *v):
        for x in v: self.b += struct.pack('>b', x)
        return self
    def u1(self, *v):
        for x in v: self.b += struct.pack('>B', x)
        return self
    def s2(self, *v):
        for x in v: self.b += struct.pack('>h', x)
        return self
    def u2(self, *v):
        for x in v: self.b += struct.pack('>H', x)
        return self
    def s4(self, *v):
        for x in v: self.b += struct.pack('>i', x)
        return self
    def s8(self, *v):
        for x in v: self.b += struct.pack('>q', x)
        return self
    def utf(self, s):
        e = s.encode('utf-8')
        self.b += struct.pack('>H', len(e)) + e
        return self
    def save(self, path):
        out(path, bytes(self.b))


# Title screen
for i, c in enumerate([(200, 60, 60), (60, 160, 60), (60, 60, 200)]):
    png('/logo_%d.png' % (i + 1), 240, 320, c)
png('/cover.png', 240, 320, (40, 70, 120))
png('/cc.png', 240, 40, (90, 60, 30))


# Sprites: one row of frames of w x h in the image, each drawn with its anchor at the bottom
# centre; anims lists, per animation, the frame numbers it shows.
def sprite(name, w, h, frames, anims, colour=None, anchor_y=None):
    ay = -h if anchor_y is None else anchor_y
    d = W().s2(0, 0).s4(frames)
    for i in range(frames):
        d.s4(i * w, 0, w, h)
    d.u1(frames)
    for i in range(frames):
        d.u1(0, 0).u1(1).u2(i, 0).s2(-(w // 2), ay)
    d.u1(len(anims))
    for a in anims:
        d.u1(0).u1(len(a))
        for f in a:
            d.b += struct.pack('<H', f)
        d.s2(0, 0)
    d.save('/%s.bin' % name)
    if colour:
        strip = []
        for i in range(frames):
            strip.append(tuple(max(0, c - 40 * (i % 2)) for c in colour))
        png_strip('/%s.png' % name, w, h, strip)


# Walkers: 0-3 standing (up, down, left, right), 4-7 walking, 8-11 on the skateboard.
WALK = [[0]] * 4 + [[0, 0, 1, 1]] * 4 + [[0, 1]] * 4
sprite('hero', 16, 16, 2, WALK, (60, 120, 230))
sprite('pet', 16, 16, 2, WALK, (230, 180, 40))
sprite('npc', 16, 16, 2, WALK, (200, 60, 160))
sprite('loading', 16, 16, 2, [[0, 0, 1, 1]], (240, 240, 240), 0)
sprite('emote', 12, 12, 1, [[0] * 6] * 5, (255, 255, 255))
for name in ('door_0', 'door_1', 'script'):
    sprite(name, 16, 16, 1, [[0]])


def scene(map_id, names, objects):
    """u2 0 (no offset table), then the object section that MapObject.loadAll reads."""
    d = W().u2(0).u1(len(names))
    for n in names:
        d.utf(n)
    d.u2(len(objects))
    for o in objects:
        d.u1(names.index(o['name'])).s2(o['x'], o['y']).u1(o.get('layer', 0), o.get('anim', 1))
        d.s2(o.get('link', -1), o.get('target', -1), o.get('dest', -1))
        d.s1(*o.get('hit', (-6, -10, 5, -1)))
    d.save('/scenes/%d.bin' % map_id)


def tilemap(map_id, w, h, tileset, ground, flags):
    """ground(x, y) gives the tile of layer 0 and flags(x, y) 1 for a wall; layer 1 is empty."""
    d = W().u2(0).s8(0, 0).u1(tileset, 0).u2(w, h).u1(16, 16)
    for y in range(h):
        for x in range(w):
            d.s2(ground(x, y))
    d.s2(*([-1] * (w * h)))
    for y in range(h):
        for x in range(w):
            d.s1(flags(x, y))
    d.save('/maps/%d.bin' % map_id)


# Tileset: 0 grass, 1 wall, 2 floor, 3 tall grass (encounters).
png_strip('/tile1_0.png', 16, 16, [(70, 160, 70), (120, 120, 120), (170, 140, 100), (30, 110, 40)])

# Map 78: a walled field with an exit gap at the top, a wall block, and tall grass below.
def wall78(x, y):
    if y == 0 and x in (9, 10):
        return 0
    if x in (0, 19) or y in (0, 23):
        return 1
    return 1 if 3 <= x <= 6 and 3 <= y <= 5 else 0
tilemap(78, 20, 24, 5, lambda x, y: 1 if wall78(x, y) else (3 if y >= 16 else 0), wall78)
NAMES = ['hero', 'pet', 'npc', 'door_0', 'door_1', 'tile1_0.png', 'script']
scene(78, NAMES, [
    dict(name='hero', x=160, y=200),
    dict(name='pet', x=160, y=200),
    dict(name='door_0', x=144, y=0, anim=0, target=1, dest=79, hit=(0, 0, 31, 15)),
    dict(name='door_1', x=160, y=48, anim=1, target=1, hit=(0, 0, 0, 0)),
    dict(name='npc', x=96, y=136, link=2001, hit=(-7, -14, 6, -1)),
    dict(name='npc', x=240, y=136, link=2002, hit=(-7, -14, 6, -1)),
])

# Map 79: the village, entered from map 78's top exit; its bottom exit leads back.
def wall79(x, y):
    if y == 20 and x in (9, 10):
        return 0
    return 1 if x in (0, 19) or y in (0, 20) else 0
tilemap(79, 20, 21, 5, lambda x, y: 1 if wall79(x, y) else 2, wall79)
# The town's facilities stand in two rows, each keeper reached from its left side: shop 2004,
# inn 2005, storage 2006, lottery 2011 at y 208; breeding 2007, item fusion 2008, skill study 2009,
# wishing pool 2010 at y 128.
FACILITIES = [(64, 208, 2004), (128, 208, 2005), (192, 208, 2006), (256, 208, 2011),
              (64, 128, 2007), (128, 128, 2008), (192, 128, 2009), (256, 128, 2010)]
scene(79, NAMES, [
    dict(name='hero', x=160, y=300),
    dict(name='pet', x=160, y=300),
    dict(name='door_0', x=144, y=320, anim=1, target=1, dest=78, hit=(0, 0, 31, 15)),
    dict(name='door_1', x=160, y=300, anim=0, target=1, hit=(0, 0, 0, 0)),
    dict(name='npc', x=48, y=280, link=2003, hit=(-7, -14, 6, -1)),
] + [dict(name='npc', x=x, y=y, link=link, hit=(-7, -14, 6, -1)) for x, y, link in FACILITIES]
  + [dict(name='npc', x=272, y=280, link=2012, hit=(-7, -14, 6, -1))])

# Domain 0: no bonus rows, a name and a line of information.
W().s2(0).utf('新手领域').utf('没有特别的效果').s2(0).save('/domain/dm0.bin')

# Monsters: ids 0..51 in one table. Stats at a level are (base + growth * rank / 5) * level / 50.
# id: (name, element, attack, defense, speed, hp, mp, magic, picture); growth is a fifth of base.
# The codex's monsterNames name ids row * 10 + stage; the rows are 风, 雷, 地, 火 and 水, the
# elements 0, 1, 2, 4 and 3 of GameState's element names. Stats grow by half the first stage's
# with each stage, and a row shares its picture.
MONSTERS = {51: ('小龙', 5, 1000, 500, 400, 4000, 1000, 800, 0)}
for i, name in enumerate(table('monsterNames')):
    if name:
        row, stage = divmod(i, 10)
        stats = [v * (stage + 1) // 2 for v in (300, 200, 250, 800, 400, 300)]
        MONSTERS[i] = (name, [0, 1, 2, 4, 3][row], *stats, row)
d = W()
for i in range(52):
    name, elem, atk, df, spd, hp, mp, mag, pic = MONSTERS.get(i, ('怪兽', 5, 400, 250, 250, 1000, 500, 400, 1))
    d.s2(i).utf(name).s2(elem)
    for base in (atk, df, spd, hp, mp, mag):
        d.s2(base, base // 5)
    d.s2(0, pic)
d.save('/mosters/mdata.bin')
# Starting skills by monster (5 entries of skill, rate %, level): 1 撞击 for all, 2 治愈 and 3 毒雾
# for the main monster.
d = W()
for i in range(52):
    entries = [(1, 100, 0), (2, 100, 0), (3, 100, 0)] if i == 51 else [(1, 100, 0)]
    entries += [(0, 0, 0)] * (5 - len(entries))
    for e in entries:
        d.s2(*e)
d.save('/mosters/smdata.bin')
# Breeding, /makem/<father id>.bin: six child ids, then six required items, both indexed by the
# mother's element. Each codex recipe (its father in recipeFathers, mother's element in
# recipeMotherElements, material in recipeMaterials) gives its child with the material's item,
# or with any item or none where it names any item (-1); without the material the code makes the
# child father - 1. A mother of an element no recipe names gives the father's own kind. One file
# for each id a party monster can have (0-50; the main monster 51 is never a parent), so breeding
# never asks the game server for a file.
MATERIAL = 96  # the item id of materialNames[0]; the others follow it
MAKEM = {f: ([f] * 6, [-1] * 6) for f in range(51)}
for child, (f, e, m) in enumerate(zip(table('recipeFathers'), table('recipeMotherElements'), table('recipeMaterials'))):
    if f != -99:
        MAKEM[f][0][e] = child
        MAKEM[f][1][e] = MATERIAL + m if m >= 0 else -1
for f, (children, materials) in MAKEM.items():
    W().s2(*children).s2(*materials).save('/makem/%d.bin' % f)
# Item fusion, /makei/<monster id>.bin: the bonuses to attack, defence, speed, life, magic and
# magic attack the monster gives the equipment, each becoming v * level / 50 + 1.
for m in range(51):
    W().s2(25, 0, 0, 50, 0, 0).save('/makei/%d.bin' % m)
for pic, c in enumerate([(230, 180, 40), (120, 200, 80), (150, 120, 90), (230, 90, 40), (80, 140, 230)]):
    png('/mpic/s%d_0.png' % pic, 48, 48, c)
    png('/mpic/s%d_1.png' % pic, 48, 48, tuple(v * 3 // 4 for v in c))

# Skills: name, description, power, type (0 hurt, 1 heal), target (0 one foe, 1 all foes,
# 4 self), MP cost, element, % chance and turns of the status it adds (status -1: none).
SKILLS = [
    ('撞击', '全力撞向一个敌人。', 10, 0, 0, 2, 5, 0, 0, -1),
    ('撞击', '全力撞向一个敌人。', 10, 0, 0, 2, 5, 0, 0, -1),
    ('治愈', '恢复自己的体力。', 20, 1, 4, 3, 5, 0, 0, -1),
    ('毒雾', '让一个敌人中毒三回合。', 6, 0, 0, 3, 5, 100, 3, 1),
    ('火球', '用火焰攻击所有敌人。', 12, 0, 1, 4, 4, 0, 0, -1),
]
d = W()
for name, desc, level, typ, slot, mp, elem, rate, turns, status in SKILLS:
    d.utf(name).utf(desc).s2(level, typ, slot, mp, 0, elem, rate, turns, status, -1, -1, 0, 0, 0)
d.save('/skills/skill.bin')
# Statuses: two names, then cost, the flags can't-attack, can't-cast, can't-do-either, healing,
# drains (0 = true), element override (9 none), hp and mp per turn, their caps, the attack,
# defence, magic and speed boosts, reflect kind and share.
d = W()
d.utf('无').utf('无').s2(0, 1, 1, 1, 1, 1, 9, 0, 0, 9999, 9999, 0, 0, 0, 0, 0, 0)
d.utf('中毒').utf('每回合损失体力').s2(0, 1, 1, 1, 1, 1, 9, -3, 0, 9999, 9999, 0, 0, 0, 0, 0, 0)
d.save('/skills/bskill.bin')
# AI profiles by personality: heal first, random target, 30% skills, 30% heals.
for i in range(11):
    W().s2(2, 0, 0, 30, 30).save('/ai/ai%d.bin' % i)

# Items: id: (name, price, power, element, category, durability, description). Categories:
# 0 weapon, 1 armour, 2-3 usable in battle, 4 usable on the map, 5 material.
ITEMS = {
    1: ('木剑', 50, 5, 5, 0, 30, '普通的木剑。'),
    2: ('皮甲', 50, 5, 5, 1, 30, '普通的皮甲。'),
    116: ('龙鳞', 30, 0, 5, 5, 0, '珍贵的材料。'),
    117: ('怪兽蛋', 40, 0, 5, 5, 0, '扔进许愿池里会孵出怪兽。'),
    121: ('灵魂球', 10, 5, 5, 2, 0, '用来收服受伤的怪兽。'),
    141: ('药水', 10, 20, 5, 2, 0, '恢复二十点体力。'),
    146: ('魔法水', 10, 10, 5, 2, 0, '恢复十点魔法。'),
    200: ('回城魔杖', 20, 0, 5, 4, 0, '回到最近的城镇。'),
    201: ('滑板', 20, 0, 5, 4, 0, '快速移动，不会遇到敌人。'),
    204: ('寻门雷达', 20, 0, 5, 4, 0, '显示附近的出口。'),
    205: ('寻人雷达', 20, 0, 5, 4, 0, '显示附近的人。'),
    206: ('魂球', 20, 0, 5, 5, 0, '合成怪兽时需要。'),
    # The ticket keeps its six numbers in its own bonus fields, so like equipment (category 1)
    # each ticket has a slot of its own; the lottery keeper lists only categories 0 and 1.
    207: ('彩票', 10, 0, 5, 1, 0, '刮开看看能不能中奖。'),
}
for i, name in enumerate(table('materialNames')):
    ITEMS[MATERIAL + i] = (name, 20, 0, 5, 5, 0, '培育怪兽时需要的材料。')
d = W()
for i in range(max(ITEMS) + 1):
    if i not in ITEMS:
        d.s2(9999)
        continue
    name, price, power, elem, cat, dur, desc = ITEMS[i]
    d.s2(i).utf(name).s2(price, power, elem, cat, dur, 0).utf(desc)
d.save('/items/item.bin')

# Map 79 has no encounter zones.
W().s2(0).save('/mmp/79.bin')
# Encounters on map 78: the tall grass, one or two of the stage-1 monsters 1, 11 and 21 at level
# 1-2, which drop potions and balls.
W().s2(1).s2(16, 256, 303, 367, 1, 2, 5, 50, 1, 2, 1, 11, 21, 141, 121, -1, 141, 30, 30, 0, 10).save('/mmp/78.bin')

# Battle art: ground and sky for tileset 0, digit strips, and the battle sprites.
png('/fbg1_0.png', 240, 120, (90, 150, 70))
png('/fbg1_1.png', 240, 120, (120, 170, 230))
png('/num0.png', 160, 16, (255, 255, 255))
for i in (1, 2, 3):
    png('/num%d.png' % i, 120, 12, [(255, 80, 80), (80, 255, 80), (80, 80, 255)][i - 1])
sprite('fui', 24, 24, 1, [[0]] * 11, (250, 220, 120))
sprite('arrow', 12, 12, 1, [[0]], (255, 255, 0))
sprite('buff', 10, 10, 1, [[0]] * 2, (200, 80, 200))
sprite('mhit', 16, 16, 1, [[0, 0, 0]] * 3, (255, 255, 255))
sprite('phit', 16, 16, 1, [[0, 0, 0]], (255, 200, 0))
sprite('shou', 16, 16, 1, [[0] * 8], (230, 40, 40))
sprite('skill_0', 32, 32, 1, [[0] * 6] * 2, (255, 140, 0))
png('/heads/hpic1.png', 40, 40, (200, 170, 140))
png('/heads/hpic3.png', 40, 40, (140, 170, 200))
png('/star.png', 12, 12, (255, 220, 0))
png('/circlemark.png', 36, 36, (0, 0, 0))


# Scripts: records of type, block depth, A, B, C, D, K, V; a 0 byte ends the file.
def script(path, lines):
    d = W()
    for l in lines:
        op, depth = l[0], l[1]
        nums = [v for v in l[2:] if isinstance(v, int)]
        texts = [v for v in l[2:] if isinstance(v, str)]
        d.s1(op, depth).s2(*(nums + [0] * (4 - len(nums)))).utf((texts + ['', ''])[0]).utf((texts + ['', ''])[1])
    d.s1(0)
    d.save(path)


# Map init: the skateboard key is allowed (variable 1020), the name banner and the map's track.
script('/script/minit.bin', [
    (8, 0, 1020, 2, 1),
    (59, 0, -1, 2, 78), (51, 1, '新手平原'), (53, 1, 7), (60, 1),
    (59, 0, -1, 2, 79), (51, 1, '宁静村'), (53, 1, 7), (60, 1),
])
# Old man: offers a gift once (variable 100: 0 new, 2 just given, 1 given before).
script('/script/2001.bin', [
    (59, 0, 100, 2, 1), (1, 1, -1, '老人', '路上小心，年轻的驯兽师。'), (60, 1),
    (59, 0, 100, 2, 0), (1, 1, -1, '老人', '你要去冒险吗？我送你些东西吧。'), (39, 1, '收下', '不用了'),
    (14, 1, 141, 3), (16, 1), (14, 1, 121, 3), (16, 1), (8, 1, -1, 0, 100),
    (1, 1, -1, '老人', '拿着药水、灵魂球和一百金钱。'), (8, 1, 100, 2, 2), (8, 1, 9999, 2, 1), (60, 1),
    (59, 0, 100, 2, 0), (1, 1, -1, '老人', '那好吧，需要时再来找我。'), (60, 1),
    (59, 0, 100, 2, 2), (8, 1, 100, 2, 1), (60, 1),
])
# Girl: answers by the old man's variable.
script('/script/2002.bin', [
    (59, 0, 100, 1, 1), (1, 1, -1, '少女', '去和左边的老人说说话吧。'), (60, 1),
    (59, 0, 100, 2, 1), (1, 1, -1, '少女', '南边的草丛里有野生怪兽。'), (60, 1),
])

# Fortune teller: tells the secret and gives gold only once paid (event 55).
script('/script/2003.bin', [
    (1, 0, -1, '算命先生', '付费就告诉你一个秘密。'), (55, 0),
    (1, 0, -1, '算命先生', '秘密就是：多和老人聊天。'), (8, 0, -1, 0, 500),
])

# The town's facilities (map 79), each keeper's words and then the event that opens it.
# Shop: clears the stock (23), lists potion, equipment, dragon scale, egg, the two paid-skill
# items, radars, soul ball and ticket (14 then 24), trades (25).
def shop(path, keeper, words, stock):
    script(path, [(1, 0, -1, keeper, words), (23, 0)]
           + [l for i in stock for l in ((14, 0, i, 1), (24, 0))] + [(25, 0)])
shop('/script/2004.bin', '商人', '欢迎光临，看看需要什么吧。', [141, 1, 2, 116, 117, 200, 201, 204, 205, 206, 207])
# Material seller, in the fortune teller's row at the far right and reached from its left: the 20
# breeding materials.
shop('/script/2012.bin', '材料商', '培育怪兽的材料，这里都有。', range(MATERIAL, MATERIAL + 20))
# Inn: a night for 20 gold.
script('/script/2005.bin', [(1, 0, -1, '旅店老板', '住一晚只要二十金钱。'), (52, 0, 20)])
# Monster storage.
script('/script/2006.bin', [(1, 0, -1, '仓库管理员', '带不下的怪兽可以寄存在我这里。'), (43, 0)])
# Breeding, and script 14, which the game runs before each breeding.
script('/script/2007.bin', [(1, 0, -1, '培育师', '一对怪兽加上合适的材料，可以培育出新的怪兽。'), (26, 0)])
script('/script/14.bin', [(1, 0, -1, '系统', '培育开始了。')])
# Item fusion: a monster's power goes into a piece of equipment.
script('/script/2008.bin', [(1, 0, -1, '合成师', '让怪兽的力量融进你的装备吧。'), (27, 0)])
# Skill study: clears the list (23), offers 毒雾 for 30 and 火球 for 50 (41), teaches (42).
script('/script/2009.bin', [(1, 0, -1, '技能导师', '想让怪兽学会新的技能吗？'), (23, 0),
                            (41, 0, 3, 30), (41, 0, 4, 50), (42, 0)])
# Wishing pool.
script('/script/2010.bin', [(1, 0, -1, '小新', '向许愿池里扔点东西吧，也许会有好事发生。'), (33, 0)])
# Lottery: exchanges a scratched ticket; the prizes are the server's /script/1.gz to 4.gz.
script('/script/2011.bin', [(1, 0, -1, '彩票商', '刮开的彩票可以在我这里兑奖。'), (54, 0)])


def midi(path, beats):
    """A silent MIDI file: a tempo and a rest of the given length."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20'
    ticks = 96 * beats
    var = bytearray([ticks & 0x7f])
    ticks >>= 7
    while ticks:
        var.insert(0, 0x80 | (ticks & 0x7f))
        ticks >>= 7
    track += bytes(var) + b'\xff\x2f\x00'
    out(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# Tracks: 5 title, 6 battle, 7 map; 1 a script sound.
for track, beats in ((5, 240), (6, 240), (7, 240), (1, 4)):
    midi('/music/%d.mid' % track, beats)
