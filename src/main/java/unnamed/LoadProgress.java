/*
 * Parses a map script into three lists of events, one list per trigger, and replays one trigger's
 * events against the GameCanvas2 that load was given. load turns each if/do line into an
 * Object[]{long[] numbers, String[] texts} command and groups commands under the latest "on" line;
 * setState tests an event's conditions and then runs its actions by opcode. total and done expose,
 * per trigger, how many events exist and how many the current pass has finished. generation lets a
 * running pass notice that load or reset happened during one of its actions, and stop there.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// Loads and runs the map script /map/sN.dat, UTF-8 text, one command a line:
//   on load|talk|tick      starts an event (trigger 0 on load, 1 on talk/fire, 2 every world tick)
//   if <condition> args    all conditions of an event must hold, tested left to right
//   do <action> args       then its actions run in order
// Command names are GameCanvas2's methods, arguments in their parameter order (CMDS below);
// "quoted text" may hold spaces and \n; ';' starts a comment. Events of a trigger run in file order.
public final class LoadProgress {

	/**
	 * total[t] is the event count of trigger t; done[t] counts finished events of the running
	 * pass, equals total once the pass ends, and is -1 after reset.
	 */
	static int[] total = new int[3];
	static int[] done = new int[3];

	/**
	 * Set only by load; reset leaves it, so setState after reset returns early because events is
	 * null.
	 */
	private static GameCanvas2 owner;
	private static Vector[] events; // per trigger: Object[]{Vector conditions, Vector actions}
	/**
	 * Bumped by load and reset; setState keeps the value it started with and stops as soon as the
	 * two differ.
	 */
	private static int generation;

	// opcode = index; the letters are the argument types:
	// B byte, S short, I int, J long, Z boolean, T text
	private static final int NCOND = 21;
	/**
	 * The first word of an entry is the command name and the rest is its signature, one letter per
	 * argument, so "isLeaderAt BB" takes two byte arguments.
	 */
	private static final String[] CMDS = {
		"stepped", "isLeaderAt BB", "isLeaderTalkingTo B", "confirm T", "variableIs BB",
		"isInParty B", "isActorBelowHp BB", "isActorFacing BB", "isVariableBelow BB", "isVariableAbove BB",
		"grantReward BBBBS", "talkToNearby BB", "hasItemCount BB", "recordTalk B", "consumeItem BB",
		"hasItemEquipped BB", "hasPartyOfSize B", "isReady", "actorHasSkill BB", "assignVariable BB",
		"hasKillCount BB",
		// actions from NCOND on
		"showInfoPanelText T", "warpTo BIIB", "addNpc TIBBBBZB", "addNpcIfNew TIBBBBZB",
		"setEncounter BB", "showInfoPanel IT", "endTalk", "addShopItem B", "openShop",
		"setVariable BB", "addMember TB", "healMemberHp BS", "healMemberMp BS", "setTransition Z",
		"sleepFrames J", "setNpcBubble BB", "setActorFacing BB", "setActorPose BBZ", "moveActorBy BZBBB",
		"moveActorTo BZBBB", "removeActor B", "startBattle S", "startEvent ST", "updateQuestLog ZB",
		"trackKills ZB", "changeItemCount BB", "addGold I", "setMapName T", "setActorName BT",
		"removeMember B", "showChoice BBTT", "checkGold SBB", "endBattle", "setMemberSkill BBB",
		"randomizeVariable BB", "levelUpMember BB", "queueScriptedMove BBBBB", "runScriptedMoves",
		"placeActor BBB", "playMusicTrack BB", "openSaveMenu", "showTip T", "stopMusic B"
	};

	static void load(final String path, final GameCanvas2 o) {
		owner = o;
		// Bumped before parsing, so a pass whose action called load stops instead of walking the
		// replaced lists.
		generation++;
		final Vector[] ev = {new Vector(), new Vector(), new Vector()};
		try {
			final InputStream in = LoadProgress.class.getResourceAsStream(path);
			if (in != null) {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				// A missing resource leaves all three lists empty; a read failure keeps whatever
				// parse had already added, since ev is installed below either way.
				parse(new String(out.toByteArray(), "UTF-8"), path, ev);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		events = ev;
		// total is set and done reset to 0 for each trigger, so an empty script reads total 0,
		// done 0.
		for (int t = 0; t < 3; ++t) {
			total[t] = ev[t].size();
			done[t] = 0;
		}
	}

	/**
	 * Drops the script; done -1 tells callers no script is loaded, unlike 0 after an empty load.
	 */
	static void reset() {
		events = null;
		generation++;
		for (int t = 0; t < 3; ++t) {
			total[t] = 0;
			done[t] = -1;
		}
	}

	/**
	 * Runs every event of trigger t (0 load, 1 talk, 2 tick) in file order; t outside 0..2 or no
	 * loaded script does nothing.
	 */
	static void setState(final byte t) {
		final Vector[] ev = events;
		final GameCanvas2 o = owner;
		if (ev == null || o == null || t < 0 || t > 2) {
			return;
		}
		final int g = generation;
		boolean fired = false;
		done[t] = 0;
		try {
			for (int i = 0; i < ev[t].size() && g == generation; ++i) {
				final Object[] e = (Object[]) ev[t].elementAt(i);
				boolean stop = false;
				try {
					final Vector c = (Vector) e[0];
					final Vector a = (Vector) e[1];
					int j = 0;
					// Conditions are tested left to right and testing stops at the first false
					// one; an event with no conditions always fires.
					while (j < c.size() && test(o, (Object[]) c.elementAt(j))) {
						++j;
					}
					if (j == c.size()) {
						fired = true;
						// Actions stop once one returns true, meaning it replaced the scene.
						for (j = 0; j < a.size() && g == generation && !stop; ++j) {
							stop = act(o, (Object[]) a.elementAt(j));
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				// An event whose action stopped the pass is not counted in done.
				if (stop || g != generation) {
					break;
				}
				done[t]++;
			}
		} finally {
			// Only when no load or reset happened mid-pass; otherwise done keeps the values the
			// new load or reset gave it.
			if (g == generation) {
				done[t] = total[t];
				if (t == 1 && !fired) {
					o.endTalk(); // release an NPC that no event answered
				}
			}
			// Cleared after every tick pass, even one cut short by a reload.
			if (t == 2) {
				o.leaderStepped = false; // "leader just finished a step" is consumed
			}
		}
	}

	private static boolean test(final GameCanvas2 o, final Object[] c) {
		final long[] n = (long[]) c[0];
		// Arguments a command did not take read as 0 because n starts zeroed; each is narrowed to
		// a byte here.
		final byte a = (byte) n[1], b = (byte) n[2], d = (byte) n[3], e = (byte) n[4];
		switch ((int) n[0]) {
			case 0: return o.leaderStepped;
			case 1: return o.isLeaderAt(a, b);
			case 2: return o.isLeaderTalkingTo(a);
			case 3: return o.confirm(((String[]) c[1])[0]);
			case 4: return o.variableIs(a, b);
			case 5: return o.isInParty(a);
			case 6: return GameCanvas2.isActorBelowHp(a, b);
			case 7: return GameCanvas2.isActorFacing(a, b);
			case 8: return o.isVariableBelow(a, b);
			case 9: return o.isVariableAbove(a, b);
			// grantReward's fifth argument is a short, read from n[5].
			case 10: return o.grantReward(a, b, d, e, (short) n[5]);
			case 11: return o.talkToNearby(a, b);
			case 12: return o.hasItemCount(a, b);
			case 13: return o.recordTalk(a);
			case 14: return o.consumeItem(a, b);
			case 15: return o.hasItemEquipped(a, b);
			case 16: return o.hasPartyOfSize(a);
			case 17: return o.isReady();
			case 18: return GameCanvas2.actorHasSkill(a, b);
			case 19: return o.assignVariable(a, b);
			case 20: return o.hasKillCount(a, b);
			default: return false;
		}
	}

	// runs one action; true when it replaced the scene, which ends the pass
	private static boolean act(final GameCanvas2 o, final Object[] c) {
		final long[] n = (long[]) c[0];
		final String[] s = (String[]) c[1];
		// Argument i sits at n[i+1] or s[i] by its position in the signature, so text and number
		// slots interleave: showInfoPanel "IT" reads n[1] and s[1].
		final byte a = (byte) n[1], b = (byte) n[2], d = (byte) n[3], e = (byte) n[4], f = (byte) n[5];
		switch ((int) n[0]) {
			case 21: o.showInfoPanelText(s[0]); break;
			case 22: o.warpTo(a, (int) n[2], (int) n[3], e); return true;
			// Signature TIBBBBZB fills n[2]..n[8], which is why parse allocates nine slots.
			case 23: o.addNpc(s[0], (int) n[2], d, e, f, (byte) n[6], n[7] != 0, (byte) n[8]); break;
			case 24: o.addNpcIfNew(s[0], (int) n[2], d, e, f, (byte) n[6], n[7] != 0, (byte) n[8]); break;
			case 25: o.setEncounter(a, b); break;
			case 26: o.showInfoPanel((int) n[1], s[1]); break;
			case 27: o.endTalk(); break;
			case 28: o.addShopItem(a); break;
			case 29: o.openShop(); break;
			case 30: o.setVariable(a, b); break;
			case 31: o.addMember(s[0], b); break;
			case 32: o.healMemberHp(a, (short) n[2]); break;
			case 33: o.healMemberMp(a, (short) n[2]); break;
			case 34: o.setTransition(n[1] != 0); break;
			case 35: o.sleepFrames(n[1]); break;
			case 36: o.setNpcBubble(a, b); break;
			case 37: GameCanvas2.setActorFacing(a, b); break;
			case 38: GameCanvas2.setActorPose(a, b, n[3] != 0); break;
			case 39: o.moveActorBy(a, n[2] != 0, d, e, f); break;
			case 40: o.moveActorTo(a, n[2] != 0, d, e, f); break;
			case 41: GameCanvas2.removeActor(a); break;
			case 42: o.startBattle((short) n[1]); break;
			case 43: o.startEvent((short) n[1], s[1]); return true;
			case 44: o.updateQuestLog(n[1] != 0, b); break;
			case 45: o.trackKills(n[1] != 0, b); break;
			case 46: o.changeItemCount(a, b); break;
			case 47: o.addGold((int) n[1]); break;
			case 48: o.setMapName(s[0]); break;
			case 49: GameCanvas2.setActorName(a, s[1]); break;
			case 50: o.removeMember(a); break;
			case 51: o.showChoice(a, b, s[2], s[3]); break;
			case 52: o.checkGold((short) n[1], b, d); break;
			case 53: o.endBattle(); return true;
			case 54: o.setMemberSkill(a, b, d); break;
			case 55: o.randomizeVariable(a, b); break;
			case 56: o.levelUpMember(a, b); break;
			case 57: o.queueScriptedMove(a, b, d, e, f); break;
			case 58: o.runScriptedMoves(); break;
			case 59: GameCanvas2.placeActor(a, b, d); break;
			case 60: GameCanvas2.playMusicTrack(a, b); break;
			case 61: o.openSaveMenu(); break;
			case 62: o.showTip(s[0]); break;
			case 63: GameCanvas2.stopMusic(a); break;
		}
		// Unknown opcodes also fall through here and return false.
		return false;
	}

	private static void parse(final String text, final String path, final Vector[] ev) {
		Object[] event = null;
		int pos = 0;
		// pos may equal the length, so text ending in '\n' yields one last empty line, which is
		// skipped.
		for (int lineNo = 1; pos <= text.length(); ++lineNo) {
			int end = text.indexOf('\n', pos);
			if (end < 0) {
				end = text.length();
			}
			final String line = text.substring(pos, end);
			pos = end + 1;
			try {
				final Vector tok = tokenize(line);
				final int argc = tok.size() - 2;
				// argc is -2 only when the line has no tokens: blank or comment only.
				if (argc == -2) {
					continue;
				}
				final String kw = word(tok, 0);
				if (kw.equals("on")) {
					// "on" must be followed by exactly one word; any other count leaves w empty
					// and fails as a bad trigger.
					final String w = argc == 0 ? word(tok, 1) : "";
					final int t = "load".equals(w) || "0".equals(w) ? 0 : "talk".equals(w) || "1".equals(w) ? 1
							: "tick".equals(w) || "2".equals(w) ? 2 : -1;
					if (t < 0) {
						throw new Exception("bad trigger");
					}
					event = new Object[]{new Vector(), new Vector()};
					ev[t].addElement(event);
					continue;
				}
				final boolean isIf = kw.equals("if");
				// An if/do before the first "on", or with no command name, is rejected.
				if (!isIf && !kw.equals("do") || event == null || argc < 0) {
					throw new Exception("expected 'on', or 'if'/'do' and a command after 'on'");
				}
				final String name = word(tok, 1);
				int op = CMDS.length - 1;
				// A match needs the whole first word of an entry, so "isReady" cannot match a
				// longer name that starts with it.
				while (op >= 0 && !(CMDS[op] + " ").startsWith(name + " ")) {
					--op;
				}
				// Conditions (opcodes below NCOND) need "if" and actions need "do"; "do stepped"
				// fails as an unknown action.
				if (op < 0 || isIf != op < NCOND) {
					throw new Exception("unknown " + (isIf ? "condition " : "action ") + name);
				}
				// For "isLeaderAt BB" the name is cut off and trim leaves "BB", so argc must be 2;
				// "stepped" leaves "" and needs 0.
				final String sig = CMDS[op].substring(name.length()).trim();
				if (argc != sig.length()) {
					throw new Exception(name + " takes " + sig.length() + " arguments");
				}
				final long[] n = new long[9];
				final String[] s = new String[argc];
				n[0] = op;
				for (int i = 0; i < argc; ++i) {
					final Object arg = tok.elementAt(i + 2);
					final char k = sig.charAt(i);
					if (k == 'T') {
						s[i] = arg.toString();
						continue;
					}
					// word gives "" for a quoted token, so a quoted number fails to parse and the
					// line is skipped.
					final String v = word(tok, i + 2);
					long x = v.equals("true") ? 1 : 0;
					// For Z, "true"/"false" are taken directly; other text falls through to
					// parseLong and the 0..1 range check.
					boolean ok = k == 'Z' && (x == 1 || v.equals("false"));
					if (!ok) {
						try {
							x = Long.parseLong(v);
							ok = true;
						} catch (RuntimeException ex) {
						}
					}
					final long max = k == 'Z' ? 1 : k == 'B' ? 127 : k == 'S' ? 32767 : k == 'I' ? Integer.MAX_VALUE : Long.MAX_VALUE;
					if (!ok || x > max || x < (k == 'Z' ? 0 : -max - 1)) {
						throw new Exception("bad argument " + (i + 1) + " '" + arg + "'");
					}
					n[i + 1] = x;
				}
				((Vector) event[isIf ? 0 : 1]).addElement(new Object[]{n, s});
			} catch (Exception ex) {
				// A bad line is reported with its number and dropped; the open event keeps its
				// earlier commands and later ones still join it.
				System.out.println(path + ":" + lineNo + ": " + ex.getMessage() + "; line skipped: " + line.trim());
			}
		}
	}

	private static String word(final Vector tok, final int i) {
		final Object o = tok.elementAt(i);
		// Quoted tokens are StringBuffers, so they read as "".
		return o instanceof String ? (String) o : "";
	}

	// words become String, "quoted text" becomes StringBuffer with \n turned into a newline
	private static Vector tokenize(final String line) throws Exception {
		final Vector tok = new Vector();
		final int len = line.length();
		int i = 0;
		// ';' outside quotes ends the line; inside quotes it is kept as text.
		while (i < len && line.charAt(i) != ';') {
			final int start = i;
			final char ch = line.charAt(i);
			if (ch <= ' ' || ch == '\uFEFF') {
				++i;
			} else if (ch == '"') {
				final StringBuffer sb = new StringBuffer();
				while (++i < len && line.charAt(i) != '"') {
					// Only backslash-n is an escape; any other backslash stays literally.
					if (line.charAt(i) == '\\' && i + 1 < len && line.charAt(i + 1) == 'n') {
						sb.append('\n');
						++i;
					} else {
						sb.append(line.charAt(i));
					}
				}
				// i reaching len means no closing quote; otherwise i++ steps past the closing
				// quote.
				if (i++ >= len) {
					throw new Exception("unclosed quote");
				}
				tok.addElement(sb);
			} else {
				// A word also ends at a quote, so a"b x" gives the word a and then the quoted
				// text.
				while (i < len && line.charAt(i) > ' ' && line.charAt(i) != ';' && line.charAt(i) != '"') {
					++i;
				}
				tok.addElement(line.substring(start, i));
			}
		}
		return tok;
	}
}
