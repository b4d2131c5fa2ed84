#!/usr/bin/env python3
"""DFA of 003 table/PrologLexer (the XML declaration sniffer of table/CursorImpl), by hand.

PrologLexer runs JLex-style tables: CHAR_CLASSES[char] (0x10000 = BOL, 0x10001 = EOF),
STATE_CLASSES[state] -> row, TRANSITION_TABLE[row][class], STATE_OFFSETS[lexical state] ->
start state; actionFlags (given in the class) marks the accepting states 1-12, 14, 15, 17, 19,
21, 23, and the actions switch on their numbers:
  0 ZERO: 3 '<?xml' + blank (the blank is given back; a declaration starts), 14 '<' and 2 any
    other char: no declaration (Token 2)
  24 ONE: 6 'version'; 25 TWO: 9 its quoted value; 26 THREE: 7 'encoding', 8 'standalone',
    5 '?>' (Token 1: a declaration); 27 FOUR: 10 the encoding's quoted value; 28 FIVE: 8, 5;
    29 SIX: 11 "no", 12 "yes" (23 after the quote); 30 SEVEN: 5
  1 blanks and '=' (no token); 4 any other char, and 15/17/19/21 the first char of a word that
    does not follow: the declaration is not well-formed
Prints STATE_OFFSETS and the three table strings in the format of global.ByteCodec.decode.
"""
import base64, struct, zlib

NSTATES = 80
LETTERS = 'acdegilmnorstvxy'
OTHER, WS, EQ, DQ, SQ, LT, QM, GT = range(8)
L = {ch: 8 + i for i, ch in enumerate(LETTERS)}
BOL, EOF = 8 + len(LETTERS), 9 + len(LETTERS)
NCLASSES = EOF + 1

cmap = [OTHER] * 0x10002
for ch in ' \t\r\n':
    cmap[ord(ch)] = WS
for ch, c in [('=', EQ), ('"', DQ), ("'", SQ), ('<', LT), ('?', QM), ('>', GT)]:
    cmap[ord(ch)] = c
for ch, c in L.items():
    cmap[ord(ch)] = c
cmap[0x10000] = BOL
cmap[0x10001] = EOF

nxt = [[-1] * NCLASSES for _ in range(NSTATES)]
ALL = set(range(NCLASSES)) - {BOL, EOF}

def go(state, classes, to):
    for c in classes:
        nxt[state][c] = to

def word(start, text, states, final):
    path = [start] + states + [final]
    for i, ch in enumerate(text):
        go(path[i], {cmap[ord(ch)]}, path[i + 1])

ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN = 0, 24, 25, 26, 27, 28, 29, 30
OFFSETS = [ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN]

# at the line start ZERO goes on in 71, so blanks before '<?xml' are no declaration
go(ZERO, ALL, 2); go(ZERO, {LT}, 14); go(ZERO, {BOL}, 71); go(71, ALL, 2); go(71, {LT}, 14)
word(14, '?xml', [31, 32, 33], 34); go(34, {WS}, 3)

go(1, {WS, EQ}, 1)
for s in OFFSETS[1:]:
    go(s, ALL, 4)
    go(s, {BOL, WS}, 1)
for s in (TWO, FOUR, SIX):
    go(s, {EQ}, 1)

go(ONE, {L['v']}, 15); word(15, 'ersion', [35, 36, 37, 38, 39], 6)
for start, (dq, sq), final in [(TWO, (40, 41), 9), (FOUR, (56, 57), 10)]:
    for q, st in ((DQ, dq), (SQ, sq)):
        go(start, {q}, st)
        go(st, ALL - {q}, st)
        go(st, {q}, final)
for s in (THREE, FIVE):
    go(s, {L['s']}, 19)
    go(s, {QM}, 21)
go(THREE, {L['e']}, 17); word(17, 'ncoding', [42, 43, 44, 45, 46, 47], 7)
word(19, 'tandalone', [48, 49, 50, 51, 52, 53, 54, 55], 8)
go(21, {GT}, 5)
go(SEVEN, {QM}, 21)
# either quote opens 23, so a value other than no or yes is an error, not unmatched input
go(SIX, {DQ, SQ}, 23)
word(23, 'no', [60], 61); go(61, {DQ, SQ}, 11)
word(23, 'yes', [62, 63], 64); go(64, {DQ, SQ}, 12)

def pack(rows):
    out = struct.pack('>i', len(rows))
    for row in rows:
        out += struct.pack('>i', len(row)) + struct.pack('>%dh' % len(row), *row)
    return base64.b64encode(zlib.compress(out, 9)).decode()

if __name__ == '__main__':
    print('STATE_OFFSETS =', ', '.join(map(str, OFFSETS)))
    print('CHAR_CLASSES =', pack([cmap]))
    print('STATE_CLASSES =', pack([list(range(NSTATES))]))
    print('TRANSITION_TABLE =', pack(nxt))
