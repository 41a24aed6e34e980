/*
 * Runs a Type 2 charstring as a stack machine and draws the glyph outline into a GeneralPath.
 * Operand bytes are decoded onto a shared stack, and each operator consumes operands relative to
 * the current point. Calls to local and global subroutines recurse through run with a depth count.
 * An endchar with four or five operands composes a base glyph and an accent found by name. toArea
 * is the entry point: it closes the last subpath and scales the result by the font matrix times
 * 1000.
 */
package welroren.secsignersigg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.text.ParseException;
import java.util.Map;

/**
 * Interprets a Type 2 (CFF) charstring and builds the outline of the glyph.
 */
public class CffCharStringParser {

    private final byte[] charString;
    private final Map<String, byte[]> charStringsByName;
    private final Map<Integer, byte[]> localSubrs;
    private final Map<Integer, byte[]> globalSubrs;

    /**
     * The operand stack holds at most 48 values. sp is both the operand count and the next free
     * slot, and a push beyond 48 throws.
     */
    private final double[] stack = new double[48];
    private int sp;
    /**
     * Storage for put and get. An index outside 0 to 31 is ignored by put and reads as 0 in get.
     */
    private final double[] transient_ = new double[32];
    /**
     * Counts the stem hints declared so far; hintmask and cntrmask need it to know how many mask
     * bytes follow.
     */
    private int stemCount;
    /**
     * Set by the first stack-clearing operator, so an optional leading width is dropped at most
     * once; accent resets it for each composed part.
     */
    private boolean widthRead;
    /**
     * True while a subpath has been started and not yet closed.
     */
    private boolean open;
    /**
     * x and y hold the absolute current point, because every drawing operand is a delta from it.
     */
    private double x;
    private double y;
    private GeneralPath path;

    public CffCharStringParser(byte[] charString, Map<String, byte[]> charStringsByName,
                               Map<Integer, byte[]> localSubrs, Map<Integer, byte[]> globalSubrs) {
        this.charString = charString;
        this.charStringsByName = charStringsByName;
        this.localSubrs = localSubrs;
        this.globalSubrs = globalSubrs;
    }

    /**
     * The outline in glyph space scaled by the font matrix to 1000 units per em, as the outlines
     * of TrueType glyphs are.
     *
     * @param loaded     whether the glyph was selected by its glyph id (only informative here)
     * @param fontMatrix the FontMatrix of the top dictionary, or null for the default
     */
    public Area toArea(boolean loaded, double[] fontMatrix) throws ParseException {
        path = new GeneralPath();
        // A null charstring yields an empty area.
        if (charString == null) {
            return new Area(path);
        }
        run(charString, 0);
        if (open) {
            path.closePath();
        }
        Area area = new Area(path);
        // Each matrix entry is multiplied by 1000, so a matrix of 0.001, 0, 0, 0.001, 0, 0 becomes
        // the identity. A null matrix or one with fewer than six entries leaves the outline
        // unscaled.
        if (fontMatrix != null && fontMatrix.length >= 6) {
            area.transform(new AffineTransform(fontMatrix[0] * 1000, fontMatrix[1] * 1000, fontMatrix[2] * 1000,
                                               fontMatrix[3] * 1000, fontMatrix[4] * 1000, fontMatrix[5] * 1000));
        }
        return area;
    }

    /**
     * The bias depends on the subroutine count: fewer than 1240 gives 107, fewer than 33900 gives
     * 1131, and any larger count gives 32768. A null map counts as empty.
     */
    private static int bias(Map<Integer, byte[]> subrs) {
        int n = subrs == null ? 0 : subrs.size();
        return n < 1240 ? 107 : n < 33900 ? 1131 : 32768;
    }

    /**
     * Closes any open subpath before starting a new one, so each moveto begins a separate contour.
     */
    private void moveTo(double dx, double dy) {
        if (open) {
            path.closePath();
        }
        x += dx;
        y += dy;
        path.moveTo((float) x, (float) y);
        open = true;
    }

    private void lineTo(double dx, double dy) {
        x += dx;
        y += dy;
        path.lineTo((float) x, (float) y);
    }

    /**
     * Each control point is relative to the previous one. For example, from (0,0) the deltas 10,0,
     * 5,5, 0,10 give control points (10,0) and (15,5) and the end point (15,15).
     */
    private void curveTo(double dx1, double dy1, double dx2, double dy2, double dx3, double dy3) {
        double x1 = x + dx1, y1 = y + dy1;
        double x2 = x1 + dx2, y2 = y1 + dy2;
        x = x2 + dx3;
        y = y2 + dy3;
        path.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x, (float) y);
    }

    /** drops the advance width that may precede the arguments of the first stack-clearing operator */
    private int skipWidth(boolean hasWidth) {
        int start = 0;
        // Returns 1 when the caller found one operand more than it needs, so that the caller reads
        // its arguments from index 1. After the first call it always returns 0.
        if (!widthRead && hasWidth) {
            start = 1;
        }
        widthRead = true;
        return start;
    }

    private void stems() {
        // An odd operand count means a width comes first. Each remaining pair declares one stem,
        // so five operands in the first call give a width and two stems.
        int start = skipWidth(sp % 2 != 0);
        stemCount += (sp - start) / 2;
        sp = 0;
    }

    /** @return true at endchar */
    private boolean run(byte[] cs, int depth) throws ParseException {
        // More than ten levels of subroutine or accent calls are rejected.
        if (depth > 10) {
            throw new ParseException("CFF subroutines nested too deeply", 0);
        }
        int i = 0;
        while (i < cs.length) {
            int b0 = cs[i++] & 0xff;
            // Byte 28 and bytes 32 to 255 encode operands; every other byte below 32 is an
            // operator.
            if (b0 >= 32 || b0 == 28) {
                double v;
                if (b0 == 28) {
                    // Byte 28 is followed by a signed 16-bit big-endian integer.
                    v = (short) (((cs[i] & 0xff) << 8) | (cs[i + 1] & 0xff));
                    i += 2;
                } else if (b0 <= 246) {
                    // A single byte from 32 to 246 maps to -107 through 107, so 139 is 0.
                    v = b0 - 139;
                } else if (b0 <= 250) {
                    // Bytes 247 to 250 combine with the next byte to give 108 through 1131; for
                    // example, 247 followed by 0 is 108.
                    v = (b0 - 247) * 256 + (cs[i++] & 0xff) + 108;
                } else if (b0 <= 254) {
                    // Bytes 251 to 254 give -108 through -1131 in the same way.
                    v = -(b0 - 251) * 256 - (cs[i++] & 0xff) - 108;
                } else {
                    // Byte 255 is followed by a signed 16.16 fixed-point value, so 0x00018000
                    // becomes 1.5.
                    int fixed = ((cs[i] & 0xff) << 24) | ((cs[i + 1] & 0xff) << 16) | ((cs[i + 2] & 0xff) << 8) | (cs[i + 3] & 0xff);
                    v = fixed / 65536.0;
                    i += 4;
                }
                if (sp >= stack.length) {
                    throw new ParseException("CFF charstring stack overflow", i);
                }
                stack[sp++] = v;
                continue;
            }
            int k = 0;
            switch (b0) {
                case 1: case 3: case 18: case 23: // hstem, vstem, hstemhm, vstemhm
                    stems();
                    break;
                case 19: case 20: // hintmask, cntrmask
                    stems();
                    // Stems are counted first, including any vstem pairs left on the stack. The
                    // mask then has one bit per stem rounded up to whole bytes, so 9 stems skip 2
                    // bytes.
                    i += (stemCount + 7) / 8;
                    break;
                case 21: // rmoveto
                    // rmoveto takes two arguments, so a third, leading operand is the width;
                    // hmoveto and vmoveto take one.
                    k = skipWidth(sp > 2);
                    moveTo(stack[k], stack[k + 1]);
                    sp = 0;
                    break;
                case 22: // hmoveto
                    k = skipWidth(sp > 1);
                    moveTo(stack[k], 0);
                    sp = 0;
                    break;
                case 4: // vmoveto
                    k = skipWidth(sp > 1);
                    moveTo(0, stack[k]);
                    sp = 0;
                    break;
                case 5: // rlineto
                    for (; k + 1 < sp; k += 2) lineTo(stack[k], stack[k + 1]);
                    sp = 0;
                    break;
                case 6: case 7: { // hlineto, vlineto
                    boolean horizontal = b0 == 6;
                    // The lines alternate direction, starting horizontal for hlineto and vertical
                    // for vlineto.
                    for (; k < sp; k++, horizontal = !horizontal) {
                        if (horizontal) lineTo(stack[k], 0); else lineTo(0, stack[k]);
                    }
                    sp = 0;
                    break;
                }
                case 8: // rrcurveto
                    for (; k + 5 < sp; k += 6) curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
                    sp = 0;
                    break;
                case 24: // rcurveline
                    // Curves take every operand except the last two, which form the final line.
                    for (; k + 5 < sp - 2; k += 6) curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
                    if (k + 1 < sp) lineTo(stack[k], stack[k + 1]);
                    sp = 0;
                    break;
                case 25: // rlinecurve
                    // Lines take every operand except the last six, which form the final curve.
                    for (; k + 1 < sp - 6; k += 2) lineTo(stack[k], stack[k + 1]);
                    if (k + 5 < sp) curveTo(stack[k], stack[k + 1], stack[k + 2], stack[k + 3], stack[k + 4], stack[k + 5]);
                    sp = 0;
                    break;
                case 26: { // vvcurveto
                    double dx1 = 0;
                    // An odd operand count adds a dx1 that applies to the first curve only.
                    if (sp % 2 != 0) dx1 = stack[k++];
                    for (; k + 3 < sp; k += 4) {
                        curveTo(dx1, stack[k], stack[k + 1], stack[k + 2], 0, stack[k + 3]);
                        dx1 = 0;
                    }
                    sp = 0;
                    break;
                }
                case 27: { // hhcurveto
                    double dy1 = 0;
                    if (sp % 2 != 0) dy1 = stack[k++];
                    for (; k + 3 < sp; k += 4) {
                        curveTo(stack[k], dy1, stack[k + 1], stack[k + 2], stack[k + 3], 0);
                        dy1 = 0;
                    }
                    sp = 0;
                    break;
                }
                case 30: case 31: { // vhcurveto, hvcurveto
                    boolean horizontal = b0 == 31;
                    for (; k + 3 < sp; k += 4, horizontal = !horizontal) {
                        // An odd fifth operand after the last group gives the final coordinate
                        // that the alternation would otherwise leave at zero.
                        double last = (sp - k == 5) ? stack[k + 4] : 0;
                        if (horizontal) curveTo(stack[k], 0, stack[k + 1], stack[k + 2], last, stack[k + 3]);
                        else curveTo(0, stack[k], stack[k + 1], stack[k + 2], stack[k + 3], last);
                    }
                    sp = 0;
                    break;
                }
                case 10: case 29: { // callsubr, callgsubr
                    Map<Integer, byte[]> subrs = b0 == 10 ? localSubrs : globalSubrs;
                    // The subroutine number is popped and biased. For example, the operand -107
                    // with fewer than 1240 subroutines selects index 0.
                    int index = (int) stack[--sp] + bias(subrs);
                    byte[] subr = subrs == null ? null : subrs.get(index);
                    if (subr == null) {
                        throw new ParseException("CFF subroutine " + index + " not found", i);
                    }
                    // An endchar inside a subroutine ends the whole glyph, so true passes up
                    // through every level; return only resumes the caller.
                    if (run(subr, depth + 1)) return true;
                    break;
                }
                case 11: // return
                    return false;
                case 14: // endchar
                    // Four operands, or five with a leading width, are the seac form that composes
                    // two glyphs.
                    if (sp >= 4) {
                        k = skipWidth(sp == 5);
                        accent(stack[k], stack[k + 1], (int) stack[k + 2], (int) stack[k + 3], depth);
                    }
                    sp = 0;
                    return true;
                case 12:
                    // Byte 12 starts a two-byte operator, and the next byte selects it.
                    escape(cs[i++] & 0xff);
                    break;
                default:
                    // Unknown operators clear the stack.
                    sp = 0;
                    break;
            }
        }
        return false;
    }

    /** endchar with the arguments of seac: base and accent glyphs by standard encoding code */
    private void accent(double adx, double ady, int bchar, int achar, int depth) throws ParseException {
        // The codes are mapped to glyph names in the standard encoding and then looked up; a glyph
        // that is not found is skipped.
        byte[] base = charStringsByName == null ? null : charStringsByName.get(CharWidths.glyphNameForCode(bchar, CharWidths.ENCODING_STANDARD));
        byte[] acc = charStringsByName == null ? null : charStringsByName.get(CharWidths.glyphNameForCode(achar, CharWidths.ENCODING_STANDARD));
        if (base != null) {
            // The base glyph is drawn from the origin with fresh stack, width and hint state.
            x = 0; y = 0; sp = 0; widthRead = false; stemCount = 0;
            run(base, depth + 1);
        }
        if (acc != null) {
            if (open) path.closePath();
            open = false;
            // The accent starts a new subpath offset by adx and ady from the origin, not from
            // where the base glyph ended.
            x = adx; y = ady; sp = 0; widthRead = false; stemCount = 0;
            run(acc, depth + 1);
        }
    }

    private void escape(int op) {
        int k = 0;
        switch (op) {
            // flex draws two curves from the first twelve operands; the thirteenth operand, the
            // flex depth, is not read.
            case 35: // flex
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                curveTo(stack[6], stack[7], stack[8], stack[9], stack[10], stack[11]);
                break;
            case 34: { // hflex
                double y0 = y;
                curveTo(stack[0], 0, stack[1], stack[2], stack[3], 0);
                // The second curve's y delta brings y back to its height before the first curve,
                // so the pair ends level with its start.
                curveTo(stack[4], 0, stack[5], y0 - y, stack[6], 0);
                break;
            }
            case 36: { // hflex1
                double y0 = y;
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], 0);
                curveTo(stack[5], 0, stack[6], stack[7], stack[8], y0 - (y + stack[7]));
                break;
            }
            case 37: { // flex1
                double dx = 0, dy = 0;
                for (k = 0; k < 10; k += 2) { dx += stack[k]; dy += stack[k + 1]; }
                double d6x, d6y;
                // The last operand moves along the axis with the larger total displacement, and
                // the other coordinate returns to its start. For example, sums of 30 for dx and 4
                // for dy give a final delta of stack[10] and -4.
                if (Math.abs(dx) > Math.abs(dy)) { d6x = stack[10]; d6y = -dy; } else { d6x = -dx; d6y = stack[10]; }
                curveTo(stack[0], stack[1], stack[2], stack[3], stack[4], stack[5]);
                curveTo(stack[6], stack[7], stack[8], stack[9], d6x, d6y);
                break;
            }
            // Arithmetic operators rewrite only the top of the stack and return early, so the
            // remaining operands survive instead of being cleared.
            case 3: binary((a, b) -> (a != 0 && b != 0) ? 1 : 0); return; // and
            case 4: binary((a, b) -> (a != 0 || b != 0) ? 1 : 0); return; // or
            case 5: if (sp > 0) stack[sp - 1] = stack[sp - 1] == 0 ? 1 : 0; return; // not
            case 9: if (sp > 0) stack[sp - 1] = Math.abs(stack[sp - 1]); return; // abs
            case 10: binary((a, b) -> a + b); return; // add
            case 11: binary((a, b) -> a - b); return; // sub
            case 12: binary((a, b) -> b == 0 ? 0 : a / b); return; // div
            case 14: if (sp > 0) stack[sp - 1] = -stack[sp - 1]; return; // neg
            case 15: binary((a, b) -> a == b ? 1 : 0); return; // eq
            case 18: if (sp > 0) sp--; return; // drop
            case 20: if (sp >= 2) { int idx = (int) stack[sp - 1]; if (idx >= 0 && idx < transient_.length) transient_[idx] = stack[sp - 2]; sp -= 2; } return; // put
            case 21: if (sp >= 1) { int idx = (int) stack[sp - 1]; stack[sp - 1] = (idx >= 0 && idx < transient_.length) ? transient_[idx] : 0; } return; // get
            // From the operands s1 s2 v1 v2, the result is s1 when v1 <= v2 and s2 otherwise.
            case 22: if (sp >= 4) { double v = stack[sp - 2] <= stack[sp - 1] ? stack[sp - 4] : stack[sp - 3]; sp -= 4; stack[sp++] = v; } return; // ifelse
            case 23: if (sp < stack.length) stack[sp++] = Math.random(); return; // random
            case 24: binary((a, b) -> a * b); return; // mul
            case 26: if (sp > 0) stack[sp - 1] = Math.sqrt(stack[sp - 1]); return; // sqrt
            case 27: if (sp > 0 && sp < stack.length) { stack[sp] = stack[sp - 1]; sp++; } return; // dup
            case 28: if (sp >= 2) { double t = stack[sp - 1]; stack[sp - 1] = stack[sp - 2]; stack[sp - 2] = t; } return; // exch
            // Copies the element idx places below the index operand and puts it in that operand's
            // slot; a negative idx copies the element directly below it.
            case 29: if (sp >= 1) { int idx = (int) stack[sp - 1]; if (idx < 0) idx = 0; stack[sp - 1] = (sp - 2 - idx >= 0) ? stack[sp - 2 - idx] : 0; } return; // index
            case 30: roll(); return;
            default:
                break;
        }
        // The flex operators and unknown escapes clear the stack.
        sp = 0;
    }

    private interface Op {
        double apply(double a, double b);
    }

    /**
     * Replaces the top two operands with the result; with fewer than two operands nothing changes.
     */
    private void binary(Op op) {
        if (sp >= 2) {
            double v = op.apply(stack[sp - 2], stack[sp - 1]);
            sp -= 2;
            stack[sp++] = v;
        }
    }

    /**
     * Pops j and then n, and rotates the top n operands up by j places. For example, a b c with n
     * 3 and j 1 becomes c a b. A negative j rotates the other way through floorMod.
     */
    private void roll() {
        if (sp < 2) return;
        int j = (int) stack[--sp];
        int n = (int) stack[--sp];
        if (n <= 0 || n > sp) return;
        double[] part = new double[n];
        System.arraycopy(stack, sp - n, part, 0, n);
        for (int m = 0; m < n; m++) {
            stack[sp - n + Math.floorMod(m + j, n)] = part[m];
        }
    }
}
