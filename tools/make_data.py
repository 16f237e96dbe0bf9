#!/usr/bin/env python3
"""Writes the game's data files (our own short texts, flat-colour placeholder images) and checks
them with Python copies of the Java readers.   Usage: python3 tools/make_data.py OUTDIR

All numbers are big-endian. Tags are the ints 0xFF0000xx. Strings are u16 byte length + UTF-8.

"i" = 36 configBytes (all 0), 281 configShorts (cs), 197 configInts (ci), 1386 bytes:
  cs[0..45]    key lists, codes +50 (GameUtil.isKeyHeld/containsValue: 0xCCCCSSSS = cs[S..S+C)):
               0-1 left 2-3 right 4-5 up 6-7 down (presses); 8-11 / 12-15 / 16-19 / 20-23 held
               cursor up / down / left / right; 27-28 fire; 29-30 '*'; 31-32 '#'; 38-41 title
               start keys; 33 (title hide/show key) and unused slots = 0x7FFF (never a key)
  cs[46+s]     first global string of "l" section s, s = 0..6; the section ends at cs[47+s]:
               s1 = [0,3) title, s2 = [3,64) menus (kept in game), s3 empty, s4 = [64,78)
               episode HUD, s5 = [78,88) interrogation (78..81 = the 2x2 option labels that
               Canvas2.drawOverlay shows from cs[51], 82/83 verdicts, 84 the prefix of an answer
               asked again: GameHelper.selectChoice passes 84 as the script's proceed); s0, s3, s6 empty
  cs[53+g]     first icon slot of group g0..g2 (ends at cs[54+g]): g0 = slots 0..21, g1 [22,0) and
               g2 [0,0) empty (cs[55] = 0 also makes GameHelper.getImageWidth(-1) read slot 0)
  cs[56+id]    icon slot of logical image id 0..21 (= id)
  cs[109..168] menu records at 109 + cs[169+m], m = 0..11:
               list [0, title, n, item ids...] or text page [1, title, 1, string]
  cs[181+4i..] item i = 0..24: [kind, arg, hidden (2), label]; kind 0 opens menu i, 2 = action
               (0 Continue, 11 New case, 6 Quit), 3 = option whose arg is a recordOptions index
  ci[s]        byte offset in "l" of section s
  ci[68+s], ci[80+s]   first string id and count of layer s (part .1)
  ci[92+s], ci[104+s]  first sprite key and count of layer s (part .0, Canvas2.releaseLayer)
  ci[116+4s..+3]       layer s has: record directory (loadRecordDirectory), sprites, strings, records
Layers: 0 CATALOG (record 0), 1 EPISODE2 (records 1, 6, 7; names; portraits and item images),
2 EPISODE2 (search-room sprites, loaded through record 7), 10 EPISODE2_SCENE1..4 (record 5
and scene strings), 11 R (shared replies). Part 2 = s32 n, n keys (65536+record), n absolute
offsets, n byte sizes, then the int blocks (the directory Canvas2.loadRecordDirectory reads).
"""
import os, struct, sys

def T(x): return x - (1 << 32)                          # tag 0xFF0000xx as a signed int
def i32s(v): return b''.join(struct.pack('>i', x) for x in v)
def utf(s):
    b = s.encode('utf-8'); assert len(b) <= 4094; return struct.pack('>H', len(b)) + b
X = 0x7FFF                                              # inert key slot
SP = 65536                                              # layer sprite ids are 65536 + key
BEGIN, END, LEFT, RIGHT, LINE_L, LINE_R, NARR, PROMPT, WAIT, UNWAIT = (T(0xFF000004), T(0xFF000005),
    T(0xFF000008), T(0xFF000009), T(0xFF00000A), T(0xFF00000B), T(0xFF00000C), T(0xFF00000D),
    T(0xFF00000F), T(0xFF000010))

# ------------------------------------------------------------------ global strings ("l", 0..87)
HELP = ("You are a police detective. Each case is told in short scenes.\n"
        "Dialogue: press 5 or fire to read on. A box without a name is the narrator.\n"
        "Search: move the cursor with the arrows or 2, 4, 6, 8 and press 5 to look at a spot. "
        "Hidden clues go to your evidence list. Some objects can be picked up, drawers can be "
        "opened and closed, and some spots show a close-up when you look at them.\n"
        "Items: the left soft key opens the bar at the bottom. Pick an item with 5, then drop it "
        "on something in the room, or on another item to combine the two.\n"
        "Lists: the counters show found evidence and open leads. A lead is done once its clues "
        "are found.\n"
        "Questioning: choose one of four approaches with the arrows. The bar at the top shows how "
        "close you are to the truth. Drop an item on the suspect to show it to him.\n"
        "Your rating drops when you click at nothing too often or when you push a suspect the "
        "wrong way. The game saves at the start of every scene.")
G = {0: "Case Files", 1: "Press 5 to start", 2: "Placeholder data set", 3: "Main menu",
     4: "Paused", 5: "Options", 6: "CASE FILES", 7: "Help", 8: "About", 9: "Case list",
     10: "Continue", 11: "New case", 12: "Quit", 13: "Exit", 14: "Leave case", 15: "Sound",
     16: "Hints", 17: "Case closed", 18: "Credits",
     19: "Episode 2: The Quiet Shop.\nA sales ledger has gone missing from a small bookshop. "
         "Find out who took it.",
     20: "Case Files is a small detective game for phones. All texts and pictures in this data "
         "set are simple placeholders.",
     21: HELP, 22: "The case is paused.", 23: "Choose New case again to start over.",
     24: "Loading", 25: "Thank you for playing episode 2.", 26: "Case closed.",
     27: "Start a new case?", 28: "Your saved progress will be lost.",
     29: "Leave the case and go back to the main menu?", 30: "Exit the game?",
     31: "Your progress is saved.", 32: "Made with placeholder data.",
     57: "Version 1.0",
     64: "New item", 65: "Item", 71: "Leads", 72: "Evidence", 73: "Clue", 74: "No items yet",
     75: "Drop it on something", 76: "(Your turn. Press 5.)", 77: "(Choose what to ask.)",
     78: "Alibi", 79: "The shop", 80: "Accuse", 81: "Show item",
     82: "Case closed. Well done!", 83: "The case has gone cold.", 84: "I told you already."}
GLOBAL = [G.get(k, "") for k in range(88)]
SECTIONS = [0, 0, 3, 64, 64, 78, 88, 0]                  # cs[46..53]: starts of s0..s6, end of s6

# ------------------------------------------------------------------ layer strings (part .1)
CATALOG = {88: "Episode 2: The Quiet Shop", 89: "A ledger is missing from a bookshop."}
EPISODE = {100: "Sgt. Ross", 101: "Mrs. Hale", 102: "Mr. Crane", 103: "Shop key",
           104: "A small brass key with a paper tag.", 105: "Lockbox",
           106: "A heavy tin box. It is locked.", 107: "Tape", 108: "A roll of clear tape.",
           109: "Torn letter", 110: "Two halves of a letter, torn apart."}
REPLIES = {180: "Nothing useful there.", 181: "That does not help.", 182: "Let's stay on topic.",
           183: "Try something else."}
ROSS, HALE, CRANE = 1, 2, 3                             # speaker keys (record 6)
KEY, BOX, TAPE, LETTER = 1, 2, 3, 4                     # inventory item ids (record 1)

# ------------------------------------------------------------------ images (flat colours: icons RGBA, sprites indexed)
ICONS = [(8, 8, 0xE5E5E5), (14, 14, 0x4060A0), (8, 8, 0x40C040), (8, 8, 0xA0A0A0),   # 0..3
         (8, 8, 0x808080), (8, 8, 0x808080), (4, 6, 0xFFFFFF), (8, 11, 0x102030),    # 4..7
         (16, 16, 0xC09040), (16, 16, 0xE0B060), (12, 12, 0x40A0E0), (8, 8, 0xFFFF00),  # 8..11
         (12, 12, 0xE06040), (25, 25, 0x203050), (8, 8, 0x808080), (2, 4, 0x6080A0),   # 12..15
         (7, 10, 0xFFFFFF)] + [(8, 8, 0x808080)] * 5                                # 16..21
PACKS = {1: [(0, 40, 56, 0x3050A0), (1, 40, 56, 0xA05070), (2, 40, 56, 0x507030),    # portraits
             (10, 16, 16, 0xD0B040), (11, 16, 16, 0x708090), (12, 16, 16, 0xC0C0C0),  # item images
             (13, 16, 16, 0xF0F0F0)],
         2: [(20, 12, 8, 0xF0F0E0), (21, 18, 14, 0x708090), (22, 40, 16, 0x8B5A2B),   # search room
             (23, 40, 24, 0x6B4A1B), (24, 10, 8, 0xFFFFA0), (25, 120, 80, 0x9B6A3B),
             (26, 10, 6, 0x202040), (27, 8, 8, 0xC0C0C0), (28, 60, 40, 0x7B5A2B), (29, 16, 10, 0xF0F0F0)]}
def pixels(w, h, rgb): return bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255]) * (w * h)

def pack(entries):                                      # <s>_<NAME>_0.0, GameScreen2.loadScreen
    """Sprite pack; one own palette (ARGB4444, entry 0 transparent), entry k+1 = colour of sprite k."""
    n = len(entries); offs, o = [], 4 + 17 * n + 2 + 2 * n
    for _, w, h, _ in entries: offs.append(o); o += w * h
    argb = [-0x1000 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | c >> 4 & 15 for *_, c in entries]
    return (i32s([n] + [SP + k for k, *_ in entries]) + bytes(n) + i32s([e[1] for e in entries])
            + i32s([e[2] for e in entries]) + i32s(offs) + bytes([1, n + 1]) + struct.pack('>%dh' % n, *argb)
            + b''.join(bytes([k + 1]) * (w * h) for k, (_, w, h, _) in enumerate(entries)))

# ------------------------------------------------------------------ records
def part1(strs): return i32s([len(strs)] + sorted(strs)) + b''.join(utf(strs[k]) for k in sorted(strs))
def part2(recs):
    o, offs, body = 4 + 12 * len(recs), [], b''
    for r in sorted(recs): offs.append(o + len(body)); body += i32s(recs[r])
    return i32s([len(recs)] + [SP + r for r in sorted(recs)] + offs + [4 * len(recs[r]) for r in sorted(recs)]) + body

def script(*parts): return [BEGIN] + [w for p in parts for w in p] + [END]
def say(slot, key, *alts): return [LEFT + slot, key, 0, LINE_L + slot, 2 * len(alts), *alts]
def narr(s): return [LEFT, -1, 0, NARR, 2, s]           # speaker slot 0 empty: centred box
PROMPT_LINE = [LEFT, -1, 0, PROMPT, 0]                  # the player's turn: strings[76], centred
def bg(color): return [T(0xFF000012), color, -1, 0, 0, -1, -1, 0, T(0xFF000013)]
def evidence(*rows): return [T(0xFF0000D7)] + [w for r in rows for w in r] + [T(0xFF0000D8)]
def leads(*rows):                                       # rows [key, state (2 hidden, 0 open, 1 done), text,
    """n1, n2, n3, n1 clues that finish it, n2 clues that open it] (Fonts.setEvidenceStatus) [P]"""
    return [T(0xFF000082)] + [w for r in rows for w in r] + [T(0xFF000083)]
def obj(kind, x, y, w, h, find=-1, need=-1, run=-1, img=-1, extra=(), inner=()):
    """Room object: [type, x, y, w, h, 0, find, need item, 3 saved words, script, image] + extra;
    [P] find = evidence id (type 0) or item id picked up (type 1); need = item to drop on it;
    run = room script queued once (Canvas2.activateObject). inner = nested objects (x, y relative)."""
    return [T(0xFF000016), kind, x, y, w, h, 0, find, need, 0, 0, 0, run, img, *extra] + \
           [v for o in inner for v in o] + [T(0xFF000017)]

SCENES = {}
# Scene 1, dialogue: the briefing (alternative lines, player prompt).
SCENES[1] = ({200: "Monday, 9 a.m. The police station.", 201: "Morning. We have a new case.",
              202: "A ledger went missing at the Hale bookshop.",
              203: "Someone took the sales ledger from a bookshop.",
              204: "A bookshop on Elm Street lost its ledger.",
              205: "The owner gave me this key. Hold on to it.", 206: "Let's go and talk to her."},
             [0, 0, 0, 0] + bg(0x203040) + evidence() + leads() +
             script(narr(200), say(0, ROSS, 201), say(0, ROSS, 202, 203, 204), PROMPT_LINE,
                    say(0, ROSS, 205), say(0, ROSS, 206)))
# Scene 2, dialogue: two talkers, alternatives, a wait lock, the player prompt.
SCENES[2] = ({200: "The Hale bookshop, ten minutes later.", 201: "Thank you for coming so fast.",
              202: "When did you last see the ledger?", 203: "Last night, when I closed the shop.",
              204: "Yesterday evening, at closing time.",
              205: "Only Mr. Crane, my assistant, has a key to the back room.",
              206: "We will look around the back room."},
             [0, 0, 0, 0] + bg(0x302820) + evidence() + leads() +
             script(narr(200), [LEFT, ROSS, 0], say(1, HALE, 201), say(0, ROSS, 202),
                    say(1, HALE, 203, 204), [WAIT, 0], say(1, HALE, 205), [UNWAIT] + PROMPT_LINE,
                    say(0, ROSS, 206)))
# Scene 3, search (type 2): a room wider than the screen (a drawn background, shape 100), a
# hidden object, a removable one opened with the key, a two-way drawer, a close-up, two more
# items to combine, three clues and two leads.
ROOM_SCRIPTS = [narr(201), narr(202), narr(203), narr(204), narr(205), narr(206), narr(207), narr(181)]
ROOM_W = 264
SCENES[3] = ({200: "The back room. Search it for clues.", 201: "A torn receipt, dated yesterday.",
              202: "The key opens the padlock. You take the lockbox.", 203: "The drawer slides open.",
              204: "You tape the letter together: 'Nine o'clock, back door. C.'",
              205: "Ink stains. Someone wrote here in a hurry.",
              206: "A note with a phone number.", 207: "The desk. Look closer.",
              210: "Torn receipt", 211: "Note with a number", 212: "Ink stains",
              215: "Search the back room (%1). Mrs. Hale keeps the ledger in there. Find out who opened "
                   "the room last night.",
              216: "Who wrote the note? The ink on it is still fresh, so it was written in this room, "
                   "and not long ago."},
             [0, 0, 1, 0, 0] +                                           # screen 0 -> record 7 -> layer 2
             [T(0xFF000100), 0, 100, 209 << 16 | ROOM_W, 0x283038,          # [P] shape 100: the room
              T(0xFF000106), 0x3A3024, 150 << 16, 59 << 16 | ROOM_W,       # floor
              T(0xFF000106), 0x506070, 20 << 16 | 210, 50 << 16 | 40, T(0xFF000103), T(0xFF000101)] +
             [T(0xFF000012), 0x283038, -4096 - 100, 0, 0, ROOM_W, 209, 0, T(0xFF000013)] +
             script(narr(200)) +
             [T(0xFF000014), 0, ROOM_W, 209, -1, -1, 0,                # room, w, h, image, music, flags
              T(0xFF000006)] + [w for s in ROOM_SCRIPTS for w in script(s)] + [T(0xFF000007),
              T(0xFF000020), 2, TAPE, LETTER, 0, 3, -1, -1, 0, 7] +  # [P] combinations: a, b, arg, script
             obj(0, 24, 170, 12, 8, find=1, run=0, img=SP + 20, extra=[0]) +                # hidden
             obj(1, 130, 60, 18, 14, find=BOX, need=KEY, run=1, img=SP + 21) +             # removable
             obj(2, 60, 120, 40, 16, run=2, img=SP + 22, extra=[SP + 23, 0, 1],            # two-way drawer
                 inner=[obj(0, 4, 8, 10, 8, find=2, run=5, img=SP + 24, extra=[0]),
                        obj(1, 28, 8, 8, 8, find=TAPE, img=SP + 27)]) +
             obj(3, 180, 20, 60, 40, run=6, img=SP + 28, extra=[SP + 25],                 # close-up
                 inner=[obj(0, 50, 30, 10, 6, find=3, run=4, img=SP + 26, extra=[0]),
                        obj(1, 80, 50, 16, 10, find=LETTER, img=SP + 29)]) +
             [T(0xFF000015)] +
             evidence([1, 0, 210], [2, 0, 211], [3, 0, 212]) +                 # id, state, string
             leads([1, 0, 215, 3, 0, 0, 1, 2, 3], [2, 2, 216, 1, 1, 0, 3, 2]))  # [P] n1 to do, n2 to open
# Scene 4, interrogation (type 4): four approaches, one answered by showing the lockbox.
A_ALIBI, A_SHOP, A_ACCUSE, A_SHOW = T(0xFF000036), T(0xFF000038), T(0xFF00003A), T(0xFF00003C)
TALKERS = [LEFT, ROSS, 0, RIGHT, CRANE, 0]               # each answer names both talkers: a resumed one shows them again
def qa(q, a): return script(TALKERS, say(0, ROSS, q), say(1, CRANE, a))
def crane(a): return script(TALKERS, say(1, CRANE, a))
def entry(value, *opts): return [T(0xFF000034), value] + [w for o in opts for w in o] + [T(0xFF000035)]
SHOW_BOX = [A_SHOW, 3, BOX, 1] + qa(216, 217)            # delta 3 clamps at the target value; the box is handed over
SHOW_ANY = [A_SHOW, 0, -1, 0] + crane(218)
SCENES[4] = ({200: "Mr. Crane waits in the office.", 201: "I have nothing to hide.",
              202: "Then you will not mind a few questions.", 210: "Where were you last night?",
              211: "At home. Alone.", 212: "How long have you worked here?",
              213: "Five years. I know every book.", 214: "You took the ledger!",
              215: "That is a lie. Prove it.", 216: "Look at this lockbox.",
              217: "All right. I opened it. I needed the money.", 218: "Show me something, then.",
              219: "I told you. I was at home.", 220: "The receipt is from yesterday.",
              221: "I bought paper. So what?", 222: "I already told you everything."},
             [0, 1, 0, 0] + bg(0x202020) + evidence() + leads() +   # flags bit 0 [P]: last scene
             [T(0xFF000032), 1, 3] + script(narr(200), say(1, CRANE, 201), say(0, ROSS, 202)) +
             [LEFT, ROSS, -1, RIGHT, CRANE, -1] +
             entry(0, [A_ALIBI, 1] + qa(210, 211), [A_SHOP, 1] + qa(212, 213),
                   [A_ACCUSE, 0] + qa(214, 215), SHOW_BOX, SHOW_ANY) +
             entry(1, [A_ALIBI, 1] + qa(210, 211), [A_SHOP, 0] + qa(212, 213),
                   [A_ACCUSE, -1] + qa(214, 215), SHOW_BOX, SHOW_ANY) +
             entry(2, [A_ALIBI, 0] + qa(210, 219), [A_SHOP, 1] + qa(220, 221),
                   [A_ACCUSE, -1] + qa(214, 215), SHOW_BOX, SHOW_ANY) +
             entry(3, *[[a, 0] + crane(222) for a in (A_ALIBI, A_SHOP, A_ACCUSE)],
                   [A_SHOW, 0, -1, 0] + crane(222)) +
             entry(100, [A_ALIBI, 0] + crane(181), [A_SHOP, 0] + crane(182),
                   [A_ACCUSE, 0] + crane(183), [A_SHOW, 0, -1, 0] + crane(180)) +
             [T(0xFF000033)])

RECORDS0 = {0: [2, 1, 0]}                                # catalog: (episode id, unlocked, check)
RECORDS1 = {1: [0, 0, T(0xFF00002D), KEY, 1, 103, 104, SP + 10, BOX, 0, 105, 106, SP + 11,
                TAPE, 0, 107, 108, SP + 12, LETTER, 0, 109, 110, SP + 13, T(0xFF00002E)],
            6: [w for k, img, name in ((ROSS, 0, 100), (HALE, 1, 101), (CRANE, 2, 102))
                for w in (0, k, SP + img, name, 0)],     # speakers: w0, key, portrait, name, n
            7: [5]}                                     # maps: scene screen 0 -> loadScreen(5) = layer 2

# ------------------------------------------------------------------ "i"
cs = [0] * 281
for base, keys in {0: [47, 102], 2: [46, 104], 4: [49, 100], 6: [48, 106], 8: [49, 100, 99, 101],
                   12: [48, 106, 105, 107], 16: [47, 102, 99, 105], 20: [46, 104, 101, 107],
                   24: [X] * 3, 27: [45, 103], 29: [92, X], 31: [85, X], 33: [X], 34: [X] * 4,
                   38: [45, 103, 44, 43], 42: [X] * 4}.items():
    cs[base:base + len(keys)] = keys
cs[46:54] = SECTIONS
cs[53:56] = [0, len(ICONS), 0]                 # g1 = [22, 0), g2 = [0, 0): empty; image -1 -> slot 0
cs[56:78] = range(22)
MENUS = [[0, 3, 7, 0, 11, 1, 4, 5, 3, 6],           # 0 main: Continue, New case, Case list, Options, Help, About, Quit
         [0, 9, 1, 10], [0, 4, 3, 4, 5, 6],             # 1 case list: episode 2; 2 in-game (back resumes): Options, Help, Quit
         [1, 8, 1, 20], [0, 5, 2, 12, 13], [1, 7, 1, 21],   # 3 about (+ 57); 4 options: Sound, Hints; 5 help
         [1, 4, 1, 22], [1, 11, 1, 23], [1, 17, 1, 25],     # 6 paused; 7 new case (27, 28 +); 8 closed (26 +)
         [1, 14, 1, 29], [0, 88, 2, 0, 11], [1, 18, 1, 32]]  # 9 leave case (+ 31); 10 episode 2: Continue, New case; 11 credits
off = 0
for m, rec in enumerate(MENUS):
    cs[169 + m] = off; cs[109 + off:109 + off + len(rec)] = rec; off += len(rec)
assert off <= 60
ITEMS = {0: [2, 0, 2, 10], 1: [0, 0, 0, 9], 3: [0, 0, 0, 8], 4: [0, 0, 0, 5], 5: [0, 0, 0, 7],
         6: [2, 0, 0, 12], 10: [0, 0, 0, 88], 11: [2, 0, 0, 11],            # 6 quits (the app, or the session in game)
         12: [3, 0, 0, 15], 13: [3, 4, 0, 16]}           # 0 hidden until a save exists (initCatalog)
for i in range(25): cs[181 + 4 * i:185 + 4 * i] = ITEMS.get(i, [0, 0, 2, 0])
L_BYTES = [utf(s) for s in GLOBAL]
ci = [0] * 197
for s in range(7): ci[s] = sum(len(b) for b in L_BYTES[:max(0, min(88, cs[46 + s]))])
for s, strs in ((0, CATALOG), (1, EPISODE), (11, REPLIES)):
    ci[68 + s], ci[80 + s] = min(strs), max(strs) - min(strs) + 1
ci[78], ci[90] = 200, max(max(st) for st, _ in SCENES.values()) - 199       # layer 10: scene strings
for s, ents in PACKS.items():
    ci[92 + s], ci[104 + s] = min(e[0] for e in ents), max(e[0] for e in ents) - min(e[0] for e in ents) + 1
for s, flags in {0: [1, 0, 1, 1], 1: [1, 1, 1, 1], 2: [0, 1, 0, 0], 10: [1, 0, 1, 1], 11: [0, 0, 1, 0]}.items():
    ci[116 + 4 * s:120 + 4 * s] = flags

FILES = {'i': bytes(36) + struct.pack('>281h', *cs) + i32s(ci), 'l': b''.join(L_BYTES), 'p': b'\0',
         'g0': b''.join(struct.pack('>HHB', w, h, 255) + pixels(w, h, c) + b'\0' for w, h, c in ICONS),
         '0_CATALOG_0.1': part1(CATALOG), '0_CATALOG_0.2': part2(RECORDS0),
         '1_EPISODE2_0.0': pack(PACKS[1]), '1_EPISODE2_0.1': part1(EPISODE), '1_EPISODE2_0.2': part2(RECORDS1),
         '2_EPISODE2_0.0': pack(PACKS[2]), '11_R_0.1': part1(REPLIES)}
for n, (strs, rec) in SCENES.items():
    FILES['10_EPISODE2_SCENE%d_0.1' % n] = part1(strs); FILES['10_EPISODE2_SCENE%d_0.2' % n] = part2({5: rec})

OUT = sys.argv[1] if len(sys.argv) > 1 else 'res'
os.makedirs(OUT, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

# ================================================================== check: copies of the Java readers
class R:
    """ByteReader over one resource; reading past its end is an error here (the game reads -1)."""
    def __init__(s, name, off=0):
        with open(os.path.join(OUT, name), 'rb') as f: s.b = f.read()
        s.p = off
    def take(s, n):
        assert s.p + n <= len(s.b), 'read past the end'
        s.p += n; return s.b[s.p - n:s.p]
    def u8(s): return s.take(1)[0]
    def u16(s): return struct.unpack('>H', s.take(2))[0]
    def i32(s): return struct.unpack('>i', s.take(4))[0]
    def str(s): return s.take(s.u16()).decode('utf-8')
def exists(name): return os.path.exists(os.path.join(OUT, name))

r = R('i'); assert len(r.b) == 1386
r.take(36); CS = list(struct.unpack('>281h', r.take(562))); CI = list(struct.unpack('>197i', r.take(788)))
strings = [None] * 326
NAMES = {0: 'CATALOG', 11: 'R'}
def layer(s, part): return '%d_%s_0.%d' % (s, NAMES.get(s, ''), part)
def load_section(sec):                                  # GameUtil.loadSection
    if sec >= 7: return load_slot(sec - 7)
    if strings[CS[46 + sec]] is not None: return
    r = R('l', CI[sec])
    for i in range(CS[46 + sec], CS[47 + sec]): strings[i] = r.str()
def load_slot(s):                                       # GameHelper.loadSlot (after clearRecordRange)
    if CI[118 + 4 * s] == 0 or not exists(layer(s, 1)): return
    for i in range(CI[80 + s]): strings[(CI[68 + s] + i) % 65448] = None
    r = R(layer(s, 1)); ids = [r.i32() for _ in range(r.i32())]
    for i in ids:
        assert i == -1 or CI[68 + s] <= i % 65448 < CI[68 + s] + CI[80 + s], 'string %d outside layer %d' % (i, s)
        if i != -1: strings[i % 65448] = r.str()
    assert r.p == len(r.b)
def text(i):
    assert strings[i % 65448] is not None, 'string %d not loaded' % i
    return strings[i % 65448]

# keys: isKeyHeld lists hold no negative code; start / fire keys
for base, n in ((0, 2), (2, 2), (4, 2), (6, 2), (8, 4), (12, 4), (16, 4), (20, 4), (27, 2), (29, 2), (31, 2), (38, 4)):
    assert all(0 <= CS[base + k] for k in range(n))
assert 45 in CS[38:42] and 103 in CS[27:29]

# front end: title (section 1), menus (3, 2), icons "p" + "g0", menus and items
load_section(1); load_section(3); load_section(2); load_section(7)   # 7: catalog strings (initCatalog)
for i in (0, 1, 6, 24, 26, 27, 28, 31, 57): text(i)
r = R('p'); pal = [[r.u16() for _ in range(r.u8() - 1)] for _ in range(r.u8())]
icons = [None] * 26
for g in range(3):                                      # GameScreen2.loadScreen(g) / loadEntry
    j = CS[53 + g]; assert 0 <= j < 24
    if j >= CS[54 + g]: continue
    r = R('g%d' % g)
    while j < CS[54 + g]:
        w, h, flag = r.u16(), r.u16(), r.u8(); n = w * h * (4 if flag == 255 else 1)
        assert n <= 3449 and (flag == 255 or flag < len(pal)); r.take(n)
        icons[j] = (w, h); v = r.u8() & 15; r.take(v); j += 1 + v
    assert r.p == len(r.b)
assert all(icons[CS[56 + i]] for i in range(22))
for m in range(12):                                     # GameScreen2.prepareDialog / drawDialogBox
    j = CS[169 + m]; kind, title = CS[109 + j] & 0x7FFF, CS[110 + j]; text(title)
    if kind == 0:
        for it in CS[112 + j:112 + j + CS[111 + j]]:
            assert 0 <= it < 25 and CS[183 + 4 * it] != 2 or it == 0, 'menu %d item %d' % (m, it)
            text(CS[184 + 4 * it]); assert CS[181 + 4 * it] != 0 or it < 12
    else: assert kind == 1 and CS[111 + j] == 1; text(CS[112 + j])
    assert 0 <= j and j + 3 + CS[111 + j] <= 60

# record directories (Canvas2.loadRecordDirectory), records (GameHelper.readInts), sprite packs
records, sprites = {}, {}
def bind(s):
    if CI[116 + 4 * s] and exists(layer(s, 2)):
        r = R(layer(s, 2)); n = r.i32(); keys, offs, size = ([r.i32() for _ in range(n)] for _ in range(3))
        for k, o, z in zip(keys, offs, size):
            assert 65536 <= k < 65545 and o + z <= len(r.b) and z % 4 == 0
            r.p = o; records[k - 65536] = [r.i32() for _ in range(z // 4)]
def load_pack(s):                                       # GameScreen2.loadScreen(3 + s)
    if not CI[117 + 4 * s]: return
    r = R(layer(s, 0)); n = r.i32(); keys = [r.i32() for _ in range(n)]; flags = r.take(n)
    ws, hs, offs = ([r.i32() for _ in range(n)] for _ in range(3))
    own = [[r.u16() for _ in range(r.u8() - 1)] for _ in range(r.u8())]
    assert r.p == offs[0]
    r.p = offs[0]
    for k, f, w, h in zip(keys, flags, ws, hs):
        assert 65536 <= k < 65536 + 290 or 0 <= k < 290
        assert f == 255 or f < len(own)
        assert CI[92 + s] <= k % 65536 < CI[92 + s] + CI[104 + s], 'key %d outside layer %d' % (k, s)
        if w > 0 and h > 0:
            px = r.take(w * h * (4 if f == 255 else 1)); sprites[k % 65536] = (w, h)
            assert f == 255 or max(px) <= len(own[f])
    assert r.p == len(r.b)
def image(i):                                           # drawable image id (-1 = none)
    assert i == -1 or (i > 65535 and i % 65536 in sprites) or (0 <= i < 22 and icons[CS[56 + i]]) \
        or (22 <= i < 24 and icons[i]), 'image %d not loaded' % i

NAMES.update({s: 'EPISODE2' for s in range(1, 10)})
bind(0); load_section(7)                                # GameScreen2.initCatalog
cat = records[0]; assert len(cat) % 3 == 0 and any(cat[k] == 2 and cat[k + 1] == 1 for k in range(0, len(cat), 3))
text(87 + 1)                                            # episode title (Fonts.episodeTitleIndex)
load_section(4); load_slot(11)                          # GameScreen2.startEpisode
for i in range(64, 78): text(i)
for s in range(1, 10): bind(s)
load_pack(1); load_section(8)
speakers, s = {}, 0
t = records[6]
while s < len(t):                                       # GameHelper.findRecord table
    assert -128 <= t[s + 1] < 128; image(t[s + 2]); text(t[s + 3]); speakers[t[s + 1]] = t[s + 2]; s += 5 + 3 * t[s + 4]
ep, j, inventory = records[1], 2, []
while j < len(ep):                                      # GameScreen2.parseBlock
    assert ep[j] == T(0xFF00002D), 'episode tag'
    e = ep.index(T(0xFF00002E), j + 2); inventory = ep[j + 1:e]; j = e + 1
assert inventory and len(inventory) % 5 == 0
items = {inventory[k]: inventory[k + 1] for k in range(0, len(inventory), 5)}
for k in range(0, len(inventory), 5): text(inventory[k + 2]); text(inventory[k + 3]); image(inventory[k + 4])

def check_script(code):
    """The words between 0xFF000004 and 0xFF000005 as GameHelper.layoutDialog walks them."""
    assert code and END not in code
    slots, pos, lines = [-1, -1], 0, 0
    while pos < len(code):
        op = code[pos]
        if op in (LEFT, RIGHT):
            assert code[pos + 1] == -1 or code[pos + 1] in speakers, 'speaker %d' % code[pos + 1]
            slots[op - LEFT] = code[pos + 1]; pos += 3
        elif op in (WAIT, PROMPT, T(0xFF00000E)): pos += 2; lines += op != WAIT
        elif op == UNWAIT: pos += 1
        elif op in (LINE_L, LINE_R, NARR):
            n = code[pos + 1]; assert n >= 2 and n % 2 == 0
            for k in range(n // 2): text(code[pos + 2 + k])
            assert (op == NARR) == (slots[op == LINE_R] == -1), 'talker of a line'
            pos += 2 + n // 2; lines += 1
        else: raise AssertionError('dialog word %x would hang layoutDialog' % (op & 0xFFFFFFFF))
    assert lines
def script_at(d, p):                                    # GameUtil.parseScript; returns the index after
    assert d[p] == BEGIN; e = d.index(END, p + 2); check_script(d[p + 1:e]); return e + 1

def check_room(d, p):                                   # GameUtil.parseBlock (0xFF000014 .. 0xFF000015)
    end = d.index(T(0xFF000015), p + 1)
    a, b = d.index(T(0xFF000006), p), d.index(T(0xFF000007), p)
    block, marks, k = d[a + 1:b], [], 0
    while k < len(block): marks.append(k); k = script_at(block, k)
    assert k == len(block)
    objs, stack, idx, combos = [], [], p + 7, None
    while idx < end:
        c = d[idx]
        if c == T(0xFF000016):
            kind = d[idx + 1]; n = {0: 14, 1: 13, 2: 16, 3: 14}[kind]; w = d[idx + 1:idx + 1 + n]
            assert all(not T(0xFF000000) <= x <= T(0xFF0000FF) for x in w), 'tag inside an object'
            objs.append((w, stack[-1] if stack else None)); stack.append(w); assert len(stack) <= 3
            idx += 1 + n
        elif c == T(0xFF000017): stack.pop(); idx += 1
        elif c == T(0xFF000020):                        # before the first object
            assert not objs; n = d[idx + 1]; combos = [d[idx + 2 + 4 * q:idx + 6 + 4 * q] for q in range(n)]
            idx += 2 + 4 * n; assert d[idx] == T(0xFF000016)
        elif c == T(0xFF000006): idx = b + 1
        else: raise AssertionError('room word %x' % (c & 0xFFFFFFFF))
    assert not stack and objs
    for w, parent in objs:
        assert w[3] > 0 and w[4] > 0 and -1 <= w[11] < len(marks) and (w[7] == -1 or w[7] in items)
        image(w[12]); assert w[0] != 1 or w[6] == -1 or w[6] in items
        if w[0] == 2: image(w[13]); assert w[14] in (0, 1) and parent is None
        if w[0] == 3: image(w[13]); assert w[11] != -1 or w[7] != -1    # else it never opens
    for a_, b_, _, s_ in combos or []: assert (a_ in items and b_ in items or a_ == b_ == -1) and 0 <= s_ < len(marks)
    return end + 1, [w[6] for w, _ in objs if w[0] == 0]

def check_questioning(d, p):                            # GameUtil.loadSceneData case 0xFF000032
    start, target, it = d[p + 1], d[p + 2], p + 3
    while d[it] != T(0xFF000034):
        if d[it] == BEGIN: it = script_at(d, it)
        else: assert d[it] in (LEFT, RIGHT) and d[it + 1] in speakers; it += 3
    e = d.index(T(0xFF000033), it); cd = d[it:e]
    def find(v):                                        # GameHelper.findChoice
        for i in range(len(cd) - 1):
            if cd[i] == T(0xFF000034) and cd[i + 1] & 0xFF == v: return i, True
        return len(cd), False
    def select(idx, option, value, st):                 # GameHelper.selectChoice
        found, offs = False, idx + 2
        while True:
            if cd[offs] == option and (option != A_SHOW or cd[offs + 2] == value):
                old = st[0]; st[0] += cd[offs + 1]; dr = 1 if target > old else -1
                if st[0] * dr > target * dr: st[0] = target
                script_at(cd, offs + (4 if option == A_SHOW else 2)); found = True; break
            offs += 1
            if cd[offs] == T(0xFF000035): break
        default, fm = cd[idx + 1] & 0xFF == 100, False
        if not found and not (default and value == -1):
            idx2, fm = find(st[0]) if default and value != -1 else find(100)
            if fm: return select(idx2, option, -1 if default else value, st)
        return find(st[0])[0]
    seen, todo = set(), [start]
    while todo:
        v = todo.pop()
        if v in seen: continue
        seen.add(v); idx, ok = find(v); assert ok, 'no entry for value %d' % v
        for opt, val in [(A_ALIBI, -1), (A_SHOP, -1), (A_ACCUSE, -1), (A_SHOW, -1)] + [(A_SHOW, i) for i in items]:
            st = [v]; assert select(idx, opt, val, st) < len(cd), 'no entry after value %d' % st[0]
            todo.append(st[0])
    assert target in seen and find(100)[1] and all(-128 <= v < 128 for v in seen)
    for i in (78, 79, 80, 81, 82, 83): text(i)
    return e + 1

for n in sorted(SCENES):                                # GameUtil.loadScene / loadSceneData
    NAMES[10] = 'EPISODE2_SCENE%d' % n; bind(10); load_section(17); load_section(5)
    d, maps = records[5], records[7]
    for x in d[4:4 + d[2]]: load_pack(maps[x] - 3)
    pos, kind, tables, dialog, found, shapes = 4 + d[2] + d[3], 0, set(), False, [], set()
    while pos < len(d):
        t = d[pos]
        if t == BEGIN: kind, dialog, pos = 1, True, script_at(d, pos)
        elif t == T(0xFF000012):
            e = d.index(T(0xFF000013), pos); assert d[pos + 7] == 0 and e == pos + 8; pos = e + 1
            if d[pos - 7] <= -4096: assert -4096 - d[pos - 7] in shapes and d[pos - 4] > 0 and d[pos - 3] > 0
            else: image(d[pos - 7])
        elif t == T(0xFF000100):                        # GameUtil.parseShapes: w0, id, h << 16 | w, colour, commands
            pos += 1
            while d[pos] != T(0xFF000101):
                shapes.add(d[pos + 1]); c = pos + 4
                while d[c] != T(0xFF000103): assert d[c] in (T(0xFF000105), T(0xFF000106)); c += 4
                pos = c + 1
            pos += 1
        elif t == T(0xFF000014): kind = 2; pos, found = check_room(d, pos)
        elif t == T(0xFF000032): kind, dialog = 4, True; pos = check_questioning(d, pos)
        elif t == T(0xFF000082):
            e = pos + 1
            while d[e] != T(0xFF000083): text(d[e + 2]); e += 6 + d[e + 3] + d[e + 4] + d[e + 5]
            pos = e + 1; tables.add('leads')
        elif t == T(0xFF0000D7):
            e = d.index(T(0xFF0000D8), pos); ev = d[pos + 1:e]; assert len(ev) % 3 == 0
            for k in range(0, len(ev), 3): text(ev[k + 2])
            pos = e + 1; tables.add('evidence')
        else: raise AssertionError('scene %d: tag %x would hang loadSceneData' % (n, t & 0xFFFFFFFF))
    assert pos == len(d) and dialog and tables == {'evidence', 'leads'}, 'scene %d' % n
    assert all(f in ev[0::3] for f in found), 'hidden object without its evidence row'
    print('scene %d: type %d, %d words' % (n, kind, len(d)))
print('OK:', ', '.join('%s %d' % (k, len(v)) for k, v in FILES.items()))
