#!/usr/bin/env python3
"""Writes the lottery prize scripts that the game server stand-in serves and the jar lacks:
script/1.gz (six equal numbers) .. script/4.gz (three equal numbers), gzip files in ScriptData's
record layout (s1 type, s1 depth, s2 A, B, C, D, UTF K, UTF V; a 0 byte ends the file).
Run from the project root: python3 stubs/server/make_scripts.py"""
import gzip, os, struct

HERE = os.path.dirname(os.path.abspath(__file__))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def script(path, lines):
    d = b''
    for op, nums, texts in lines:
        d += struct.pack('>bb4h', op, 0, *(nums + [0] * (4 - len(nums)))) + utf((texts + ['', ''])[0]) + utf((texts + ['', ''])[1])
    p = os.path.join(HERE, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(gzip.compress(d + b'\0', mtime=0))


# Opcodes: 14 createItem (A item id, B quantity), 16 giveItem, 8 modifyVariable (A -1 gold, B 0
# add, C amount), 1 showMessage (A -1 dialog style, K speaker, V text). Item 141 is the potion.
script('script/1.gz', [(14, [141, 10], []), (16, [], []), (8, [-1, 0, 1000], []),
                       (1, [-1], ['系统', '一等奖！获得十瓶药水和一千金钱。'])])
script('script/2.gz', [(14, [141, 5], []), (16, [], []), (8, [-1, 0, 300], []),
                       (1, [-1], ['系统', '二等奖！获得五瓶药水和三百金钱。'])])
script('script/3.gz', [(14, [141, 3], []), (16, [], []), (1, [-1], ['系统', '三等奖！获得三瓶药水。'])])
script('script/4.gz', [(8, [-1, 0, 100], []), (1, [-1], ['系统', '四等奖！获得一百金钱。'])])
