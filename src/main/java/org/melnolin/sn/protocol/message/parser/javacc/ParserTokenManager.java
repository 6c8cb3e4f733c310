/*
 * Splits the characters of a SimpleCharStream into Token objects, using a single lexical state.
 * getNextToken starts each token and calls jjMoveStringLiteralDfa0_0, which finishes fixed one-
 * and two-character operators itself (with one character of lookahead in
 * jjMoveStringLiteralDfa1_0) and hands longer or variable text to the state machine in
 * jjMoveNfa_0. That machine keeps a set of live states per character and records the longest
 * match, with the lowest kind number winning when several end on the same character. Every matcher
 * leaves its result in the shared fields jjmatchedKind and jjmatchedPos, and getNextToken then
 * pushes back any characters read past the match. Kinds flagged in jjtoToken are returned, kinds
 * flagged in jjtoSpecial are chained onto the next returned token, and input that matches nothing
 * raises TokenMgrError.
 */
package org.melnolin.sn.protocol.message.parser.javacc;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class ParserTokenManager implements ParserConstants {

  /** Debug output. */
  public PrintStream debugStream = System.out;

  /**
   * Bit tables read only by jjCanMove_0, jjCanMove_1 and jjCanMove_2 for character codes of 128
   * and up. Each long covers 64 values of either the low byte or the high byte. The word is picked
   * by i1 or i2, and the bit within it by l1 or l2.
   */
  static final long[] jjbitVec0 = {0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL};
  static final long[] jjbitVec2 = {0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL};
  static final long[] jjbitVec3 = {0x0L, 0x0L, 0x401000000000000L, 0x0L};
  static final long[] jjbitVec4 = {0x0L, 0x0L, 0x2000000000000L, 0x0L};
  /**
   * Holds, for each NFA state, the value of jjround in the round when it was last queued.
   * jjCheckNAdd compares the two, so a state enters the next set at most once per character.
   */
  private final int[] jjrounds = new int[225];
  /**
   * Two halves of 225 slots each, used in turn. While jjMoveNfa_0 reads the states that are live
   * for the current character from one half, it appends the states for the next character to the
   * other half. The two halves swap roles after every character.
   */
  private final int[] jjstateSet = new int[2 * 225];
  /**
   * The character being examined, shared by all matching methods. Every readChar result is stored
   * here before the next switch inspects it.
   */
  protected char curChar;
  /**
   * Flat list of successor states. jjAddStates and jjCheckNAddStates take an inclusive range of
   * indexes into it. For example, jjCheckNAddStates(77, 79) queues entries 77 to 79, which are the
   * states 28, 31 and 30.
   */
  static final int[] jjnextStates = {
      62, 63, 66, 67, 56, 57, 58, 60, 46, 47, 50, 53, 37, 38, 41, 44, 141, 148, 165, 169, 115, 116, 119, 106, 107, 110,
      125, 30, 126, 127, 132, 133, 136, 137, 16, 106, 107, 110, 111, 112, 115, 116, 119, 223, 224, 36, 37, 45, 46, 54,
      56, 57, 61, 62, 68, 69, 76, 77, 83, 89, 91, 92, 102, 103, 63, 66, 67, 58, 60, 47, 50, 53, 38, 41, 44, 33, 34, 28,
      31, 30, 12, 13, 16, 73, 75, 71, 80, 82, 71, 86, 88, 71, 93, 94, 95, 98, 100, 94, 95, 99, 94, 95, 100, 94, 95, 108,
      109, 113, 114, 117, 118, 128, 129, 16, 136, 137, 16, 142, 143, 146, 149, 150, 146, 153, 154, 157, 158, 163, 164,
      149, 150, 146, 159, 160, 146, 166, 164, 167, 170, 171, 177, 183, 184, 190, 191, 197, 199, 200, 204, 205, 213, 214,
      215, 218, 221, 206, 209, 212, 201, 203, 192, 195, 196, 174, 176, 164, 180, 182, 164, 187, 189, 164, 191, 192, 195,
      196, 199, 200, 201, 203, 205, 206, 209, 212, 214, 215, 218, 221, 70, 72, 93, 96, 97, 39, 42, 40, 43, 48, 51, 49,
      52, 84, 85, 78, 79, 121, 122, 123, 14, 15, 130, 131, 134, 135, 138, 139, 144, 145, 151, 152, 155, 156, 161, 162,
      172, 173, 178, 179, 185, 186, 207, 210, 208, 211, 216, 219, 217, 220, 141, 147, 148, 165, 169
  };
  /**
   * Indexed by token kind. Each entry is either a fixed image, such as "**" for kind 14, or null
   * where the text varies and jjFillToken must take it from the stream. Entry 0 is the empty image
   * used for the end-of-input token.
   */
  public static final String[] jjstrLiteralImages = {
      "", null, null, null, null, null, null, null, null, null, null, "+", "-", "*", "**", "/", "=", "&", "|", "^", "%",
      "<<", ">>", null, "(", ")", "{", "}", "[", "]", ";", ":", "#", ",", "`", "'", null, null, null, "$", "?", null,
      null, null, null, "%#", null, null, null, null, null, null, null, "<", ">", null, "\\", null, null, null, null,
      null, null, null, null, null, null, null, null
  };
  /**
   * Only one lexical state exists, which is why SwitchTo accepts nothing but 0.
   */
  public static final String[] lexStateNames = {"DEFAULT"};
  /**
   * Bit sets over token kinds: a kind's word is kind >> 6 and its bit is kind & 63. jjtoToken
   * marks kinds returned to the caller, jjtoSkip marks kinds that are dropped, and jjtoSpecial
   * marks kinds kept as special tokens. Kind 1, the single space matched in
   * jjMoveStringLiteralDfa0_0, is bit 1 of both jjtoSkip and jjtoSpecial and is clear in
   * jjtoToken.
   */
  static final long[] jjtoToken = {0x7f47fffffffffe05L, 0x1fL};
  static final long[] jjtoSkip = {0x2L, 0x0L};
  static final long[] jjtoSpecial = {0x2L, 0x0L};
  protected SimpleCharStream input_stream;
  /**
   * Best kind found so far for the current token. The value 0x7fffffff means no match, and
   * getNextToken sets it to that before each attempt.
   */
  int jjmatchedKind;
  /**
   * Offset within the token of the last matched character, so the match is jjmatchedPos + 1
   * characters long.
   */
  int jjmatchedPos;
  /**
   * Write index into jjstateSet, where the states for the next character are appended.
   */
  int jjnewStateCnt;
  /**
   * Round counter, increased once per character inside jjMoveNfa_0 and compared with the entries
   * of jjrounds.
   */
  int jjround;
  /**
   * Current lexical state, reported in TokenMgrError. ReInit resets it to defaultLexState, and
   * SwitchTo can change it.
   */
  int curLexState = 0;
  int defaultLexState = 0;

  /**
   * Takes the stream without calling ReInitRounds. The zero-filled jjrounds array and the zero
   * jjround still work, because jjMoveNfa_0 increments jjround to 1 before it stamps any state.
   */
  public ParserTokenManager(SimpleCharStream stream) {
    input_stream = stream;
  }

  /** Set debug output. */
  public void setDebugStream(PrintStream ds) {
    // Replaces the System.out default held in debugStream.
    debugStream = ds;
  }

  /**
   * Falls back from a failed literal match to the NFA. jjStopStringLiteralDfa_0 turns the literal
   * kinds still active in active0 into the NFA state that continues them. The NFA resumes at
   * offset pos + 1, with curChar already holding the character that broke the literal. When that
   * state is -1, no case matches it, so the literal kind recorded earlier stands.
   */
  private final int jjStartNfa_0(int pos, long active0) {
    return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0), pos + 1);
  }

  /**
   * Records a finished match of the given kind ending at offset pos and returns pos + 1, the
   * number of characters consumed. getNextToken compares this count with jjmatchedPos to decide
   * how far to back up.
   */
  private int jjStopAtPos(int pos, int kind) {
    jjmatchedKind = kind;
    jjmatchedPos = pos;
    return pos + 1;
  }

  /**
   * First step for every token, switching on its first character. Characters that can only start
   * one fixed token finish at once through jjStopAtPos. Characters that start a one- or
   * two-character operator first record the short kind and then look one character ahead.
   * Characters that also start a longer pattern record the literal and continue in the NFA.
   * Everything else goes straight to NFA state 0.
   */
  private int jjMoveStringLiteralDfa0_0() {
    switch (curChar) {
      // A space is kind 1, which the jjtoSkip and jjtoSpecial tables turn into a special token
      // rather than a returned one.
      case 32:
        return jjStopAtPos(0, 1);
      case 35:
        // '#' is kind 32 on its own, but NFA state 226 may extend it. Any longer match found there
        // replaces this kind.
        return jjStartNfaWithStates_0(0, 32, 226);
      case 36:
        return jjStopAtPos(0, 39);
      case 37:
        // '%' is kind 20 unless the next character completes "%#", kind 45. active0 carries only
        // bit 45, so the lookahead tests just that option. If the lookahead fails,
        // jjStopStringLiteralDfa_0 maps bit 45 to NFA state 36, so "%th" can still become kind 42.
        jjmatchedKind = 20;
        return jjMoveStringLiteralDfa1_0(35184372088832L);
      case 38:
        return jjStopAtPos(0, 17);
      case 39:
        return jjStopAtPos(0, 35);
      case 40:
        return jjStopAtPos(0, 24);
      case 41:
        return jjStopAtPos(0, 25);
      case 42:
        // '*' is kind 13 unless another '*' follows, and 16384 is bit 14, which names "**".
        // Example: for "*a" the lookahead fails and the NFA gets start state -1, which matches
        // nothing. The result stays kind 13 with curPos 2, so one character is backed up.
        jjmatchedKind = 13;
        return jjMoveStringLiteralDfa1_0(16384L);
      case 43:
        // '+' is kind 11, but state 223 lets a following '-' lead on to longer matches such as
        // kind 66.
        return jjStartNfaWithStates_0(0, 11, 223);
      case 44:
        return jjStopAtPos(0, 33);
      case 45:
        return jjStopAtPos(0, 12);
      case 47:
        return jjStopAtPos(0, 15);
      case 58:
        return jjStopAtPos(0, 31);
      case 59:
        return jjStopAtPos(0, 30);
      case 60:
        // '<' and '>' work like '*': they are kinds 53 and 54 alone, and "<<" (kind 21) or ">>"
        // (kind 22) when doubled.
        jjmatchedKind = 53;
        return jjMoveStringLiteralDfa1_0(2097152L);
      case 61:
        return jjStopAtPos(0, 16);
      case 62:
        jjmatchedKind = 54;
        return jjMoveStringLiteralDfa1_0(4194304L);
      case 63:
        return jjStopAtPos(0, 40);
      case 91:
        return jjStopAtPos(0, 28);
      case 92:
        // A backslash (92) is kind 56 alone. State 121 lets a following 't', 'r' or 'n' turn it
        // into kind 38, 37 or 36, the same kinds that a raw tab, carriage return or line feed gets
        // in state 0.
        return jjStartNfaWithStates_0(0, 56, 121);
      case 93:
        return jjStopAtPos(0, 29);
      case 94:
        return jjStopAtPos(0, 19);
      case 96:
        // '`' is kind 34 alone. From state 225, any run of characters closed by a second '`'
        // becomes kind 57.
        return jjStartNfaWithStates_0(0, 34, 225);
      case 123:
        // '{' is kind 26 alone. State 22 continues toward a longer form that ends in '}' as kind
        // 64.
        return jjStartNfaWithStates_0(0, 26, 22);
      case 124:
        return jjStopAtPos(0, 18);
      case 125:
        return jjStopAtPos(0, 27);
      default:
        // Any other first character, including digits, '.' and line breaks, starts the NFA at
        // state 0 with offset 0 and no kind recorded yet.
        return jjMoveNfa_0(0, 0);
    }
  }

  /**
   * Handles the second character of a two-character operator. active0 holds one bit per kind that
   * is still possible, and a matching case finishes that kind at offset 1. Otherwise control
   * passes to the NFA with the same bits, and the one-character kind set by the caller remains if
   * nothing longer matches.
   */
  private int jjMoveStringLiteralDfa1_0(long active0) {
    try {
      curChar = input_stream.readChar();
    } catch (java.io.IOException e) {
      // End of input after the first character. The one-character kind already stored stands, and
      // returning 1 tells getNextToken that exactly one character was consumed, so nothing is
      // backed up.
      jjStopStringLiteralDfa_0(0, active0);
      return 1;
    }
    switch (curChar) {
      case 35:
        if ((active0 & 0x200000000000L) != 0L) {
          return jjStopAtPos(1, 45);
        }
        break;
      case 42:
        if ((active0 & 0x4000L) != 0L) {
          return jjStopAtPos(1, 14);
        }
        break;
      case 60:
        if ((active0 & 0x200000L) != 0L) {
          return jjStopAtPos(1, 21);
        }
        break;
      case 62:
        if ((active0 & 0x400000L) != 0L) {
          return jjStopAtPos(1, 22);
        }
        break;
      default:
        break;
    }
    // No second character completed an operator, so the NFA gets a chance at a longer token
    // starting with the same first character.
    return jjStartNfa_0(0, active0);
  }

  /**
   * Records a one-character match at pos, then reads ahead and runs the NFA from the given state
   * at pos + 1. Any longer match the NFA finds overwrites jjmatchedKind and jjmatchedPos;
   * otherwise the literal is kept. At end of input it returns pos + 1 and leaves the literal in
   * place.
   */
  private int jjStartNfaWithStates_0(int pos, int kind, int state) {
    jjmatchedKind = kind;
    jjmatchedPos = pos;
    try {
      curChar = input_stream.readChar();
    } catch (java.io.IOException e) {
      return pos + 1;
    }
    return jjMoveNfa_0(state, pos + 1);
  }

  /**
   * Runs the NFA from the given start state and returns the position after the longest match.
   */
  private int jjMoveNfa_0(int startState, int curPos) {
    // The current list of states runs downward from i - 1 to startsAt, and new states are written
    // from jjnewStateCnt into the other half. On the first character only startState in slot 0 is
    // live, and output starts at slot 225.
    int startsAt = 0;
    jjnewStateCnt = 225;
    int i = 1;
    jjstateSet[0] = startState;
    // Best kind reached on the current character, with 0x7fffffff meaning none. Each state lowers
    // it only if its own kind number is smaller, so when several patterns end on the same
    // character the lowest kind number wins.
    int kind = 0x7fffffff;
    for (; ; ) {
      // One round per character. jjCheckNAdd treats a state as already queued when its jjrounds
      // entry equals jjround, so the counter must never come back to an old value. Just before it
      // would reach 0x7fffffff, ReInitRounds restarts it from the negative end and clears every
      // stamp.
      if (++jjround == 0x7fffffff) {
        ReInitRounds();
      }
      // Characters below 64 are tested as bit curChar of a 64-bit mask. For example,
      // 0x3ff000000000000L has bits 48 to 57 set, the codes of '0' to '9', and 0x280000000000L has
      // bits 43 and 45, the codes of '+' and '-'.
      if (curChar < 64) {
        long l = 1L << curChar;
        do {
          switch (jjstateSet[--i]) {
            case 0:
              // In state 0, a digit starts the numeric states with kind 46. A tab, carriage return
              // or line feed ends at once as kind 38, 37 or 36.
              if ((0x3ff000000000000L & l) != 0L) {
                if (kind > 46) {
                  kind = 46;
                }
                jjCheckNAddStates(26, 34);
              } else if ((0x400a00000000L & l) != 0L) {
                if (kind > 58) {
                  kind = 58;
                }
                jjCheckNAddStates(35, 42);
              } else if (curChar == 43) {
                jjAddStates(43, 44);
              } else if (curChar == 37) {
                jjCheckNAddStates(45, 74);
              } else if (curChar == 39) {
                if (kind > 55) {
                  kind = 55;
                }
              } else if (curChar == 9) {
                if (kind > 38) {
                  kind = 38;
                }
              } else if (curChar == 13) {
                if (kind > 37) {
                  kind = 37;
                }
              } else if (curChar == 10) {
                if (kind > 36) {
                  kind = 36;
                }
              }
              // This chain is separate from the one above because one character can take both
              // paths: '0' is a digit there and the start of a radix prefix here.
              if (curChar == 37) {
                jjAddStates(75, 76);
              } else if (curChar == 48) {
                if (kind > 46) {
                  kind = 46;
                }
                // Example: for "0x1F", '0' records kind 46 and queues states 28, 31 and 30. The
                // 'x' moves state 28 on to 29, and '1' and 'F' keep state 29 alive with kind 46,
                // so the whole text is one kind 46 token. For "0x" alone the match stays at offset
                // 0, and getNextToken backs up over the 'x'.
                jjCheckNAddStates(77, 79);
              } else if (curChar == 46) {
                jjCheckNAdd(12);
              }
              break;
            case 1:
              if (curChar == 13 && kind > 37) {
                kind = 37;
              }
              break;
            case 2:
              if (curChar == 9 && kind > 38) {
                kind = 38;
              }
              break;
            case 5:
              // States 9, 8, 3, 4, 7, 6 and 5 accept "http", an optional 's', and then "://",
              // ending as kind 44. State 0 enters state 9 on 'h', and this state ends the chain on
              // the second '/'.
              if (curChar == 47 && kind > 44) {
                kind = 44;
              }
              break;
            case 6:
              if (curChar == 47) {
                jjstateSet[jjnewStateCnt++] = 5;
              }
              break;
            case 7:
              if (curChar == 58) {
                jjstateSet[jjnewStateCnt++] = 6;
              }
              break;
            case 11:
              if (curChar == 46) {
                jjCheckNAdd(12);
              }
              break;
            case 12:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              // A '.' followed by digits is kind 50. States 12, 13 and 16 then allow more digits,
              // an exponent or a suffix letter.
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddStates(80, 82);
              break;
            case 14:
              // An exponent may carry one '+' or '-' sign before its digits in state 15.
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(15);
              }
              break;
            case 15:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddTwoStates(15, 16);
              break;
            case 17:
              if (curChar == 39 && kind > 55) {
                kind = 55;
              }
              break;
            case 19:
            // A backquoted run accepts every character below 64 here, line breaks included. Only
            // '`', tested in the 64 to 127 range, closes it.
            case 225:
              jjCheckNAddTwoStates(19, 20);
              break;
            case 22:
              // After '{', state 22 needs one more character from this mask before the run in
              // states 23 and 24.
              if ((0x400000800000000L & l) != 0L) {
                jjstateSet[jjnewStateCnt++] = 23;
              }
              break;
            case 23:
              if ((0x400a00000000L & l) != 0L) {
                jjCheckNAddTwoStates(24, 25);
              }
              break;
            case 24:
              if ((0x87ff400a00000000L & l) != 0L) {
                jjCheckNAddTwoStates(24, 25);
              }
              break;
            case 27:
              // The same radix-prefix entry as state 0 uses for '0', reached here as a queued
              // successor.
              if (curChar != 48) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddStates(77, 79);
              break;
            case 29:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddTwoStates(29, 30);
              break;
            case 31:
              // 0xff000000000000L covers only '0' to '7', so a run that begins with '0' and has no
              // 'x' accepts just these digits.
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddTwoStates(31, 30);
              break;
            case 32:
              if (curChar == 37) {
                jjAddStates(75, 76);
              }
              break;
            case 35:
              if (curChar == 37) {
                jjCheckNAddStates(45, 74);
              }
              break;
            case 36:
              // Reached after '%' when its lookahead fails. A '<' or '>' here opens every one of
              // the alternative continuations at once; each keeps its own states, and any that
              // completes sets kind 2.
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAdd(91);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(77, 83);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAdd(69);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(0, 3);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(4, 7);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(8, 11);
              }
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(12, 15);
              }
              break;
            case 45:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(8, 11);
              }
              break;
            case 54:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(4, 7);
              }
              break;
            case 61:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(0, 3);
              }
              break;
            case 68:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAdd(69);
              }
              break;
            case 70:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              // The numeric forms in states 70 to 88 all end as kind 2. Each digit loop re-queues
              // itself together with state 71, which accepts an 'L' or 'l' suffix.
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(70, 71);
              break;
            case 72:
              if (curChar != 48) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddStates(83, 85);
              break;
            case 74:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(74, 71);
              break;
            case 75:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(75, 71);
              break;
            case 76:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(77, 83);
              }
              break;
            case 78:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(78, 71);
              break;
            case 79:
              if (curChar != 48) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddStates(86, 88);
              break;
            case 81:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(81, 71);
              break;
            case 82:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(82, 71);
              break;
            case 84:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(84, 71);
              break;
            case 85:
              if (curChar != 48) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddStates(89, 91);
              break;
            case 87:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(87, 71);
              break;
            case 88:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(88, 71);
              break;
            case 89:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAdd(91);
              }
              break;
            case 90:
              // A ':' after state 91's 'v' ends as kind 9.
              if (curChar == 58 && kind > 9) {
                kind = 9;
              }
              break;
            case 93:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              // States 93 to 100 form a separate numeric family ending as kind 41, with extra
              // suffix states 94, 95 and 96.
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAddStates(92, 94);
              break;
            case 97:
              if (curChar != 48) {
                break;
              }
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAddStates(95, 98);
              break;
            case 99:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAddStates(99, 101);
              break;
            case 100:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAddStates(102, 104);
              break;
            case 105:
              // A name character from the <64 part of the mask keeps the kind 58 run going, and
              // all eight of its continuation states are queued again.
              if ((0x400a00000000L & l) == 0L) {
                break;
              }
              if (kind > 58) {
                kind = 58;
              }
              jjCheckNAddStates(35, 42);
              break;
            case 106:
              // While a name continues, states 106, 107 and 110 stay queued, so a '[' or '(' can
              // still follow.
              if ((0x83ff400a00000000L & l) != 0L) {
                jjCheckNAddStates(23, 25);
              }
              break;
            case 108:
              // 0x7ff000000000000L covers '0' to '9' and ':', the only characters allowed inside
              // the square brackets.
              if ((0x7ff000000000000L & l) != 0L) {
                jjAddStates(105, 106);
              }
              break;
            case 110:
              // A '(' right after a name, or after its bracket, is kind 23.
              if (curChar == 40 && kind > 23) {
                kind = 23;
              }
              break;
            case 111:
              if ((0x83ff400a00000000L & l) == 0L) {
                break;
              }
              if (kind > 58) {
                kind = 58;
              }
              jjCheckNAddTwoStates(111, 112);
              break;
            case 113:
              if ((0x7ff000000000000L & l) != 0L) {
                jjAddStates(107, 108);
              }
              break;
            case 115:
              if ((0x83ff400a00000000L & l) != 0L) {
                jjCheckNAddStates(20, 22);
              }
              break;
            case 117:
              if ((0x7ff000000000000L & l) != 0L) {
                jjAddStates(109, 110);
              }
              break;
            // Digits reached through a queued state 124 restart the same successors as a digit in
            // state 0.
            case 124:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddStates(26, 34);
              break;
            case 125:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddTwoStates(125, 30);
              break;
            case 126:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(126, 127);
              }
              break;
            case 127:
              // Example: for "1.5e-3f", '1' gives kind 46. Then '.' here gives kind 50, '5' keeps
              // state 128 alive, 'e' and '-' pass through states 129 and 130, '3' gives kind 50 in
              // state 131, and 'f' gives kind 50 in state 16. The result is one kind 50 token.
              if (curChar != 46) {
                break;
              }
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddStates(111, 113);
              break;
            case 128:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddStates(111, 113);
              break;
            case 130:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(131);
              }
              break;
            case 131:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddTwoStates(131, 16);
              break;
            case 132:
              // A digit run here has to reach an exponent through state 133; no kind is set until
              // exponent digits appear.
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(132, 133);
              }
              break;
            case 134:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(135);
              }
              break;
            case 135:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 50) {
                kind = 50;
              }
              jjCheckNAddTwoStates(135, 16);
              break;
            case 136:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddStates(114, 116);
              }
              break;
            case 138:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(139);
              }
              break;
            case 139:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(139, 16);
              }
              break;
            case 141:
              // States 141 to 168 are numeric forms reached after "+-", ending as kind 65.
              if (curChar == 46) {
                jjCheckNAdd(142);
              }
              break;
            case 142:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(117, 119);
              break;
            case 144:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(145);
              }
              break;
            case 145:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(145, 146);
              break;
            case 147:
              // '(' right after "+-" is kind 66.
              if (curChar == 40 && kind > 66) {
                kind = 66;
              }
              break;
            case 148:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(120, 128);
              break;
            case 149:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddStates(129, 131);
              }
              break;
            case 151:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(152);
              }
              break;
            case 152:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(152, 146);
              }
              break;
            case 153:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(153, 154);
              }
              break;
            case 155:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(156);
              }
              break;
            case 156:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(156, 146);
              break;
            case 157:
              if ((0x3ff000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(157, 158);
              }
              break;
            case 158:
              if (curChar != 46) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(132, 134);
              break;
            case 159:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(132, 134);
              break;
            case 161:
              if ((0x280000000000L & l) != 0L) {
                jjCheckNAdd(162);
              }
              break;
            case 162:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(162, 146);
              break;
            case 163:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(163, 164);
              break;
            case 165:
              if (curChar != 48) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(135, 137);
              break;
            case 166:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(166, 164);
              break;
            case 168:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(168, 164);
              break;
            case 169:
              // A '%' after "+-" opens states 170 to 221, which mirror the '%' forms and end as
              // kind 65 instead of kind 2.
              if (curChar == 37) {
                jjCheckNAddStates(138, 162);
              }
              break;
            case 170:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddTwoStates(171, 177);
              }
              break;
            case 172:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(172, 164);
              break;
            case 173:
              if (curChar != 48) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(163, 165);
              break;
            case 175:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(175, 164);
              break;
            case 176:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(176, 164);
              break;
            case 178:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(178, 164);
              break;
            case 179:
              if (curChar != 48) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(166, 168);
              break;
            case 181:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(181, 164);
              break;
            case 182:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(182, 164);
              break;
            case 183:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAdd(184);
              }
              break;
            case 185:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(185, 164);
              break;
            case 186:
              if (curChar != 48) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddStates(169, 171);
              break;
            case 188:
              if ((0x3ff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(188, 164);
              break;
            case 189:
              if ((0xff000000000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(189, 164);
              break;
            case 190:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(172, 175);
              }
              break;
            case 197:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(176, 179);
              }
              break;
            case 204:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(180, 183);
              }
              break;
            case 213:
              if ((0x5000000000000000L & l) != 0L) {
                jjCheckNAddStates(184, 187);
              }
              break;
            case 222:
              if (curChar == 43) {
                jjAddStates(43, 44);
              }
              break;
            case 223:
              // After a leading '+', a '-' queues state 147 and states 141, 148, 165 and 169.
              // Example: "+-(" becomes one three-character kind 66 token. For "+-x" nothing past
              // the '+' matches, so getNextToken backs up two characters and returns '+' as kind
              // 11.
              if (curChar == 45) {
                jjstateSet[jjnewStateCnt++] = 147;
              }
              if (curChar == 45) {
                jjAddStates(16, 19);
              }
              break;
            case 224:
              if (curChar == 45) {
                jjstateSet[jjnewStateCnt++] = 147;
              }
              break;
            case 226:
              // After '#', a name character from this mask queues three paths at once. States 115
              // to 119 lead to '{' (kind 67), states 111 and 112 give kind 58, and states 106, 107
              // and 110 lead to '(' (kind 23).
              if ((0x83ff400a00000000L & l) != 0L) {
                jjCheckNAddStates(20, 22);
              } else if ((curChar == 40) && (kind > 23)) {
                kind = 23;
              }
              if ((0x83ff400a00000000L & l) != 0L) {
                if (kind > 58) {
                  kind = 58;
                }
                jjCheckNAddTwoStates(111, 112);
              }
              if ((0x83ff400a00000000L & l) != 0L) {
                jjCheckNAddStates(23, 25);
              }
              break;
            default:
              break;
          }
        } while (i != startsAt);
      } else if (curChar < 128) {
        // For codes 64 to 127, the mask bit is curChar - 64, since & 077 keeps the low six bits.
        // So 0x7e0000007eL covers 'A' to 'F' and 'a' to 'f', and 0x100000001000000L covers 'X' and
        // 'x'.
        long l = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--i]) {
            case 0:
              // In state 0, a name character gives kind 58 and queues the eight continuation
              // states. A backslash queues states 121 to 123, '{' queues state 22, and '`' opens
              // the backquoted run.
              if ((0x47fffffe87ffffffL & l) != 0L) {
                if (kind > 58) {
                  kind = 58;
                }
                jjCheckNAddStates(35, 42);
              } else if (curChar == 92) {
                jjAddStates(205, 207);
              } else if (curChar == 123) {
                jjstateSet[jjnewStateCnt++] = 22;
              } else if (curChar == 96) {
                jjCheckNAddTwoStates(19, 20);
              }
              // A separate test, because '`' also ends as kind 55 here, and 'h' may begin the
              // "http" chain whether or not it starts a name.
              if (curChar == 96) {
                if (kind > 55) {
                  kind = 55;
                }
              } else if (curChar == 104) {
                jjstateSet[jjnewStateCnt++] = 9;
              }
              break;
            case 3:
              if (curChar == 112) {
                jjCheckNAddTwoStates(4, 7);
              }
              break;
            case 4:
              if (curChar == 115) {
                jjCheckNAdd(7);
              }
              break;
            case 8:
              if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 3;
              }
              break;
            case 9:
              if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 8;
              }
              break;
            case 10:
              if (curChar == 104) {
                jjstateSet[jjnewStateCnt++] = 9;
              }
              break;
            case 13:
              // 0x2000000020L covers 'E' and 'e', which open an exponent.
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(208, 209);
              }
              break;
            case 16:
              // 0x5000000050L covers 'D', 'F', 'd' and 'f', which end a kind 50 number as a
              // suffix.
              if ((0x5000000050L & l) != 0L && kind > 50) {
                kind = 50;
              }
              break;
            case 17:
              if (curChar == 96 && kind > 55) {
                kind = 55;
              }
              break;
            case 18:
              if (curChar == 96) {
                jjCheckNAddTwoStates(19, 20);
              }
              break;
            case 19:
              // Every code from 64 to 127 except '`' (bit 32) keeps the backquoted run alive.
              if ((~0x100000000L & l) != 0L) {
                jjCheckNAddTwoStates(19, 20);
              }
              break;
            case 20:
              // The closing '`' ends the run as kind 57. Example: "`ab`" is kind 34 at offset 0
              // and kind 57 at offset 3, and the longer match wins.
              if (curChar == 96 && kind > 57) {
                kind = 57;
              }
              break;
            case 21:
              if (curChar == 123) {
                jjstateSet[jjnewStateCnt++] = 22;
              }
              break;
            case 23:
              if ((0x47fffffe87ffffffL & l) != 0L) {
                jjCheckNAddTwoStates(24, 25);
              }
              break;
            case 24:
              if ((0x47fffffeafffffffL & l) != 0L) {
                jjCheckNAddTwoStates(24, 25);
              }
              break;
            case 25:
              // A '}' closes the braced form begun in state 22 as kind 64.
              if (curChar == 125 && kind > 64) {
                kind = 64;
              }
              break;
            case 28:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(29);
              }
              break;
            case 29:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 46) {
                kind = 46;
              }
              jjCheckNAddTwoStates(29, 30);
              break;
            case 30:
              // 0x100000001000L covers 'L' and 'l', a suffix accepted after kind 46 digits.
              if ((0x100000001000L & l) != 0L && kind > 46) {
                kind = 46;
              }
              break;
            case 33:
              // States 33 and 34 are queued by '%' from state 0 or state 32, so an 'e' or 'E'
              // there ends as kind 10.
              if (curChar == 101 && kind > 10) {
                kind = 10;
              }
              break;
            case 34:
              if (curChar == 69 && kind > 10) {
                kind = 10;
              }
              break;
            case 36:
              // After '%', a letter can finish kind 2 at once, start a longer alternative, or do
              // both. The four independent chains below let one letter feed several alternatives.
              // For example, 't' queues both state 104 and state 101.
              if ((0x61000000600L & l) != 0L) {
                if (kind > 2) {
                  kind = 2;
                }
              } else if ((0x88000c00000000L & l) != 0L) {
                if (kind > 2) {
                  kind = 2;
                }
                jjAddStates(188, 189);
              } else if ((0x20080000200800L & l) != 0L) {
                if (kind > 2) {
                  kind = 2;
                }
              } else if ((0x10000000100000L & l) != 0L) {
                jjAddStates(190, 192);
              } else if ((0x4000000040L & l) != 0L) {
                if (kind > 2) {
                  kind = 2;
                }
              } else if ((0x100000001000000L & l) != 0L) {
                if (kind > 2) {
                  kind = 2;
                }
              } else if (curChar == 76) {
                jjCheckNAddStates(193, 196);
              } else if (curChar == 108) {
                jjCheckNAddStates(193, 196);
              } else if (curChar == 104) {
                jjCheckNAddTwoStates(39, 40);
              } else if (curChar == 69) {
                if (kind > 10) {
                  kind = 10;
                }
              } else if (curChar == 101) {
                if (kind > 10) {
                  kind = 10;
                }
              } else if (curChar == 118) {
                jjstateSet[jjnewStateCnt++] = 90;
              }
              if (curChar == 76) {
                jjCheckNAddStates(197, 200);
              } else if (curChar == 108) {
                jjCheckNAddStates(197, 200);
              } else if (curChar == 104) {
                jjCheckNAddTwoStates(48, 49);
              } else if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 104;
              } else if (curChar == 73) {
                jjAddStates(201, 202);
              } else if (curChar == 105) {
                jjAddStates(203, 204);
              }
              if (curChar == 76) {
                jjCheckNAddTwoStates(55, 59);
              } else if (curChar == 108) {
                jjCheckNAddTwoStates(55, 59);
              } else if (curChar == 104) {
                jjCheckNAddTwoStates(64, 65);
              } else if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 101;
              }
              if (curChar == 76) {
                jjCheckNAddTwoStates(64, 65);
              } else if (curChar == 108) {
                jjCheckNAddTwoStates(64, 65);
              } else if (curChar == 104) {
                jjCheckNAdd(55);
              }
              break;
            case 37:
              if ((0x61000000600L & l) != 0L && kind > 2) {
                kind = 2;
              }
              break;
            case 38:
              if (curChar == 104) {
                jjCheckNAddTwoStates(39, 40);
              }
              break;
            case 39:
              if (curChar == 105 && kind > 2) {
                kind = 2;
              }
              break;
            case 40:
              if (curChar == 106 && kind > 2) {
                kind = 2;
              }
              break;
            case 41:
              if (curChar == 108) {
                jjCheckNAddStates(193, 196);
              }
              break;
            case 42:
              if (curChar == 73 && kind > 2) {
                kind = 2;
              }
              break;
            case 43:
              if (curChar == 74 && kind > 2) {
                kind = 2;
              }
              break;
            case 44:
              if (curChar == 76) {
                jjCheckNAddStates(193, 196);
              }
              break;
            case 46:
              if ((0x20080000200800L & l) != 0L && kind > 2) {
                kind = 2;
              }
              break;
            case 47:
              if (curChar == 104) {
                jjCheckNAddTwoStates(48, 49);
              }
              break;
            case 48:
              if (curChar == 117 && kind > 2) {
                kind = 2;
              }
              break;
            case 49:
              if (curChar == 107 && kind > 2) {
                kind = 2;
              }
              break;
            case 50:
              if (curChar == 108) {
                jjCheckNAddStates(197, 200);
              }
              break;
            case 51:
              if (curChar == 85 && kind > 2) {
                kind = 2;
              }
              break;
            case 52:
              if (curChar == 75 && kind > 2) {
                kind = 2;
              }
              break;
            case 53:
              if (curChar == 76) {
                jjCheckNAddStates(197, 200);
              }
              break;
            case 55:
              if (curChar == 120 && kind > 2) {
                kind = 2;
              }
              break;
            case 56:
              if (curChar == 104) {
                jjCheckNAdd(55);
              }
              break;
            case 57:
              if ((0x100000001000000L & l) != 0L && kind > 2) {
                kind = 2;
              }
              break;
            case 58:
              if (curChar == 108) {
                jjCheckNAddTwoStates(55, 59);
              }
              break;
            case 59:
              if (curChar == 88 && kind > 2) {
                kind = 2;
              }
              break;
            case 60:
              if (curChar == 76) {
                jjCheckNAddTwoStates(55, 59);
              }
              break;
            case 62:
              if ((0x4000000040L & l) != 0L && kind > 2) {
                kind = 2;
              }
              break;
            case 63:
              if (curChar == 104) {
                jjCheckNAddTwoStates(64, 65);
              }
              break;
            case 64:
              if (curChar == 102 && kind > 2) {
                kind = 2;
              }
              break;
            case 65:
              if (curChar == 70 && kind > 2) {
                kind = 2;
              }
              break;
            case 66:
              if (curChar == 108) {
                jjCheckNAddTwoStates(64, 65);
              }
              break;
            case 67:
              if (curChar == 76) {
                jjCheckNAddTwoStates(64, 65);
              }
              break;
            case 69:
              if ((0x88000c00000000L & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjAddStates(188, 189);
              break;
            case 71:
              if ((0x100000001000L & l) != 0L && kind > 2) {
                kind = 2;
              }
              break;
            case 73:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(74);
              }
              break;
            case 74:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(74, 71);
              break;
            case 77:
              if (curChar == 105) {
                jjAddStates(203, 204);
              }
              break;
            case 80:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(81);
              }
              break;
            case 81:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(81, 71);
              break;
            case 83:
              if (curChar == 73) {
                jjAddStates(201, 202);
              }
              break;
            case 86:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(87);
              }
              break;
            case 87:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 2) {
                kind = 2;
              }
              jjCheckNAddTwoStates(87, 71);
              break;
            case 91:
              if (curChar == 118) {
                jjstateSet[jjnewStateCnt++] = 90;
              }
              break;
            case 92:
              if ((0x10000000100000L & l) != 0L) {
                jjAddStates(190, 192);
              }
              break;
            case 94:
              if ((0x100000001000L & l) == 0L) {
                break;
              }
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAdd(95);
              break;
            case 95:
              if ((0x11a00000000L & l) != 0L && kind > 41) {
                kind = 41;
              }
              break;
            case 96:
              if ((0x4024400000000L & l) != 0L && kind > 41) {
                kind = 41;
              }
              break;
            case 98:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(99);
              }
              break;
            case 99:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 41) {
                kind = 41;
              }
              jjCheckNAddStates(99, 101);
              break;
            case 101:
              // With state 36 having queued state 101 on 't', "%th" ends here as kind 42.
              if (curChar == 104 && kind > 42) {
                kind = 42;
              }
              break;
            case 102:
              if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 101;
              }
              break;
            case 103:
              if (curChar == 116) {
                jjstateSet[jjnewStateCnt++] = 104;
              }
              break;
            case 104:
              // Likewise "%tu" ends here as kind 43, through state 104.
              if (curChar == 117 && kind > 43) {
                kind = 43;
              }
              break;
            case 105:
              // Name characters in the 64 to 127 range give kind 58 and re-queue states 106, 107,
              // 110, 111, 112, 115, 116 and 119.
              if ((0x47fffffe87ffffffL & l) == 0L) {
                break;
              }
              if (kind > 58) {
                kind = 58;
              }
              jjCheckNAddStates(35, 42);
              break;
            case 106:
              if ((0x47fffffe87ffffffL & l) != 0L) {
                jjCheckNAddStates(23, 25);
              }
              break;
            case 107:
              // Example: "ab[1](" becomes a single kind 23 token. 'b' keeps the name states alive,
              // and '[' moves state 107 to 108. The '1' stays in state 108, ']' reaches state 110,
              // and the '(' there gives kind 23. Along the way, state 114 records "ab[1]" as kind
              // 58.
              if (curChar == 91) {
                jjAddStates(105, 106);
              }
              break;
            case 109:
              if (curChar == 93) {
                jjCheckNAdd(110);
              }
              break;
            case 111:
              if ((0x47fffffe87ffffffL & l) == 0L) {
                break;
              }
              if (kind > 58) {
                kind = 58;
              }
              jjCheckNAddTwoStates(111, 112);
              break;
            case 112:
              if (curChar == 91) {
                jjAddStates(107, 108);
              }
              break;
            case 114:
              // A ']' closing the bracket after a name gives kind 58, so a name with a bracket and
              // nothing after it is still one token.
              if (curChar == 93 && kind > 58) {
                kind = 58;
              }
              break;
            case 115:
              if ((0x47fffffe87ffffffL & l) != 0L) {
                jjCheckNAddStates(20, 22);
              }
              break;
            case 116:
              if (curChar == 91) {
                jjAddStates(109, 110);
              }
              break;
            case 118:
              if (curChar == 93) {
                jjCheckNAdd(119);
              }
              break;
            case 119:
              // A '{' after a name, with or without a bracket, is kind 67.
              if (curChar == 123 && kind > 67) {
                kind = 67;
              }
              break;
            case 120:
              if (curChar == 92) {
                jjAddStates(205, 207);
              }
              break;
            case 121:
              // These letters after a backslash give the same kinds as the raw control characters
              // in state 0.
              if (curChar == 116) {
                if (kind > 38) {
                  kind = 38;
                }
              } else if (curChar == 114) {
                if (kind > 37) {
                  kind = 37;
                }
              } else if (curChar == 110 && kind > 36) {
                kind = 36;
              }
              break;
            case 122:
              if (curChar == 114 && kind > 37) {
                kind = 37;
              }
              break;
            case 123:
              if (curChar == 116 && kind > 38) {
                kind = 38;
              }
              break;
            case 129:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(210, 211);
              }
              break;
            case 133:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(212, 213);
              }
              break;
            case 137:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(214, 215);
              }
              break;
            case 143:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(216, 217);
              }
              break;
            case 146:
              // A suffix letter also ends a kind 65 number.
              if ((0x5000000050L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 150:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(218, 219);
              }
              break;
            case 154:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(220, 221);
              }
              break;
            case 160:
              if ((0x2000000020L & l) != 0L) {
                jjAddStates(222, 223);
              }
              break;
            case 164:
              // An 'L' or 'l' suffix also ends a kind 65 number.
              if ((0x100000001000L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 167:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(168);
              }
              break;
            case 168:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(168, 164);
              break;
            case 171:
              if (curChar == 105) {
                jjAddStates(224, 225);
              }
              break;
            case 174:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(175);
              }
              break;
            case 175:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(175, 164);
              break;
            case 177:
              if (curChar == 73) {
                jjAddStates(226, 227);
              }
              break;
            case 180:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(181);
              }
              break;
            case 181:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(181, 164);
              break;
            case 184:
              if ((0x88000c00000000L & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjAddStates(228, 229);
              break;
            case 187:
              if ((0x100000001000000L & l) != 0L) {
                jjCheckNAdd(188);
              }
              break;
            case 188:
              if ((0x7e0000007eL & l) == 0L) {
                break;
              }
              if (kind > 65) {
                kind = 65;
              }
              jjCheckNAddTwoStates(188, 164);
              break;
            case 191:
              if ((0x4000000040L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 192:
              if (curChar == 104) {
                jjCheckNAddTwoStates(193, 194);
              }
              break;
            case 193:
              if (curChar == 102 && kind > 65) {
                kind = 65;
              }
              break;
            case 194:
              if (curChar == 70 && kind > 65) {
                kind = 65;
              }
              break;
            case 195:
              if (curChar == 108) {
                jjCheckNAddTwoStates(193, 194);
              }
              break;
            case 196:
              if (curChar == 76) {
                jjCheckNAddTwoStates(193, 194);
              }
              break;
            case 198:
              if (curChar == 120 && kind > 65) {
                kind = 65;
              }
              break;
            case 199:
              if (curChar == 104) {
                jjCheckNAdd(198);
              }
              break;
            case 200:
              if ((0x100000001000000L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 201:
              if (curChar == 108) {
                jjCheckNAddTwoStates(198, 202);
              }
              break;
            case 202:
              if (curChar == 88 && kind > 65) {
                kind = 65;
              }
              break;
            case 203:
              if (curChar == 76) {
                jjCheckNAddTwoStates(198, 202);
              }
              break;
            case 205:
              if ((0x20080000200800L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 206:
              if (curChar == 104) {
                jjCheckNAddTwoStates(207, 208);
              }
              break;
            case 207:
              if (curChar == 117 && kind > 65) {
                kind = 65;
              }
              break;
            case 208:
              if (curChar == 107 && kind > 65) {
                kind = 65;
              }
              break;
            case 209:
              if (curChar == 108) {
                jjCheckNAddStates(230, 233);
              }
              break;
            case 210:
              if (curChar == 85 && kind > 65) {
                kind = 65;
              }
              break;
            case 211:
              if (curChar == 75 && kind > 65) {
                kind = 65;
              }
              break;
            case 212:
              if (curChar == 76) {
                jjCheckNAddStates(230, 233);
              }
              break;
            case 214:
              if ((0x61000000600L & l) != 0L && kind > 65) {
                kind = 65;
              }
              break;
            case 215:
              if (curChar == 104) {
                jjCheckNAddTwoStates(216, 217);
              }
              break;
            case 216:
              if (curChar == 105 && kind > 65) {
                kind = 65;
              }
              break;
            case 217:
              if (curChar == 106 && kind > 65) {
                kind = 65;
              }
              break;
            case 218:
              if (curChar == 108) {
                jjCheckNAddStates(234, 237);
              }
              break;
            case 219:
              if (curChar == 73 && kind > 65) {
                kind = 65;
              }
              break;
            case 220:
              if (curChar == 74 && kind > 65) {
                kind = 65;
              }
              break;
            case 221:
              if (curChar == 76) {
                jjCheckNAddStates(234, 237);
              }
              break;
            case 225:
              // Right after the opening '`', any code from 64 to 127 except another '`' enters the
              // run. A second '`' at once closes an empty run as kind 57.
              if ((~0x100000000L & l) != 0L) {
                jjCheckNAddTwoStates(19, 20);
              } else if (curChar == 96) {
                if (kind > 57) {
                  kind = 57;
                }
              }
              break;
            case 226:
              // After '#', a name character, '{' or '[' each starts one or more of the three paths
              // that state 226 also opens below 64.
              if ((0x47fffffe87ffffffL & l) != 0L) {
                jjCheckNAddStates(20, 22);
              } else if (curChar == 123) {
                if (kind > 67) {
                  kind = 67;
                }
              } else if (curChar == 91) {
                jjAddStates(109, 110);
              }
              if ((0x47fffffe87ffffffL & l) != 0L) {
                if (kind > 58) {
                  kind = 58;
                }
                jjCheckNAddTwoStates(111, 112);
              } else if (curChar == 91) {
                jjAddStates(107, 108);
              }
              if ((0x47fffffe87ffffffL & l) != 0L) {
                jjCheckNAddStates(23, 25);
              } else if (curChar == 91) {
                jjAddStates(105, 106);
              }
              break;
            default:
              break;
          }
        } while (i != startsAt);
      } else {
        // Codes of 128 and up are split into a high byte and a low byte. Each byte gets a table
        // word index (the byte shifted right by 6) and a bit (its low six bits), and the jjCanMove
        // methods choose which pair to test.
        int hiByte = (curChar >> 8);
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--i]) {
            case 225:
            case 19:
              // The backquoted run also accepts these characters when jjCanMove_0 allows them.
              if (jjCanMove_0(hiByte, i1, i2, l1, l2)) {
                jjCheckNAddTwoStates(19, 20);
              }
              break;
            case 140:
              if (jjCanMove_2(hiByte, i1, i2, l1, l2)) {
                if (kind > 52) {
                  kind = 52;
                }
                jjAddStates(238, 242);
              }
              break;
            case 26:
              if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 68) {
                kind = 68;
              }
              break;
            case 0:
              // In state 0, jjCanMove_1 gives kind 68 and jjCanMove_2 gives kind 52. The second
              // test is independent, so one character can satisfy both, and the lower kind wins.
              if (jjCanMove_1(hiByte, i1, i2, l1, l2) && kind > 68) {
                kind = 68;
              }
              if (jjCanMove_2(hiByte, i1, i2, l1, l2)) {
                if (kind > 52) {
                  kind = 52;
                }
                jjAddStates(238, 242);
              }
              break;
            default:
              break;
          }
        } while (i != startsAt);
      }
      // The best kind of this round, if any, becomes the current match ending at curPos. A later
      // round overwrites it, so the longest match wins, and kind is reset so the next round starts
      // with no candidate.
      if (kind != 0x7fffffff) {
        jjmatchedKind = kind;
        jjmatchedPos = curPos;
        kind = 0x7fffffff;
      }
      // Moves curPos past the character just examined, so a return here reports the count of
      // characters consumed.
      ++curPos;
      // Swaps the halves. On the first round startsAt goes from 0 to 225 and jjnewStateCnt from
      // 225 to 0, and i takes the old write index. If that index was still 225, nothing was
      // queued, so no state is alive and the scan ends.
      if ((i = jjnewStateCnt) == (startsAt = 225 - (jjnewStateCnt = startsAt))) {
        return curPos;
      }
      try {
        // End of input stops the scan with whatever match was already recorded.
        curChar = input_stream.readChar();
      } catch (java.io.IOException e) {
        return curPos;
      }
    }
  }

  /**
   * For codes 128 to 255 the high byte is zero, and the low-byte word and bit are tested in
   * jjbitVec2. Otherwise only the high byte is tested, in jjbitVec0, so every character sharing a
   * high byte gets the same answer.
   */
  private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2) {
    if (hiByte == 0)
      return (jjbitVec2[i2] & l2) != 0L;
    else
      return (jjbitVec0[i1] & l1) != 0L;
  }

  /**
   * Tests codes below 256 against jjbitVec3 and rejects every character with a nonzero high byte.
   */
  private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2) {
    if (hiByte == 0)
      return (jjbitVec3[i2] & l2) != 0L;
    else
      return false;
  }

  /**
   * Same shape as jjCanMove_1, but uses jjbitVec4.
   */
  private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2) {
    if (hiByte == 0)
      return (jjbitVec4[i2] & l2) != 0L;
    else
      return false;
  }

  /**
   * SwitchTo throws TokenMgrError for any state but 0, so construction fails for other values.
   */
  public ParserTokenManager(SimpleCharStream stream, int lexState) {
    this(stream);
    SwitchTo(lexState);
  }

  /**
   * Prepares the token manager for a new stream: resets the write index, the match offset and the
   * lexical state, then restarts the round counter and stamps through ReInitRounds.
   */
  public void ReInit(SimpleCharStream stream) {
    jjnewStateCnt = 0;
    jjmatchedPos = 0;
    curLexState = defaultLexState;
    input_stream = stream;
    ReInitRounds();
  }

  private void ReInitRounds() {
    int i;
    // Every stamp is set to 0x80000000, one below jjround, so no state counts as already queued.
    // From here the counter can climb toward 0x7fffffff for about 2^32 rounds before the next
    // reset.
    jjround = 0x80000001;
    for (i = 225; i-- > 0; )
      jjrounds[i] = 0x80000000;
  }

  public void ReInit(SimpleCharStream stream, int lexState) {
    ReInit(stream);
    SwitchTo(lexState);
  }

  public void SwitchTo(int lexState) {
    // Only 0 passes this range check. Anything else throws with INVALID_LEXICAL_STATE and leaves
    // curLexState as it was.
    if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.",
          TokenMgrError.INVALID_LEXICAL_STATE);
    else
      curLexState = lexState;
  }

  protected Token jjFillToken() {
    final String curTokenImage;
    String im = jjstrLiteralImages[jjmatchedKind];
    // Uses the fixed image for jjmatchedKind when jjstrLiteralImages has one, and otherwise the
    // text read from the stream. getNextToken calls this only after its backup, so a taken image
    // ends at the match. Kind 0 gets the empty image.
    curTokenImage = (im == null) ? input_stream.GetImage() : im;
    return Token.newToken(jjmatchedKind, curTokenImage);
  }

  /**
   * Returns the next token of a kind flagged in jjtoToken. Any special tokens read before it hang
   * off its specialToken field, and skipped or special kinds send control back to a fresh token
   * start.
   */
  public Token getNextToken() {
    Token specialToken = null;
    Token matchedToken;
    int curPos = 0;

    EOFLoop:
    for (; ; ) {
      try {
        // An exception from BeginToken means no input remains. The result is kind 0 with the empty
        // image, still carrying any special tokens gathered since the last returned token.
        curChar = input_stream.BeginToken();
      } catch (java.io.IOException e) {
        jjmatchedKind = 0;
        matchedToken = jjFillToken();
        matchedToken.specialToken = specialToken;
        return matchedToken;
      }

      for (; ; ) {
        // Reset before every attempt, so a kind left over from the previous token cannot pass for
        // a match.
        jjmatchedKind = 0x7fffffff;
        jjmatchedPos = 0;
        curPos = jjMoveStringLiteralDfa0_0();
        if (jjmatchedKind != 0x7fffffff) {
          // The matchers may read past the match, so curPos - jjmatchedPos - 1 characters go back
          // to the stream. Example: "*a" gives curPos 2 and jjmatchedPos 0, so the 'a' is read
          // again as the start of the next token.
          if (jjmatchedPos + 1 < curPos)
            input_stream.backup(curPos - jjmatchedPos - 1);
          if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
            matchedToken = jjFillToken();
            matchedToken.specialToken = specialToken;
            return matchedToken;
          } else {
            if ((jjtoSpecial[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
              // Special tokens form a chain. Each new one points back to the previous one through
              // specialToken, and the previous one points forward through next. specialToken holds
              // the newest, and the next returned token references it.
              matchedToken = jjFillToken();
              if (specialToken == null)
                specialToken = matchedToken;
              else {
                matchedToken.specialToken = specialToken;
                specialToken = (specialToken.next = matchedToken);
              }
            }
            // Skipped kinds and special kinds both start over at a fresh token.
            continue EOFLoop;
          }
        }
        // No kind matched. The error position starts at the stream's end line and column, and one
        // extra read decides whether end of input was reached.
        int error_line = input_stream.getEndLine();
        int error_column = input_stream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try {
          input_stream.readChar();
          input_stream.backup(1);
        } catch (java.io.IOException e1) {
          EOFSeen = true;
          // error_after is empty when at most one character was consumed, since that character is
          // curChar and is reported on its own. At end of input, a line break in curChar moves the
          // position to the start of the next line; any other character advances the column by
          // one.
          error_after = curPos <= 1 ? "" : input_stream.GetImage();
          if (curChar == '\n' || curChar == '\r') {
            error_line++;
            error_column = 0;
          } else
            error_column++;
        }
        if (!EOFSeen) {
          // The probe read succeeded and was undone, and this extra step back comes before the
          // image is taken for the message.
          input_stream.backup(1);
          error_after = curPos <= 1 ? "" : input_stream.GetImage();
        }
        // curChar, the last character read, is passed separately from error_after, together with
        // whether end of input was seen.
        throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar,
            TokenMgrError.LEXICAL_ERROR);
      }
    }
  }

  private void jjCheckNAdd(int state) {
    // Queues the state for the next character unless this round has already queued it. The stamp
    // makes repeated additions from several live states harmless.
    if (jjrounds[state] != jjround) {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
    }
  }

  private void jjAddStates(int start, int end) {
    do {
      // Appends jjnextStates[start] through jjnextStates[end] inclusive, without the stamp check,
      // so the same state can be queued more than once.
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
    } while (start++ != end);
  }

  private void jjCheckNAddTwoStates(int state1, int state2) {
    jjCheckNAdd(state1);
    jjCheckNAdd(state2);
  }

  private void jjCheckNAddStates(int start, int end) {
    do {
      // Uses the same inclusive range as jjAddStates, but every entry goes through jjCheckNAdd and
      // is queued at most once per round. Example: jjCheckNAddStates(26, 34) queues the nine
      // states 125, 30, 126, 127, 132, 133, 136, 137 and 16.
      jjCheckNAdd(jjnextStates[start]);
    } while (start++ != end);
  }

  private final int jjStopStringLiteralDfa_0(int pos, long active0) {
    // Maps the literal kinds still possible at offset pos, given as bits of active0, to the NFA
    // state that continues them, or to -1 when no longer pattern shares the prefix. Only offset 0
    // needs handling, matching the one character of lookahead in the literal code.
    switch (pos) {
      case 0:
        // Bits 26, 34, 11, 56 and 32 give states 22, 225, 223, 121 and 226, the same states that
        // jjMoveStringLiteralDfa0_0 uses for '{', '`', '+', the backslash and '#'. Bits 20 and 45
        // come from '%' and give state 36.
        if ((active0 & 0x4000000L) != 0L) {
          return 22;
        }
        if ((active0 & 0x400000000L) != 0L) {
          return 225;
        }
        if ((active0 & 0x800L) != 0L) {
          return 223;
        }
        if ((active0 & 0x200000100000L) != 0L) {
          return 36;
        }
        if ((active0 & 0x100000000000000L) != 0L) {
          return 121;
        }
        if ((active0 & 0x100000000L) != 0L) {
          return 226;
        }
        return -1;
      default:
        return -1;
    }
  }

}
