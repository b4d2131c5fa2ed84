#!/usr/bin/env python3
"""DFA of 003 sql/SqlLexer (the JSON scanner of sql/StatementParser), written by hand.

SqlLexer runs JLex-style tables: charClassMap[char] -> class (0x10000 = BOL, 0x10001 = EOF),
stateClassMap[state] -> row, transitionTable[row][class] -> next state or -1, stateFlags[state]
!= 0 for accepting states. Its actions switch on the accepting state's number, so the states
here are numbered to match them (SqlLexer.runLiteralActions etc.):
  DEFAULT (start 0):  1 blanks (no token), 2 '[' open (33), 3 ']' close (33), 4 '{' open (31),
    5 '}' close (31), 6 ':', 7 ',', 8 any other char (error), 10 integer
    (ValueConverter.convert), 15 number with a fraction or an exponent (parseNumber: a Double
    within a double's precision, as DocumentTable.collectType types it; one state for both, so
    a second exponent, 1e5e5, fails in parseNumber), 16 true, 17 null, 18 false, 11 '"' enters
    STRING, 12 '//' LINE_COMMENT, 13 '/*' BLOCK_COMMENT
  STRING (start 20): 38 run of plain chars, 21 closing quote, 22..29 escapes \\t \\r \\n \\" \\/ \\f
    \\\\ \\b, 30 \\uXXXX, 36 any other escape (error), 35 line start (no token)
  LINE_COMMENT (start 31): 41 run of chars, 40 / 32 end of line
  BLOCK_COMMENT (start 33): 44 run of chars other than '*', 39 '*', 34 '*/'
Other numbers below 67 are the non-accepting states in between.
Prints the three table strings in the format of global.ByteCodec.decode.
"""
import base64, struct, zlib

NSTATES = 67
OTHER, WS, LF, CR, LBRACE, RBRACE, LBRACK, RBRACK, COLON, COMMA, QUOTE, BSLASH, SLASH, STAR, \
    MINUS, PLUS, DOT, DIGIT, e, E, t, r, u, f, a, l, s, n, b, HEX, BOL, EOF = range(32)
NCLASSES = 32

cmap = [OTHER] * 0x10002
for ch, c in [(' ', WS), ('\t', WS), ('\f', WS), ('\n', LF), ('\r', CR), ('{', LBRACE),
              ('}', RBRACE), ('[', LBRACK), (']', RBRACK), (':', COLON), (',', COMMA),
              ('"', QUOTE), ('\\', BSLASH), ('/', SLASH), ('*', STAR), ('-', MINUS),
              ('+', PLUS), ('.', DOT), ('e', e), ('E', E), ('t', t), ('r', r), ('u', u),
              ('f', f), ('a', a), ('l', l), ('s', s), ('n', n), ('b', b)]:
    cmap[ord(ch)] = c
for ch in '0123456789':
    cmap[ord(ch)] = DIGIT
for ch in 'cdABCDF':
    cmap[ord(ch)] = HEX
cmap[0x10000] = BOL
cmap[0x10001] = EOF

nxt = [[-1] * NCLASSES for _ in range(NSTATES)]
accept = set()

def go(state, classes, to):
    for c in classes:
        nxt[state][c] = to

ALL = set(range(NCLASSES)) - {BOL, EOF}
LETTERS = {e, E, t, r, u, f, a, l, s, n, b, HEX}

# DEFAULT
go(0, ALL, 8)
go(0, {WS, LF, CR, BOL}, 1); go(1, {WS, LF, CR}, 1)
go(0, {LBRACK}, 2); go(0, {RBRACK}, 3); go(0, {LBRACE}, 4); go(0, {RBRACE}, 5)
go(0, {COLON}, 6); go(0, {COMMA}, 7); go(0, {QUOTE}, 11)
go(0, {SLASH}, 62); go(62, {SLASH}, 12); go(62, {STAR}, 13)
go(0, {MINUS}, 63); go(63, {DIGIT}, 10)
go(0, {DIGIT}, 10); go(10, {DIGIT}, 10)
go(10, {DOT}, 64); go(64, {DIGIT}, 15)
go(10, {e, E}, 65); go(15, {e, E}, 65); go(65, {PLUS, MINUS}, 66)
go(65, {DIGIT}, 15); go(66, {DIGIT}, 15); go(15, {DIGIT}, 15)
for word, states, final in [('true', [45, 47, 49], 16), ('false', [51, 53, 55, 57], 18),
                            ('null', [58, 59, 60], 17)]:
    path = [0] + states + [final]
    for i, ch in enumerate(word):
        go(path[i], {cmap[ord(ch)]}, path[i + 1])
accept |= {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18}

# STRING
plain = ALL - {QUOTE, BSLASH}
go(20, plain, 38); go(38, plain, 38); go(20, {BOL}, 35)
go(20, {QUOTE}, 21); go(20, {BSLASH}, 61)
go(61, ALL, 36)
for ch, to in [(t, 22), (r, 23), (n, 24), (QUOTE, 25), (SLASH, 26), (f, 27), (BSLASH, 28), (b, 29)]:
    go(61, {ch}, to)
HEXDIGITS = {DIGIT, a, b, HEX, e, E, f}
go(61, {u}, 42); go(42, HEXDIGITS, 43); go(43, HEXDIGITS, 46); go(46, HEXDIGITS, 48)
go(48, HEXDIGITS, 30)
accept |= {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 35, 36, 38}

# LINE_COMMENT
go(31, ALL - {LF, CR}, 41); go(41, ALL - {LF, CR}, 41); go(31, {BOL}, 41)
go(31, {LF, CR}, 40); go(40, {LF}, 32)
accept |= {32, 40, 41}

# BLOCK_COMMENT
go(33, ALL - {STAR}, 44); go(44, ALL - {STAR}, 44); go(33, {BOL}, 44)
go(33, {STAR}, 39); go(39, {SLASH}, 34)
accept |= {34, 39, 44}

assert not accept & {0, 20, 31, 33}

def pack(rows):
    out = struct.pack('>i', len(rows))
    for row in rows:
        out += struct.pack('>i', len(row)) + struct.pack('>%dh' % len(row), *row)
    return base64.b64encode(zlib.compress(out, 9)).decode()

if __name__ == '__main__':
    print('stateFlags =', ', '.join('4' if i in accept else '0' for i in range(NSTATES)))
    print('charClassMap =', pack([cmap]))
    print('stateClassMap =', pack([list(range(NSTATES))]))
    print('transitionTable =', pack(nxt))
