/*
 * Evaluates a small line-based script language whose variables live as strings in a map owned by
 * the caller. Values are numbers, rects and quoted strings, and special names start with @. Each
 * line is parsed by ScriptLine and mapped to a flag set by operatorCode. checkOperands checks it
 * before and after line.resolve substitutes variables; runCommand or, for and/or conditions, runIf
 * then executes it, and assignDst writes the result back. Results are int codes whose low byte is
 * the kind, which isError, errorMessageId and formatError turn into a message naming the faulty
 * parts of the line. Around this sit helpers that collect used variable names, fill special
 * variables, persist per-file step status in SharedPreferences, build menu entries and convert
 * between coordinate lists, points and rects.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

/**
 * All members are static; apart from decimalFormat, the state it works on is the vars map and
 * varNames set each caller passes in, which several methods change in place.
 */
public final class CommandEvaluator {

    /**
     * Each kind's operator list is positional: entry i pairs with entry i of the matching
     * ...OpLabelIds and ...OpFlags arrays, which operatorCode relies on, so the three arrays of a
     * kind must keep the same length and order. Index 0 is where an empty operator lands.
     */
    public static final String[] numOperators  = {
            "",   "+",  "-",  "*",  "/",  "%",  "&",  "|",  "^",  "~",  "ifnull"
    };
    public static final String[] rectOperators = {
            "",   "+",  "-",  "*",  "/",  "&",  "|", "ifnull"
    };
    public static final String[] strOperators  = {
            "",   "+", "sub", "idx", "replace", "read", "ifnull"
    };
    public static final String[] logicOperators  = {
            "==", "!=", ">", "<",  ">=", "<=",  "&", "]="
    };
    /**
     * Operator list for clean, toast and custom lines, which take no operator; its single entry
     * lines up with the single entry of clearFlags or toastFlags.
     */
    public static final String[] noOperators = {
            ""
    };
    /**
     * Menu label resources, one per entry of numOperators in the same order; the rect, str and
     * logic label arrays pair the same way with their operator lists.
     */
    public static final int[] numOpLabelIds = {
            R.string.op_assign, R.string.op_num_add, R.string.op_num_subtract, R.string.op_num_multiply, R.string.op_num_divide, R.string.op_num_remainder, R.string.op_num_and,
            R.string.op_num_or, R.string.op_num_xor, R.string.op_num_clear, R.string.op_ifnull
    };
    public static final int[] rectOpLabelIds = {
            R.string.op_assign, R.string.op_rect_add, R.string.op_rect_subtract, R.string.op_rect_multiply, R.string.op_rect_divide, R.string.op_rect_intersect, R.string.op_rect_union,
            R.string.op_ifnull
    };
    public static final int[] strOpLabelIds = {
            R.string.op_assign, R.string.op_str_append, R.string.op_str_sub, R.string.op_str_index, R.string.op_str_replace, R.string.op_str_read, R.string.op_ifnull
    };
    public static final int[] logicOpLabelIds = {
            R.string.op_equal, R.string.op_not_equal, R.string.op_greater, R.string.op_less, R.string.op_greater_equal, R.string.op_less_equal, R.string.op_overlaps,
            R.string.op_contains
    };

    // operand flags per operator: destination kind, 1st argument and 2nd argument types
    public static final int[] numOpFlags = {
            78594, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602, 3289602,
            3289602, 78594
    };
    /**
     * Bits as checkOperands reads them: 1 allows no destination, while 2, 4 and 8 allow a number,
     * rect or string destination. For the first argument, 0x100 to 0x2000 allow nil, number, rect,
     * string, expression and expression yielding a number. The same pattern shifted by eight bits,
     * 0x10000 to 0x200000, covers the second argument.
     */
    public static final int[] rectOpFlags = {
            70916, 3544068, 3544068, 3544068, 3544068, 1315844, 1315844, 70916
    };
    public static final int[] strOpFlags = {
            81672, 4079112, 1316872, 1579010, 1579016, 16848904, 81672
    };
    public static final int[] logicOpFlags = {
            4144897, 4144897, 3289601, 3289601, 3289601, 3289601, 3552769, 1842177
    };
    /**
     * Single-entry flag sets returned by operatorCode for clean and for toast or custom lines, all
     * of which only accept the empty operator.
     */
    public static final int[] clearFlags = { 65793 };
    public static final int[] toastFlags = { 81665 };

    /**
     * Created by summarizeVars on first use and reused afterwards; it prints at most six decimals
     * and drops trailing zeros, so 2.0 shows as 2 and 1.23456789 as 1.234568.
     */
    public static DecimalFormat decimalFormat = null;

    /**
     * Adds right to left edge by edge, changing left in place and returning it. With isMinus, the
     * edges of right are negated in place first, so the caller's right rect stays negated
     * afterwards. A null right leaves left as it is. Example: (10,20,30,40) plus (1,2,3,4) gives
     * (11,22,33,44).
     */
    public static final Rect addRect(Rect left, Rect right, boolean isMinus) {
        if (right == null)
            return left;
        if (isMinus) {
            right.left = - right.left;
            right.top = - right.top;
            right.right = - right.right;
            right.bottom = - right.bottom;
        }
        left.left += right.left;
        left.top += right.top;
        left.right += right.right;
        left.bottom += right.bottom;
        return left;
    }

    /**
     * Takes each edge of left modulo the matching edge of right, in place. A zero edge in right
     * leaves that edge of left unchanged rather than throwing ArithmeticException. Java's
     * remainder keeps the sign of the dividend, so -7 % 3 gives -1.
     */
    public static final Rect modRect(Rect left, Rect right) {
        if (right == null)
            return left;
        if (right.left != 0)
            left.left %= right.left;
        if (right.top != 0)
            left.top %= right.top;
        if (right.right != 0)
            left.right %= right.right;
        if (right.bottom != 0)
            left.bottom %= right.bottom;
        return left;
    }

    /**
     * Multiplies or, with isDiv, integer-divides left edge by edge in place. Division skips zero
     * divisors, leaving that edge unchanged, and truncates toward zero, so 7 / 2 gives 3 and -7 /
     * 2 gives -3. Multiplication has no zero check and wraps on int overflow.
     */
    public static final Rect mulRect(Rect left, Rect right, boolean isDiv) {
        if (right == null)
            return left;
        if (isDiv) {
            if (right.left != 0)
                left.left /= right.left;
            if (right.top != 0)
                left.top /= right.top;
            if (right.right != 0)
                left.right /= right.right;
            if (right.bottom != 0)
                left.bottom /= right.bottom;
        }
        else {
            left.left *= right.left;
            left.top *= right.top;
            left.right *= right.right;
            left.bottom *= right.bottom;
        }
        return left;
    }

    // "count,rect,rect,..": each rect yields up to two points
    public static ArrayList<Point> parsePointList(String coords, HashMap<String, String> vars, HashSet<String> varNames) {
        // Returns null for a null string or map. The leading count says how many points to
        // produce. Each rect token is resolved against vars and supplies its left/top corner and
        // then, if the count allows, its right/bottom corner. Example: 3 followed by rects A and B
        // yields A's two corners and B's first corner. Non-rect tokens are skipped without using
        // up the count. The loop stops at the last token or at an empty one, so the list can hold
        // fewer points than declared.
        if (coords == null || vars == null)
            return null;

        String s;
        int p = coords.indexOf(','),
            n;
        // The first comma must exist and be neither the first nor the last character, so "," and
        // "3," are both rejected.
        if (p <= 0 || p >= coords.length() - 1)
            return null;
        n = ScriptLine.toInt(coords.substring(0, p));
        if (n <= 0)
            return null;
        ArrayList<Point> list = new ArrayList<Point>();
        ScriptLine.FlatRect flat;
        while (p > 0 && n > 0) {
            coords = coords.substring(p + 1);
            p = coords.indexOf(',');
            if (p < 0)
                s = coords;
            else if (p > 0)
                s = coords.substring(0, p);
            else
                s = null;
            if (ScriptLine.typeOf(s) == 2) { // rect
                // A rect that fails to parse, resolve or convert makes the whole result null
                // rather than a partly filled list.
                if ((flat = ScriptLine.parseRect(s)) == null)
                    return null;
                if (!flat.resolve(vars, varNames))
                    return null;
                Rect rect = flat.toRect();
                if (rect == null)
                    return null;
                list.add(new Point(rect.left, rect.top));
                if (--n > 0) {
                    list.add(new Point(rect.right, rect.bottom));
                    --n;
                }
            }
            //skip unmatched strings
        }
        return list;
    }

    /**
     * Returns a number in thousandths, taken from a literal number or from an expression whose
     * resolved value is a number. Example: 1.5 gives 1500, and -0.0004 gives 0 because the int
     * cast truncates toward zero. Values outside the int range saturate at Integer.MIN_VALUE or
     * MAX_VALUE. Null input, any other type, or an expression that does not resolve to a number
     * gives def.
     */
    public static int evalScaledInt(String expr, HashMap<String, String> vars, HashSet<String> varNames, int def) {
        if (vars == null || expr == null)
            return def;
        double value;
        switch (ScriptLine.typeOf(expr)) {
        case 1: // number
            value = ScriptLine.toDouble(expr);
            break;
        case 4: // expression
            expr = ScriptLine.resolveValue(expr, vars, varNames);
            if (ScriptLine.typeOf(expr) != 1)
                return def;
            value = ScriptLine.toDouble(expr);
            break;
        default:
            return def;
        }
        return (int)(value * 1000);
    }

    /**
     * Accepts two forms. A rect token is resolved against vars and returned as left, top, width,
     * height by subtracting left from right and top from bottom. Otherwise the rect starts at
     * (offsetX, offsetY), and an "x,y" string sets width and height relative to that origin:
     * "300,400" with offsets 100 and 50 gives (100, 50, 200, 350). A single value, null or text
     * Integer.valueOf cannot parse (including " 400" with a space) leaves width and height at 0.
     * The rect form returns null when vars is null or any step fails.
     */
    public static Rect parseRectArg(String s, HashMap<String, String> vars, HashSet<String> varNames, int offsetX, int offsetY) {
        if (s != null && ScriptLine.typeOf(s) == 2) {
            if (vars == null)
                return null;
            ScriptLine.FlatRect flat = ScriptLine.parseRect(s);
            if (flat == null)
                return null;
            if (!flat.resolve(vars, varNames))
                return null;
            Rect rect = flat.toRect();
            if (rect == null)
                return null;
            rect.right -= rect.left;
            rect.bottom -= rect.top;
            return rect;
        }
        Rect rect = new Rect(offsetX, offsetY, 0, 0);
        if (s != null) {
            String[] rn = s.split("," );
            if (rn.length > 1) {
                try {
                    rect.right = Integer.valueOf(rn[0]) - offsetX;
                    rect.bottom = Integer.valueOf(rn[1]) - offsetY;
                }
                catch (NumberFormatException e) {
                    rect.bottom = rect.right = 0;
                }
            }
        }
        return rect;
    }

    /**
     * Splits on newlines and parses each piece; pieces that ScriptLine.parse rejects are dropped.
     * Each kept line gets its position among the kept lines. The text after the last newline is
     * parsed as well. Returns the number of lines added. script must not be null, since indexOf is
     * called on it directly.
     */
    public static int parseCommandLines(String script, ArrayList list) {
        ScriptLine line;
        int p1 = 0;
        int p2;
        int liNum = 0;
        while ((p2 = script.indexOf('\n', p1)) >= 0) {
            line = ScriptLine.parse(null, script.substring(p1, p2));
            if (line != null) {
                line.order = liNum++;
                list.add(line);
            }
            p1 = p2 + 1;
        }
        line = ScriptLine.parse(null, script.substring(p1));
        if (line != null) {
            line.order = liNum++;
            list.add(line);
        }
        return liNum;
    }

    // Runs the new-line separated commands until one of them fails.
    public static int runBlock(ActivityContext app, String script, HashMap vars, HashSet varNames, RunResult result) {
        // Returns 0 when script, vars or varNames is null. Lines go through runCommand in order,
        // and the first code that isError reports stops the run. Codes 0, 1, 2 and 7 let it
        // continue, and the last line's code is returned. On an error, the message resource for
        // the code's kind is combined with the parsed failing line by formatError and stored in
        // result.errorMessage.
        if (script == null || vars == null || varNames == null)
            return 0;

        int p1 = 0;
        int p2 = 0;
        int code = 0;
        boolean end = false;

        while ((p2 = script.indexOf('\n', p1)) >= 0) {
            code = runCommand(app, script.substring(p1, p2), vars, varNames, result);
            if (isError(code)) {
                end = true;
                break;
            }
            p1 = p2 + 1;
        }
        // The text after the final newline runs only when no earlier line failed and that text is
        // not empty, so a script ending with a newline gets no extra empty command.
        if (!end && p1 < script.length()) {
            code = runCommand(app, script.substring(p1), vars, varNames, result);
        }
        if (isError(code) && result != null) {
            CharSequence message = app.getText(errorMessageId(code));
            if (message != null)
                result.errorMessage = formatError(code,
                        message.toString(),
                        ScriptLine.parse(null, p2 > 0 ? script.substring(p1, p2) : script.substring(p1)),
                        false);
        }
        return code;
    }

    //  Returns 1 (true), 2 (false) or an error code.
    public static int runIf(ActivityContext app, String script, HashMap vars, HashSet varNames, RunResult result, boolean saveLastIf) {
        // A missing script or map counts as true. Only and, andnot, or and ornot lines take part,
        // in order; the first one sets the result, and later ones combine with it. An and line is
        // skipped while the result is false, and an or line met while the result is true ends the
        // loop with true. Example: "a == 1" under and, then "b == 2" under or, with a equal to 1,
        // returns 1 without evaluating b. The not variants flip their own comparison before it
        // becomes the result. Other lines are ignored.
        if (script == null || vars == null)
            return 1;

        // code starts at 1, so a script with no evaluated condition line returns true.
        int code = 1;
        ScriptLine line = null;
        boolean isAnd;
        boolean negate;
        int ope;
        boolean first = true;
        boolean result_ = true;

        int p1 = 0;
        int p2 = 0;
        String lineText = null;
        String rs;
        String rs2;
        int rt;
        boolean end = false;
        lines:
        while (!end) {
            if ((p2 = script.indexOf('\n', p1)) < 0) {
                lineText = script.substring(p1);
                end = true;
            }
            else
                lineText = script.substring(p1, p2);
            // p2 steps past the newline. On the last line it goes from -1 to 0, which is harmless
            // because end stops the loop.
            p2++;
            line = ScriptLine.parse(null, lineText);
            evaluate:
            {
                if (line == null || line.code == null)
                    break evaluate;
                if (line.code.equals("and")) {
                    isAnd = true;
                    negate = false;
                }
                else if (line.code.equals("andnot")) {
                    isAnd = true;
                    negate = true;
                }
                else if (line.code.equals("or")) {
                    isAnd = false;
                    negate = false;
                }
                else if (line.code.equals("ornot")) {
                    isAnd = false;
                    negate = true;
                }
                else
                    break evaluate;
                if (!first) {
                    // "and" after a false result is skipped, "or" after a true result ends the evaluation
                    if (isAnd && !result_)
                        break evaluate;
                    if (!isAnd && result_)
                        break lines;
                }
                else
                    first = false;
                // A condition without an operator is ignored, but first has already been cleared,
                // so the next line combines with the result still at its starting value true.
                if (line.op == null)
                    break evaluate;
                // Operands are checked twice, as written and again after line.resolve substitutes
                // variables. Errors in literal types and in resolved value types both stop the
                // evaluation with checkOperands's code.
                ope = operatorCode(line.code, line.op);
                if ((code = checkOperands(line, ope, false)) != 0)
                    break lines;
                line.resolve(vars, varNames);
                if ((code = checkOperands(line, ope, true)) != 0)
                    break lines;
                rs = line.getRef();
                rs2 = line.getOpRef();
                rt = line.effectiveRefType();
                // ope is reused to hold the second argument's type. For an expression (type 4) the
                // type of its resolved value is used. Equality requires both sides to have the
                // same type, so a number compared with a string is unequal.
                if ((ope = line.oprefType) == 4)
                    ope = line.resolvedOprefType;
                if (line.op.equals("==")) {
                    if (rt == ope) {
                        // Two nil values are equal. Numbers compare as doubles, so 1 equals 1.0.
                        // Rects and strings compare by their stored text.
                        if (rt == 0)
                            result_ = true;
                        else if (rt == 1)
                            result_ = ScriptLine.toDouble(rs) == ScriptLine.toDouble(rs2);
                        else
                            result_ = rs.equals(rs2);
                    }
                    else
                        result_ = false;
                }
                else if (line.op.equals("!=")) {
                    // Like "==", numbers are compared numerically, so "1" and "1.0" are not
                    // different here.
                    if (rt == ope)
                        result_ = (rt == 0) ? false : (rt == 1)
                                ? ScriptLine.toDouble(rs) != ScriptLine.toDouble(rs2)
                                : !rs.equals(rs2);
                    else
                        result_ = true;
                } else if (line.op.equals(">") || (line.op.equals("<")) ||
                           line.op.equals(">=") || (line.op.equals("<="))) {
                    // Ordering needs numbers on both sides, with separate codes for a bad first
                    // and a bad second argument.
                    if (rt != 1) {
                        code = 1043;
                        break lines;
                    }
                    if (ope != 1) {
                        code = 4115;
                        break lines;
                    }
                    double rdn = ScriptLine.toDouble(rs);
                    double rdn2 = ScriptLine.toDouble(rs2);
                    // Equal values satisfy only >= and <=; otherwise the sign of the difference
                    // selects the matching pair. Example: 3 against 5 makes < and <= true and >
                    // and >= false.
                    if (rdn == rdn2)
                        result_ = line.op.equals(">=") || line.op.equals("<=");
                    else if (rdn > rdn2)
                        result_ = line.op.equals(">") || line.op.equals(">=");
                    else
                        result_ = line.op.equals("<") || line.op.equals("<=");
                }
                else if (line.op.equals("&")) {
                    if (rt != ope) {
                        code = 5138;
                        break lines;
                    }
                    // For numbers, & truncates both to int and tests for a shared bit: 6 & 3 is 2,
                    // so true, while 4 & 3 is 0, so false. For rects it tests overlap with
                    // Rect.intersects, which needs a shared interior, so rects that only touch at
                    // an edge do not match.
                    if (rt == 1)
                        result_ = ((int)ScriptLine.toDouble(rs) & (int)ScriptLine.toDouble(rs2)) != 0;
                    else if (rt == 2) {
                        Rect rect1 = ScriptLine.toRect(rs);
                        Rect rect2 = ScriptLine.toRect(rs2);
                        if (rect1 == null
                        || rect2 == null) {
                            // The code records which rect failed to convert. 1024 makes
                            // formatError show the first argument and 4096 the second, and 0x14 is
                            // a kind that errorMessageId maps to the type error text.
                            code = (rect1 == null ? 1024 : 0) |
                                (rect2 == null ? 4096 : 0) |
                                0x14;
                            break lines;
                        }
                        result_ = Rect.intersects(rect1, rect2);
                    } else {
                        code = 5138;
                        break lines;
                    }
                } else if (line.op.equals("]=")) {
                    if (rt != ope) {
                        code = 5138;
                        break lines;
                    }
                    // ]= tests containment. A string must contain the other's unquoted text, and
                    // an empty search text is contained in any string. A rect must contain the
                    // other by Rect.contains, which accepts an equal rect; an empty first rect
                    // contains nothing.
                    if (rt == 3) {
                        result_ = ScriptLine.unquote(rs)
                                  .contains(ScriptLine.unquote(rs2));
                    }
                    else if (rt == 2) {
                        Rect rect1 = ScriptLine.toRect(rs);
                        Rect rect2 = ScriptLine.toRect(rs2);
                        if (rect1 == null
                        || rect2 == null) {
                            code = (rect1 == null ? 1024 : 0) |
                                (rect2 == null ? 4096 : 0) |
                                0x14;
                            break lines;
                        }
                        result_ = rect1.contains(rect2);
                    }
                    else {
                        code = 5138;
                        break lines;
                    }
                }
                else {
                    code = 2065;
                    break lines;
                }
                if (negate)
                    result_ = !result_;
                // Each evaluated line overwrites code with 1 or 2, so the returned value follows
                // the last line that was actually evaluated.
                code = result_ ? 1 : 2;
            }
            p1 = p2;
        }
        // Only a successful evaluation with saveLastIf stores @lastif, as 1 or 0; an error leaves
        // any earlier @lastif untouched.
        if (isError(code)) {
            if (result != null) {
                CharSequence message = app.getText(errorMessageId(code));
                if (message != null)
                    result.errorMessage = formatError(code,
                            message.toString(),
                            ScriptLine.parse(null, lineText),
                            false);
            }
        }
        else if (saveLastIf)
            vars.put("@lastif", String.valueOf(code == 1 ? 1 : 0));

        return code;
    }

    /**
     * Runs one command line and stores its value in the destination variable. An empty line
     * returns 7, which isError does not count as an error, and an unparsable line returns 17. The
     * order of steps is fixed: operatorCode, checkOperands on the raw text, line.resolve,
     * checkOperands on resolved types, computing rs, then assignDst. An early return of 0 skips
     * the assignment. Exceptions raised while computing become error codes and are not propagated.
     */
    public static int runCommand(ActivityContext app, String script, HashMap vars, HashSet varNames, RunResult result) {
        if (script == null || script.length() == 0)
            return 7;

        ScriptLine line = ScriptLine.parse(null, script);
        if (line == null)
            return 17;

        String rs;
        Rect rc;
        double value;
        int ope = operatorCode(line.code, line.op);
        int code = checkOperands(line, ope, false);
        if (code != 0)
            return code;

        line.resolve(vars, varNames);
        code = checkOperands(line, ope, true);
        if (code != 0)
            return code;

        try {
            if (line.code.equals("clean")) {
                // Removes every user variable through the iterator, which avoids
                // ConcurrentModificationException. Keys starting with @ are kept, and so are empty
                // keys.
                Iterator it = vars.keySet().iterator();
                String key;
                while (it.hasNext()) {
                    if ((key = (String)it.next()) != null
                    && key.length() >= 1
                    && key.charAt(0) != '@')
                        it.remove();
                }
                rs = null;
            }
            else if (line.code.equals("toast")) {
                // A toast needs a RunResult to show on and a non-empty unquoted text. rs stays
                // null, and that null is what a destination, if given, receives.
                if (result != null) {
                    if ((rs = ScriptLine.unquote(line.getRef())) != null
                    && rs.length() > 0)
                        result.showToast(rs);
                }
                rs = null;
            }
            else if (line.code.startsWith("custom")) {
                rs = null;
            }
            else if (line.code.equals("num")) {
                // Without an operator the value is copied: a nil argument gives null and a number
                // is copied as is. Any other type returns 1043 before anything is assigned.
                if (line.op == null
                || line.op.length() == 0) {
                    switch (line.effectiveRefType()) {
                    case 0:
                        rs = null;
                        break;
                    case 1:
                        rs = line.getRef();
                        break;
                    default:
                        return 1043;
                    }
                }
                else if (line.op.equals("ifnull")) {
                    // ifnull assigns only when the argument is a number and the destination does
                    // not currently resolve to a number. Both early exits return 0 and leave the
                    // destination unchanged. So an unset destination receives the number, while
                    // one already holding 3 keeps 3.
                    int rt = line.effectiveRefType();
                    if (rt != 1
                    || rt == ScriptLine.typeOf(ScriptLine.resolveValue(line.dst, vars, varNames)))
                        return 0;
                    rs = line.getRef();
                }
                else {
                    if (line.effectiveRefType() != 1)
                        return 1043;
                    // The second argument's type comes from its resolved value when it is an
                    // expression (type 4); only a number is accepted.
                    if ((ope = line.oprefType) == 4)
                        ope = line.resolvedOprefType;
                    if (ope != 1)
                        return 4115;
                    value = ScriptLine.toDouble(line.getRef());
                    double value2 = ScriptLine.toDouble(line.getOpRef());
                    // Arithmetic runs on doubles. The bitwise operators below truncate both values
                    // to int first, and ~ clears the second value's bits from the first, so 7 ~ 2
                    // gives 5.
                    if (line.op.equals("+"))
                        value += value2;
                    else if (line.op.equals("-"))
                        value -= value2;
                    else if (line.op.equals("*"))
                        value *= value2;
                    else if (line.op.equals("/")) {
                        // Dividing by zero leaves the first value unchanged and a remainder by
                        // zero gives 0, so neither produces Infinity or NaN.
                        if (value2 != 0.d)
                            value /= value2;
                    }
                    else if (line.op.equals("%"))
                        value = value2 == 0.d ? 0.d : value % value2;
                    else if (line.op.equals("&"))
                        value = (int)value & (int)value2;
                    else if (line.op.equals("|"))
                        value = (int)value | (int)value2;
                    else if (line.op.equals("^"))
                        value = (int)value ^ (int)value2;
                    else if (line.op.equals("~"))
                        value = (int)value & ~(int)value2;
                    else
                        value = 0;
                    // Any NaN or infinite result, such as a multiplication that overflows the
                    // double range, is stored as 0. String.valueOf keeps a trailing .0, so 2 + 3
                    // stores "5.0".
                    if (Double.isNaN(value) || Double.isInfinite(value))
                        value = 0;
                    rs = String.valueOf(value);
                }
            }
            else if (line.code.equals("rect")) {
                // Same copy rule as num, but for rects: nil gives null, a rect is copied, and any
                // other type returns 1044.
                if (line.op == null || line.op.length() == 0) {
                    switch (line.effectiveRefType()) {
                    case 0:
                        rs = null;
                        break;
                    case 2:
                        rs = line.getRef();
                        break;
                    default:
                        return 1044;
                    }
                }
                else if (line.op.equals("ifnull")) {
                    int rt = line.effectiveRefType();
                    // Same ifnull rule as num, for rects: the destination is set only when the
                    // argument is a rect and the destination does not already resolve to one.
                    if (rt != 2
                    || rt == ScriptLine.typeOf(ScriptLine.resolveValue(line.dst, vars, varNames)))
                        return 0;
                    rs = line.getRef();
                }
                else if (line.effectiveRefType() != 2) {
                    return 1044;
                }
                else {
                    // If the first argument cannot be converted to a Rect, the operation is
                    // skipped and the destination receives null.
                    rc = ScriptLine.toRect(line.getRef());
                    if (rc != null) {
                        if ((ope = line.oprefType) == 4)
                            ope = line.resolvedOprefType;
                        Rect rc2;
                        // The second argument may be a rect or a number. A number n becomes
                        // (n,n,n,n), so + 5 grows every coordinate by 5 and * 2 doubles every
                        // coordinate. Any other type leaves rc2 null, and the helpers then return
                        // the first rect unchanged.
                        if (ope == 2)
                            rc2 = ScriptLine.toRect(line.getOpRef());
                        else if (ope == 1) {
                            // a number applies to all four edges
                            int n = (int)ScriptLine.toDouble(line.getOpRef());
                            rc2 = new Rect(n, n, n, n);
                        }
                        else
                            rc2 = null;
                        if (line.op.equals("+"))
                            addRect(rc, rc2, false);
                        else if (line.op.equals("-"))
                            addRect(rc, rc2, true);
                        else if (line.op.equals("*"))
                            mulRect(rc, rc2, false);
                        else if (line.op.equals("/"))
                            mulRect(rc, rc2, true);
                        else if (line.op.equals("%"))
                            modRect(rc, rc2);
                        else if (line.op.equals("&")) {
                            // Rect.intersect replaces rc with the overlap only when the rects
                            // overlap; otherwise rc keeps its value.
                            if (rc2 != null)
                                rc.intersect(rc2);
                        }
                        else if (line.op.equals("|")) {
                            // Union treats an empty rect as a point at its left/top corner. Two
                            // points become the rect spanning them, sorted so left <= right and
                            // top <= bottom. A point and a rect become the rect grown to include
                            // the point, and two non-empty rects become their bounding rect.
                            // Example: points (10,10) and (4,20) give (4,10,10,20).
                            if (rc2 != null) {
                                if (rc.isEmpty()) {
                                    if (rc2.isEmpty()) {
                                        rc.set(rc.left, rc.top, rc2.left, rc2.top);
                                        rc.sort(); //left-right
                                    }
                                    else {
                                        rc2.union(rc.left, rc.top);
                                        rc.set(rc2);
                                    }
                                }
                                else if (rc2.isEmpty())
                                    rc.union(rc2.left, rc2.top);
                                else
                                    rc.union(rc2);
                            }
                        }
                    }
                    // The helpers changed rc in place, so its current edges are what gets written
                    // back as text.
                    rs = rc != null ? ScriptLine.rectToString(rc) : null;
                }
            }
            else if (line.code.equals("str")) {
                // Any non-nil first argument is copied whatever its type, unlike num and rect,
                // which reject other types.
                if (line.op == null || line.op.length() == 0) {
                    if (line.effectiveRefType() != 0)
                        rs = line.getRef();
                    else
                        rs = null;
                }
                else if (line.op.equals("ifnull")) {
                    int rt = line.effectiveRefType();
                    if (rt != 3
                    || rt == ScriptLine.typeOf(ScriptLine.resolveValue(line.dst, vars, varNames)))
                        return 0;
                    rs = line.getRef();
                }
                else {
                    // rs starts as the unquoted first argument. The branches re-quote their
                    // results with quoteString, except idx, which stores a plain number.
                    rs = ScriptLine.unquote(line.getRef());
                    if (line.op.equals("+"))
                        rs = ScriptLine.quoteString(rs + ScriptLine.unquote(line.getOpRef()));
                    else if (line.op.equals("sub")) {
                        // sub needs a rect of line and character positions and crops with
                        // cropText; an argument that does not convert to a rect returns 4116.
                        rc = ScriptLine.toRect(line.getOpRef());
                        if (rc == null)
                            return 4116;
                        String rs2 = cropText(rs, rc);
                        rs = ScriptLine.quoteString(rs2);
                    }
                    else if (line.op.equals("replace")) {
                        // replace works on the destination's current value, not on the first
                        // argument. The first argument is a regular expression and the second its
                        // replacement, both unquoted, applied by String.replaceAll, where $ and
                        // backslash in the replacement are special. Example: a destination holding
                        // a-b-c with - and + becomes a+b+c. An empty destination becomes an empty,
                        // unquoted string. An invalid pattern throws PatternSyntaxException, which
                        // becomes 1048.
                        rs = ScriptLine.unquote(ScriptLine.resolveValue(line.dst, vars, varNames));
                        String rs2 = ScriptLine.unquote(line.getRef());
                        String rs3 = ScriptLine.unquote(line.getOpRef());
                        rs = rs.length() <= 0 ? "" : ScriptLine.quoteString(rs.replaceAll(rs2, rs3));
                    }
                    else if (line.op.equals("idx")) {
                        // idx stores the index of the first occurrence as a plain number, or -1
                        // when it is absent. An empty search text stores null. Example: hello with
                        // l gives 2.
                        String rs2 = ScriptLine.unquote(line.getOpRef());
                        if (rs2.length() > 0)
                            rs = String.valueOf(rs.indexOf(rs2));
                        else
                            rs = null;
                    }
                    else if (line.op.equals("read")) {
                        // "@..." refers to a content uri, anything else to a file path
                        String clipId = (rs == null || !rs.startsWith("@") ? null : rs.substring(1));
                        // A path goes through StorageLocation. A plain file is read directly;
                        // other locations need Android Q or later and are read through
                        // StorageEntry. A value starting with @ is resolved to a uri by
                        // StorageEntry.resolveUri. A missing, unreadable or non-file target
                        // returns 1047.
                        if (clipId == null) {
                            StorageLocation f = StorageLocation.fromPath(rs);
                            if (f == null)
                                return 1047;
                            if (f.isFile()) {
                                File file = (File)f.location;
                                if (!file.exists()
                                || !file.canRead()
                                || !file.isFile())
                                    return 1047;
                                // At most 2097152 bytes are read into a fixed buffer; a longer
                                // file is cut at that size. read returning -1 ends the loop at end
                                // of file. The same limit is passed to readUriText.
                                byte buf[] = new byte[2097152];
                                int size = 0;
                                FileInputStream fis;
                                try {
                                    fis = new FileInputStream(file);
                                    int fs;
                                    while ((fs = fis.read(buf, size, buf.length - size)) >= 0) {
                                        if ((size += fs) >= buf.length)
                                            break;
                                    }
                                    fis.close();
                                }
                                catch (IOException e) {
                                    return 1040;
                                }
                                // The bytes are decoded with the platform default charset, so a
                                // multi-byte character cut by the size limit can decode as a
                                // replacement character.
                                rs = new String(buf, 0, size);
                            } else {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                                    return 16;
                                rs = StorageEntry.readText(app, f);
                                if (rs == null)
                                    return 1047;
                            }
                        } else {
                            rs = StorageEntry.readUriText(app, StorageEntry.resolveUri(app, rs), 2097152);
                            if (rs == null)
                                return 1047;
                        }
                        rs = ScriptLine.quoteString(rs);
                    }
                    else
                        rs = null;
                }
            }
            else {
                rs = null;
            }
        }
        catch (NumberFormatException e) {
            // A number that cannot be parsed while computing gets the same code as any other
            // unexpected exception below; only an invalid regular expression has its own code.
            return 16;
        }
        catch (PatternSyntaxException e) {
            return 1048;
        }
        catch (Exception e) {
            return 16;
        }
        // A line without a destination, which checkOperands allows only when flag bit 1 is set,
        // ends here with 0. If the destination rejects the value, 530 is returned.
        if (line.dst != null) {
            if (!line.assignDst(rs, vars, varNames))
                return 530;
        }
        return 0;
    }

    /**
     * Rebuilds the set of variable names referenced by the actions of every unmarked entry. A
     * given set is cleared and refilled in place, so others holding it see the change; a null set
     * is replaced by a new one. With a null list the set is returned as it is, not cleared.
     * collectBlockVars, by contrast, adds to its set without clearing it.
     */
    public static HashSet<String> collectListVars(HashSet<String> usedVars, ArrayList<AppEntry> listItems) {
        HashSet<String> vars = usedVars;
        if (listItems == null)
            return usedVars;
        if (usedVars == null)
            vars = new HashSet<String>();
        vars.clear();
        for (int i = 0, n = listItems.size(); i < n; i++) {
            AppEntry li = listItems.get(i);
            if (li == null || li.isMarked())
                continue;
            ArrayList<SearchEntry> children = li.rows;
            if (children != null && children.size() > 0) {
                for (SearchEntry entry : children) {
                    if (entry == null)
                        continue;
                    collectActionVars(entry.item, vars);
                }
            }
        }
        return vars;
    }

    public static void putCpuUsage(HashMap vars) {
        vars.put("@cpuusage", String.valueOf(100));
    }

    /**
     * Publishes the last match rect and its label. A null rect blanks both values, and a null
     * label blanks only the label. Both names are also added to varNames.
     */
    public static void putMatchVars(HashMap<String, String> vars, Rect rect, HashSet<String> varNames, String matchLabel) {
        vars.put("@lastmatch", rect == null ? "" : ScriptLine.rectToString(rect));
        if (varNames != null)
            varNames.add("@lastmatch");
        vars.put("@labelmatch", rect == null || matchLabel == null ? "" : ScriptLine.quoteString(matchLabel));
        if (varNames != null)
            varNames.add("@labelmatch");
    }

    /**
     * Same pattern for recognized text. A null result blanks both values; otherwise the text and,
     * if given, the label are stored quoted.
     */
    public static void putOcrVars(String ocrResult, String ocrLabel, HashMap vars, HashSet varNames) {
        vars.put("@lastocr", ocrResult == null ? "" : ScriptLine.quoteString(ocrResult));
        if (varNames != null)
            varNames.add("@lastocr");
        vars.put("@labelocr", ocrResult == null || ocrLabel == null ? "" : ScriptLine.quoteString(ocrLabel));
        if (varNames != null)
            varNames.add("@labelocr");
    }

    public static void putLastStatus(HashMap vars, ActivityContext app, long commandFileId) {
        int laststep;
        long time;
        boolean success;
        SharedPreferences pref;
        if ((pref = app.getSharedPreferences("frep2laststatus", Context.MODE_PRIVATE)) == null) {
            laststep = 0;
            time = 0;
        }
        else {
            laststep = pref.getInt("fid" + commandFileId, 0);
            time = pref.getLong("ftime" + commandFileId, 0);
        }
        success = laststep >= 0;
        laststep = Math.abs(laststep);

        vars.put("@laststep", String.valueOf(laststep));
        vars.put("@lastfinish", String.valueOf(laststep > 0 ? (success ? 1 : -1) : 0));
        vars.put("@lasttime", String.valueOf(time));
    }

    /**
     * An invalid name returns 529. The value is stored as its decimal string, with NaN and
     * infinities stored as 0.0, and a rejected store returns 530, the same codes runCommand uses.
     */
    public static int assignNumber(String name, double value, HashMap<String, String> vars, HashSet<String> varNames) {
        if (!ScriptLine.isName(name))
            return 529;
        return ScriptLine.assignValue(name,
                String.valueOf(Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value),
                vars, varNames) ? 0 : 530;
    }

    public static void putRepeat(HashMap<String, String> vars, int count, HashSet<String> varNames) {
        vars.put("@repeat", String.valueOf(count));
        if (varNames != null)
            varNames.add("@repeat");
    }

    public static void putStartTime(HashMap<String, String> vars, long millis) {
        vars.put("@start", String.valueOf(millis));
    }

    /**
     * The value is stored quoted, in the same form runCommand keeps in string variables.
     */
    public static int assignString(String name, String value, HashMap<String, String> vars, HashSet<String> varNames) {
        if (!ScriptLine.isName(name))
            return 529;
        return ScriptLine.assignValue(name, ScriptLine.quoteString(value), vars, varNames) ? 0 : 530;
    }

    // "count,rect,rect,..." -> list of "x,y"
    public static boolean parseCoordList(String coords, ArrayList<String> list) {
        // Reverses buildCoordList. It clears list, then expands each rect token into "left,top"
        // and, if the count allows, "right,bottom", using the rect parts as written without
        // resolving variables. Returns false for a null list or text, a malformed count or an
        // unparsable rect. Otherwise it returns true, even when fewer points than the count were
        // found; non-rect tokens are skipped.
        String rest = coords;
        if (list == null)
            return false;
        list.clear();
        if (coords == null)
            return false;
        int p = coords.indexOf(',');
        if (p <= 0 || p >= coords.length() - 1)
            return false;
        int n = ScriptLine.toInt(coords.substring(0, p));
        if (n <= 0)
            return false;
        String s;
        while (p > 0 && n > 0) {
            rest = rest.substring(p + 1);
            p = rest.indexOf(',');
            if (p < 0)
                s = rest;
            else if (p > 0)
                s = rest.substring(0, p);
            else
                s = null;
            if (ScriptLine.typeOf(s) == 2) {
                ScriptLine.FlatRect flat = ScriptLine.parseRect(s);
                if (flat == null)
                    return false;
                list.add(flat.left + "," + flat.top);
                if (--n > 0) {
                    list.add(flat.right + "," + flat.bottom);
                    --n;
                }
            }
        }
        return true;
    }

    /**
     * Negative steps are clamped to 0. The step is stored negated on failure, so putLastStatus can
     * recover both the step and the outcome. A step of 0 removes both keys instead of storing
     * them. commit writes synchronously.
     */
    public static void saveStepStatus(ActivityContext app, long commandFileId, boolean success, int laststep, long time) {
        SharedPreferences pref;
        if ((pref = app.getSharedPreferences("frep2laststatus", Context.MODE_PRIVATE)) == null)
            return;
        if (laststep < 0)
            laststep = 0;
        if (!success)
            laststep = -laststep;
        SharedPreferences.Editor pedit = pref.edit();
        if (laststep == 0) {
            pedit.remove("fid" + commandFileId);
            pedit.remove("ftime" + commandFileId);
        }
        else {
            pedit.putInt("fid" + commandFileId, laststep);
            pedit.putLong("ftime" + commandFileId, time);
        }
        pedit.commit();
    }

    // menu ids of the special variables are offset by 2130706433
    public static MenuSupport.MenuItemData createMenuItem(Resources res, int resId, int layerId) {
        // idToSpecialVar subtracts the same offset, so each layerId used in addVarMenuItems maps
        // back to one special variable name.
        return new MenuSupport.MenuItemData(res.getText(resId), layerId + 2130706433);
    }

    /**
     * Lists variables one per line, sorted by name, using the names in varNames when given and
     * otherwise every key in vars. An empty varNames gives an empty string. Values longer than 32
     * characters are cut to 32 and followed by their length, given in units of 1024 characters
     * above 5120. So a 6000-character value ends in ..(5k) and a 100-character one in ..(100). A
     * missing value prints null.
     */
    public static String dumpVars(ActivityContext app, HashMap vars, HashSet varNames) {
        if (vars == null || (varNames != null && varNames.size() == 0))
            return "";
        StringBuilder sb = new StringBuilder();
        ArrayList<String> keys = new ArrayList<String>();
        if (varNames != null)
            keys.addAll(varNames);
        else
            keys.addAll(vars.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String value = (String)vars.get(key);
            int labelId = 0;
            if (value == null)
                value = "null";
            else if (value.length() > 32) {
                if (value.length() > 5120)
                    value = value.substring(0, 32) + "..(" + value.length() / 1024 + "k)";
                else
                    value = value.substring(0, 32) + "..(" + value.length() + ")";
            }
            // Names starting with @ are shown with their localized label when one is known,
            // otherwise as the raw key, and are left out entirely when app is null. @now and
            // @start also get a readable date, with their value read as epoch milliseconds.
            if (key.length() > 1 && key.charAt(0) == '@') {
                if (app == null)
                    continue;
                String name = key.substring(1);
                if (name.equals("clipboard"))
                    labelId = R.string.var_clipboard;
                else if (name.equals("tofrep"))
                    labelId = R.string.var_tofrep;
                else if (name.equals("lastmatch"))
                    labelId = R.string.var_lastmatch;
                else if (name.equals("loop"))
                    labelId = R.string.var_loop;
                else if (name.equals("repeat"))
                    labelId = R.string.var_repeat;
                else if (name.equals("lastif"))
                    labelId = R.string.var_lastif;
                else if (name.equals("lastsw"))
                    labelId = R.string.var_lastsw;
                else if (name.equals("laststep"))
                    labelId = R.string.var_laststep;
                else if (name.equals("lastfinish"))
                    labelId = R.string.var_lastfinish;
                else if (name.equals("lasttime"))
                    labelId = R.string.var_lasttime;
                else if (name.equals("screen"))
                    labelId = R.string.var_screen;
                else if (name.equals("rotation"))
                    labelId = R.string.var_rotation;
                else if (name.equals("cpuusage"))
                    labelId = R.string.var_cpuusage;
                else if (name.equals("now"))
                    labelId = R.string.var_now;
                else if (name.equals("start"))
                    labelId = R.string.var_start;
                else if (name.equals("labelmatch"))
                    labelId = R.string.var_labelmatch;
                else if (name.equals("lastocr"))
                    labelId = R.string.var_lastocr;
                else if (name.equals("labelocr"))
                    labelId = R.string.var_labelocr;
                if (labelId != 0)
                    sb.append(app.getText(labelId));
                else
                    sb.append(key);
                sb.append(':');
                sb.append(value);
                if (name.equals("now") || name.equals("start")) {
                    sb.append(" (");
                    sb.append(DateFormat.format("yyyy/MM/dd kk:mm:ss", (long)ScriptLine.toDouble(value)));
                    sb.append(")");
                }
                sb.append('\n');
                continue;
            }
            sb.append(key);
            sb.append(':');
            sb.append(value);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Appends to the message the parts of the line an error code points at. The low byte is the
     * kind, as in errorMessageId. Bits 0x100, 0x200, 0x400, 0x800 and 0x1000 add the command,
     * destination, first argument, operator and second argument, with a placeholder for an empty
     * part. Kinds 16 and 17 show the whole line through toSpecString instead, unless detail is
     * set. Non-error codes and a null line return the message unchanged.
     */
    public static String formatError(int code, String message, ScriptLine line, boolean detail) {
        if (line == null)
            return message;
        if (!isError(code))
            return message;
        int kind = code & 0xff;
        if ((kind == 16 || kind == 17) && !detail)
            return message + " " + line.toSpecString();
        StringBuilder sb = new StringBuilder(message);
        if ((code & 0x100) == 0x100) {
            if (line.code != null && line.code.length() != 0) {
                sb.append(" ");
                sb.append(line.code);
            }
            else
                sb.append(" [NULL code:]");
        }
        if ((code & 0x200) == 0x200) {
            if (line.dst != null && line.dst.length() != 0) {
                sb.append(" ");
                sb.append(line.dst);
            }
            else
                sb.append(" [NULL dest. var]");
        }
        if ((code & 0x400) == 0x400) {
            if (line.ref != null && line.ref.length() != 0) {
                sb.append(" ");
                sb.append(line.ref);
            }
            else
                sb.append(" [NULL 1st arg.]");
        }
        if ((code & 0x800) == 0x800) {
            if (line.op != null && line.op.length() != 0) {
                sb.append(" ");
                sb.append(line.op);
            }
            else
                sb.append(" [NULL operator]");
        }
        if ((code & 0x1000) == 0x1000) {
            if (line.opref != null && line.opref.length() != 0) {
                sb.append(" ");
                sb.append(line.opref);
            }
            else
                sb.append(" [NULL 2nd arg.]");
        }
        return sb.toString();
    }

    /**
     * Adds, without clearing, the names used by one entry's actions. A marked or null entry, or
     * one without rows, returns the set unchanged, which may be null.
     */
    public static HashSet<String> collectBlockVars(HashSet<String> usedVars, AppEntry li) {
        if (li == null || li.isMarked())
            return usedVars;
        ArrayList<SearchEntry> children = li.rows;
        if (children != null && children.size() > 0) {
            if (usedVars == null)
                usedVars = new HashSet<String>();
            for (SearchEntry entry : children) {
                if (entry == null)
                    continue;
                collectActionVars(entry.item, usedVars);
            }
        }
        return usedVars;
    }

    /**
     * Returns 0 or an error code. The codes -1 for an unknown command and -2 for an unknown
     * operator are mapped first. An absent destination needs flag bit 1. A present destination
     * must be a plain, non-@ name whose kind is allowed by bit 2, 4 or 8. With checkType false the
     * arguments are checked as written; with true their resolved values are checked through getRef
     * and getOpRef.
     */
    public static int checkOperands(ScriptLine line, int ope, boolean checkType) {
        if (ope == -1)
            return 273;
        if (ope == -2)
            return 2065;

        int kind;
        if (line.dst == null || line.dst.length() == 0) {
            if (!hasFlag(ope, 1))
                return 529;
        }
        else {
            // Special @ variables cannot be the destination of a command.
            if (line.dst.charAt(0) == '@')
                return 529;
            if (!ScriptLine.isName(line.dst))
                return 529;
            else if (!ScriptLine.isPlainRef(line.dst))
                return 529;
            kind = ScriptLine.valueKind(line.dst);
            if (kind == 1 && !hasFlag(ope, 2))
                return 529;
            else if (kind == 2 && !hasFlag(ope, 4))
                return 529;
            else if (kind == 3 && !hasFlag(ope, 8))
                return 529;
        }

        if (!checkArgFlags(checkType ? line.getRef() : line.ref, ope, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000)) {
            // When the first argument fails, the allowed-type bits choose the code: if exactly one
            // of them is set, the code names that type, otherwise a generic code is returned.
            // After resolving, the expression bits 0x1000 and 0x2000 are masked out, so an
            // argument allowed as a number or as an expression yielding one still reports the
            // number code.
            switch (checkType ? ope & 0xCF00 : ope & 0xFF00) {
            case 0x200:
                return 1043;
            case 0x400:
                return 1044;
            case 0x800:
                return 1045;
            case 0x1000:
                return 1046;
            default:
                return 1042;
            }
        }
        // Same check for the second argument, using the flag bits shifted by eight.
        if (!checkArgFlags(checkType ? line.getOpRef() : line.opref, ope, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000)) {
            switch (checkType ? ope & 0xCF0000 : ope & 0xFF0000) {
            case 0x20000:
                return 4115;
            case 0x40000:
                return 4116;
            case 0x80000:
                return 4117;
            case 0x100000:
                return 4118;
            default:
                return 4114;
            }
        }
        return 0;
    }

    /**
     * A type of -1 fails. An expression (type 4) needs evalFlag, and then its value kind must be
     * allowed; a number kind is checked against evalNumFlag, not numberFlag. Other types are
     * checked directly, nil against nilFlag. Kinds outside 1 to 3 are accepted.
     */
    public static boolean checkArgFlags(String arg, int flags,
                                        int nilFlag, int numberFlag, int rectFlag, int stringFlag, int evalFlag
                                        , int evalNumFlag) {
        int type = ScriptLine.typeOf(arg);
        if (type == -1)
            return false;
        if (type == 4) {
            if (!hasFlag(flags, evalFlag))
                return false;
            type = ScriptLine.valueKind(arg);
            if (type == 1 && !hasFlag(flags, evalNumFlag))
                return false;
            if (type == 2 && !hasFlag(flags, rectFlag))
                return false;
            if (type == 3 && !hasFlag(flags, stringFlag))
                return false;
            return true;
        }
        if (type == 0)
            return hasFlag(flags, nilFlag);
        if (type == 1 && !hasFlag(flags, numberFlag))
            return false;
        if (type == 2 && !hasFlag(flags, rectFlag))
            return false;
        if (type == 3 && !hasFlag(flags, stringFlag))
            return false;
        return true;
    }

    /**
     * Records in vars the kind each plain variable name gets from its use: 1 for num operands, 2
     * for rect and 3 for str. The second argument of sub counts as a rect, and that of idx or
     * replace as a string. A name used in several kinds keeps the last one in line order. The
     * stored values are Integers, not strings.
     */
    public static void registerVars(String script, HashMap vars) {
        if (script == null || script.length() == 0)
            return;

        ArrayList list = new ArrayList();
        ScriptLine line;

        if (parseCommandLines(script, list) <= 0)
            return;

        String code;
        for (int i = 0, n = list.size(); i < n; i++) {
            if ((line = (ScriptLine)list.get(i)) == null)
                continue;
            else if (line.code.equals("num")) {
                if (isPlainVarName(line.dst))
                    vars.put(line.dst, 1);
                if (isPlainVarName(line.ref))
                    vars.put(line.ref, 1);
                if (isPlainVarName(line.opref))
                    vars.put(line.opref, 1);
            }
            else if (line.code.equals("rect")) {
                if (isPlainVarName(line.dst))
                    vars.put(line.dst, 2);
                if (isPlainVarName(line.ref))
                    vars.put(line.ref, 2);
            }
            else if (line.code.equals("str")) {
                if (isPlainVarName(line.dst))
                    vars.put(line.dst, 3);
                if (isPlainVarName(line.ref))
                    vars.put(line.ref, 3);
                if ((code = line.op) != null) {
                    if (code.equals("sub")) {
                        if (isPlainVarName(line.opref))
                            vars.put(line.opref, 2);
                    }
                    else if (code.equals("idx") || code.equals("replace")) {
                        if (isPlainVarName(line.opref))
                            vars.put(line.opref, 3);
                    }
                }
            }
        }
    }

    /**
     * Adds the names in every line's destination and both arguments to varNames, and returns the
     * OR of the codes classifyOperand reports for them. Empty or unparsable scripts return 0.
     */
    public static int collectVarsFrom(String script, HashSet varNames) {
        if (script == null || script.length() == 0)
            return 0;
        ScriptLine line;
        ArrayList list = new ArrayList();
        int code = 0;

        if (parseCommandLines(script, list) <= 0)
            return 0;
        for (int i = 0, n = list.size(); i < n; i++) {
            if ((line = (ScriptLine)list.get(i)) == null)
                continue;
            code |= ScriptLine.classifyOperand(line.dst, varNames);
            code |= ScriptLine.classifyOperand(line.ref, varNames);
            code |= ScriptLine.classifyOperand(line.opref, varNames);
        }
        return code;
    }

    /**
     * Each non-null action contributes its waitsec: value, and its type then decides which keys
     * hold single operands and which hold whole scripts passed to collectVarsFrom.
     */
    public static void collectActionVars(ControlTable.Control action, HashSet varNames) {
        if (action == null)
            return;
        ScriptLine.classifyOperand(action.readKey("waitsec:"), varNames);
        switch (action.type) {
        case 1:
            ScriptLine.classifyOperand(action.readKey("imagerect:"), varNames);
            break;
        case 6:
        case 9:
        case 11:
            collectVarsFrom(action.readKey("reftext:"), varNames);
            break;
        case 12: {
            ScriptLine.classifyOperand(action.content, varNames);
            collectVarsFrom(action.readKey("onsuccess:"), varNames);
            collectVarsFrom(action.readKey("onfail:"), varNames);
            String coords = action.readKey("coords:");
            if (coords == null)
                return;
            int p = coords.indexOf(',');
            if (p <= 0 || p >= coords.length() - 1)
                return;
            int n = ScriptLine.toInt(coords.substring(0, p));
            if (n <= 0)
                return;
            String s;
            // Here n counts tokens rather than points, so each token after the count uses one
            // step, and the loop ends at the count, the last token or an empty token.
            for (; p > 0 && n > 0; n--) {
                coords = coords.substring(p + 1);
                p = coords.indexOf(',');
                if (p < 0)
                    s = coords;
                else if (p > 0)
                    s = coords.substring(0, p);
                else
                    s = null;
                if (s != null)
                    ScriptLine.classifyOperand(s, varNames);
            }
            break;
        }
        case 14:
        case 15:
            collectVarsFrom(action.content, varNames);
            break;
        case 16:
        case 18:
            collectVarsFrom(action.readKey("onsuccess:"), varNames);
            collectVarsFrom(action.readKey("onfail:"), varNames);
            collectVarsFrom(action.content, varNames);
            break;
        case 20:
            ScriptLine.classifyOperand(action.content, varNames);
            break;
        case 22:
            ScriptLine.classifyOperand(action.content, varNames);
            ScriptLine.classifyOperand(action.readKey("imagerect:"), varNames);
            break;
        default:
            collectVarsFrom(action.readKey("onsuccess:"), varNames);
            collectVarsFrom(action.readKey("onfail:"), varNames);
            break;
        }
    }

    public static void clearRepeat(HashMap<String, String> vars, HashSet<String> varNames) {
        vars.remove("@repeat");
        if (varNames != null)
            varNames.remove("@repeat");
    }

    // rect selects lines (left: first line, negative from the end; top: line count)
    // and then characters (right: first char, negative from the end; bottom: char count)
    public static String cropText(String s, Rect rect) {
        // Returns null when the selection is empty or out of range. Example on "a\nb\nc": rect
        // (1,1,0,0) skips one line and takes one, giving "b", and (-1,0,0,0) gives "c". On
        // "hello", (0,0,-3,2) starts at 5 - 3 = 2 and takes two characters, giving "ll".
        String text = s;
        if (s == null)
            return null;
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        if (left != 0 || top > 0) {
            int start;
            // start lands just after the left-th newline, so left is the number of lines skipped.
            // A text with fewer newlines than left returns null: left 3 on "a\nb\nc" fails, while
            // left 2 gives "c".
            if (left > 0) {
                start = 0;
                int lines = 0;
                while (true) {
                    int p = s.indexOf('\n', start);
                    if (p >= 0) {
                        start = p + 1;
                        if (left != ++lines)
                            continue;
                    }
                    if (left != lines)
                        return null;
                    break;
                }
            }
            else if (left < 0) {
                // Newlines are walked from the end, so -1 selects the last line. If the text has
                // fewer lines than asked, start falls back to 0 and top loses the lines that lie
                // before the text. On "a\nb\nc", left -5 with top 3 leaves top 1 and gives "a";
                // with top 2 nothing remains and null is returned.
                int from = s.length() - 1;
                int lines = 0;
                do {
                    start = s.lastIndexOf('\n', from);
                    if (start < 0)
                        break;
                    from = start - 1;
                    lines++;
                } while (-left != lines);
                int wanted = -left;
                if (wanted != lines) {
                    if (top > 0) {
                        top -= wanted - (start == -1 ? lines + 1 : lines);
                        if (top <= 0)
                            return null;
                    }
                    start = -1;
                }
                start++;
            }
            else
                start = 0;
            // The end is the top-th newline after start, or the end of the text when there are
            // fewer, and that newline is excluded. If start is not before the end, text becomes
            // empty and null is returned below.
            if (top > 0) {
                int lines = 0;
                int pos = start;
                int end;
                do {
                    end = s.indexOf('\n', pos);
                    if (end < 0)
                        break;
                    pos = end + 1;
                } while (++lines < top);
                if (lines < top)
                    end = s.length();
                if (start >= 0 && start < end && end <= s.length())
                    text = s.substring(start, end);
                else
                    text = "";
            }
            else
                text = s.substring(start);
        }
        if (text.isEmpty())
            return null;
        // With no character start and no positive count, the selected lines are returned whole.
        if (right == 0 && bottom <= 0)
            return text;
        // A negative right counts back from the end of text. If it reaches before the first
        // character, a positive count shrinks by the overshoot and the start clamps to 0. On
        // "hello", right -7 with bottom 4 overshoots by 2 and gives "he".
        if (right < 0) {
            right += text.length();
            if (right < 0) {
                if (bottom > 0) {
                    bottom += right;
                    if (bottom <= 0)
                        return null;
                }
                right = 0;
            }
        }
        // A start at or past the end returns null, and a count running past the end is cut to the
        // rest of the text.
        if (right >= text.length())
            return null;
        if (bottom > 0) {
            int end = bottom + right;
            if (end < text.length())
                return text.substring(right, end);
        }
        return text.substring(right);
    }

    /**
     * Returns the declared count from the leading number, or 0 for null text, a malformed prefix
     * or a count that is not positive. The tokens after it are not checked.
     */
    public static int countCoords(String coords) {
        if (coords == null)
            return 0;
        int p = coords.indexOf(',');
        if (p <= 0 || p >= coords.length() - 1)
            return 0;
        int n = ScriptLine.toInt(coords.substring(0, p));
        if (n <= 0)
            return 0;
        return n;
    }

    /**
     * Template lines for the action types 14, 15, 16 and 18, the same type numbers
     * collectActionVars reads; any other id returns null.
     */
    public static ScriptLine commandForId(int order) {
        switch (order) {
        case 14:
            return new ScriptLine("num", "var", "0", null, null);
        case 15:
            return new ScriptLine("custom0", "var", "0", null, null);
        case 16:
        case 18:
            return new ScriptLine("and", null, "var", "==", "0");
        }
        return null;
    }

    // Short "name:value,..." summary of the user variables.
    public static String summarizeVars(String def, HashMap vars, HashSet varNames) {
        // varNames must not be null, since it is iterated without a check. Names starting with @
        // and names of 36 or more characters are skipped. A missing value shows def, or (null)
        // when def is null. Numbers go through decimalFormat, so 5.0 appears as 5. Each item is
        // cut at its first newline and, when longer than 36 characters, to 34 plus "..". The
        // HashSet's iteration order decides which items fit.
        String defValue = def;
        if (vars == null)
            return "";
        if (def == null)
            defValue = "(null)";
        StringBuilder sb = new StringBuilder();
        for (String name : (HashSet<String>)varNames) {
            if (name == null || name.startsWith("@"))
                continue;
            String item;
            if (name.length() >= 36)
                item = null;
            else {
                String prefix = name.concat(":");
                String value = (String)vars.getOrDefault(name, defValue);
                if (ScriptLine.typeOf(value) == 1) {
                    double number = ScriptLine.toDouble(value);
                    if (decimalFormat == null)
                        decimalFormat = new DecimalFormat("0.######");
                    item = prefix + decimalFormat.format(number);
                }
                else
                    item = prefix + value;
                int p = item.indexOf('\n');
                if (p > 0)
                    item = item.substring(0, p) + "..";
                if (item.length() > 36)
                    item = item.substring(0, 34) + "..";
            }
            if (item == null)
                continue;
            int length = sb.length();
            if (length != 0)
                sb.append(',');
            // Before an item would push the text past 48 characters, ".." is appended after the
            // comma already added and the loop stops. So with 40 characters built, a 10-character
            // item ends the summary in ",..".
            if (item.length() + length > 48) {
                sb.append("..");
                break;
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * "and:x == 1" becomes "x == 1", a bare "and:" is returned as is, and null or empty input
     * gives an empty string.
     */
    public static String stripAndPrefix(String s) {
        if (s == null || s.length() == 0)
            return "";
        return s.startsWith("and:") && s.length() > 4 ? s.substring(4) : s;
    }

    /**
     * Valid names are returned unchanged. Otherwise a leading run of digits is removed, then every
     * character outside A-Z, a-z, 0-9 and _ is removed, which also drops @. The @ is put back when
     * the remaining text started with it and keepSystemPrefix is set. Example: "3ab-c" becomes
     * "abc". The result can be empty.
     */
    public static String sanitizeVarName(String s, boolean keepSystemPrefix) {
        String name = s;
        if (s == null || s.length() == 0)
            return null;
        if (ScriptLine.isName(s))
            return s;
        if (s.matches("^[0-9].*"))
            name = s.replaceFirst("[0-9]+", "");
        boolean system = name.startsWith("@");
        String cleaned = name.replaceAll("[^A-Za-z0-9_]", "");
        return system && keepSystemPrefix ? "@" + cleaned : cleaned;
    }

    /**
     * Reverses createMenuItem: the offset is subtracted and the remainder picks a special name.
     * Ids below the offset or without a case give null.
     */
    public static String idToSpecialVar(int id) {
        id -= 2130706433;
        if (id < 0)
            return null;
        switch (id) {
        case 0:
            return "@repeat";
        case 1:
            return "@loop";
        case 2:
            return "@lastif";
        case 3:
            return "@rotation";
        case 4:
            return "@cpuusage";
        case 5:
            return "@now";
        case 6:
            return "@start";
        case 7:
            return "@lastsw";
        case 8:
            return "@laststep";
        case 9:
            return "@lastfinish";
        case 10:
            return "@labelmatch";
        case 11:
            return "@lastocr";
        case 12:
            return "@labelocr";
        case 13:
            return "@lasttime";
        case 256:
            return "@lastmatch";
        case 257:
            return "@screen";
        case 65536:
            return "@clipboard";
        case 131072:
            return "@tofrep";
        }
        return null;
    }

    /**
     * flags is an operand flag set as read by checkOperands. The string bits 0x800 or 0x80000 add
     * the text variables, the rect bits 0x400 or 0x40000 the rect variables, and the number bits
     * 0x200 or 0x20000 the number variables, each group in this fixed order. Zero flags or null
     * resources add nothing.
     */
    public static void addVarMenuItems(int flags, ArrayList<MenuSupport.MenuItemData> menuItems, Resources res) {
        if (flags == 0 || res == null)
            return;

        // text variables
        if ((flags & 0x800) != 0
        || (flags & 0x80000) != 0) {
            menuItems.add(createMenuItem(res, R.string.var_clipboard, 65536));
            menuItems.add(createMenuItem(res, R.string.var_tofrep, 131072));
            menuItems.add(createMenuItem(res, R.string.var_lastsw, 7));
            menuItems.add(createMenuItem(res, R.string.var_labelmatch, 10));
            menuItems.add(createMenuItem(res, R.string.var_lastocr, 11));
            menuItems.add(createMenuItem(res, R.string.var_labelocr, 12));
        }
        // rect variables
        if ((flags & 0x400) != 0
        || (flags & 0x40000) != 0) {
            menuItems.add(createMenuItem(res, R.string.var_lastmatch, 256));
            menuItems.add(createMenuItem(res, R.string.var_screen, 257));
        }
        // number variables
        if ((flags & 0x200) != 0
        || (flags & 0x20000) != 0) {
            menuItems.add(createMenuItem(res, R.string.var_repeat, 0));
            menuItems.add(createMenuItem(res, R.string.var_loop, 1));
            menuItems.add(createMenuItem(res, R.string.var_lastif, 2));
            menuItems.add(createMenuItem(res, R.string.var_rotation, 3));
            menuItems.add(createMenuItem(res, R.string.var_now, 5));
            menuItems.add(createMenuItem(res, R.string.var_start, 6));
            menuItems.add(createMenuItem(res, R.string.var_laststep, 8));
            menuItems.add(createMenuItem(res, R.string.var_lastfinish, 9));
            menuItems.add(createMenuItem(res, R.string.var_lasttime, 13));
        }
    }

    // File name without extension and unsafe characters, at most 128 chars.
    public static String fileBaseName(String s, HashMap<String, String> vars, HashSet<String> varNames) {
        // Takes a string literal, or an expression resolving to one, and keeps the last path
        // segment without its final extension. Spaces, dots, control characters, DEL, surrogates,
        // OTHER_SYMBOL characters and the listed punctuation are dropped, then the result is
        // trimmed and cut to 128 characters. Example: /sdcard/My file.v2.txt gives Myfilev2. Any
        // other argument type gives an empty string.
        String result = "";
        if (vars == null || s == null)
            return "";
        String path;
        int type = ScriptLine.typeOf(s);
        if (type == 3)
            path = ScriptLine.unquote(s);
        else if (type == 4)
            path = ScriptLine.unquote(ScriptLine.resolveValue(s, vars, varNames));
        else
            path = "";
        if (path.length() > 0) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            // Because dot must be greater than 0, a leading dot is not treated as an extension:
            // .hidden keeps its whole name, and the filter then drops the dot, giving hidden.
            if (dot > 0)
                name = name.substring(0, dot);
            if (name != null && name.length() > 0) {
                int length = name.length();
                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    char ch = name.charAt(i);
                    switch (ch) {
                    case '*': case '+': case '/': case ':': case '\\': case '^': case '`':
                    case ' ': case '!': case '"': case '#': case '$': case '%': case '&': case '\'':
                    case '<': case '=': case '>': case '?': case '@':
                    case '{': case '|': case '}': case '~':
                        continue;
                    default:
                        if (ch >= ' ' && ch != '\u007f' && ch != '.'
                                && !Character.isHighSurrogate(ch)
                                && !Character.isLowSurrogate(ch)
                                && Character.getType(ch) != Character.OTHER_SYMBOL)
                            sb.append(ch);
                    }
                }
                if (sb.length() > 0) {
                    String trimmed = sb.toString().trim();
                    result = trimmed.length() > 128 ? trimmed.substring(0, 128) : trimmed;
                }
            }
            path = result;
        }
        return path;
    }

    public static String getLastOcr(HashMap<String, String> vars, HashSet<String> varNames) {
        if (vars == null)
            return null;
        String s = ScriptLine.unquote(vars.get("@lastocr"));
        if (s == null)
            return null;
        if (varNames != null)
            varNames.add("@lastocr");
        return s;
    }

    /**
     * Returns the shared static arrays themselves, which operatorCode also reads by index, so
     * callers must not change them. Unknown codes get noOperators, and code must not be null.
     */
    public static String[] operatorsFor(String code) {
        if (code.equals("num"))
            return numOperators;
        else if (code.equals("rect"))
            return rectOperators;
        else if (code.equals("str"))
            return strOperators;
        else if (code.equals("and")
        || code.equals("andnot")
        || code.equals("or")
        || code.equals("ornot"))
            return logicOperators;
        else if (code.equals("clean"))
            return noOperators;
        else if (code.equals("toast"))
            return noOperators;
        else if (code.startsWith("custom"))
            return noOperators;
        else
            return noOperators;
    }

    /**
     * Only the low byte selects the message, so codes that differ in their part bits share a text.
     * Kinds outside 16 to 24 give 0.
     */
    public static int errorMessageId(int code) {
        switch (code & 0xff) {
        case 16:
            return R.string.var_err_run;
        case 17:
            return R.string.var_err_syntax;
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            return R.string.var_err_type;
        case 23:
            return R.string.var_err_read;
        case 24:
            return R.string.var_err_regex;
        default:
            return 0;
        }
    }

    /**
     * Tries three forms in order. First Rect.unflattenFromString reads the whole text, then the
     * text without its first and last characters. Last, ScriptLine.parseRect reads it, with
     * variables resolved when vars is given. Text shorter than two characters returns null.
     */
    public static Rect resolveRect(String s, HashMap<String, String> vars, HashSet<String> varNames) {
        if (s == null || s.length() < 2)
            return null;
        Rect rect = Rect.unflattenFromString(s);
        if (rect != null)
            return rect;
        // also accept the rect enclosed in one pair of brackets
        rect = Rect.unflattenFromString(s.substring(1, s.length() - 1));
        if (rect != null)
            return rect;
        ScriptLine.FlatRect flat = ScriptLine.parseRect(s);
        if (flat == null)
            return null;
        if (vars != null)
            flat.resolve(vars, varNames);
        return ScriptLine.toRect(flat.toRectString());
    }

    // list of "x,y" -> "count,rect,rect,..."
    public static String buildCoordList(ArrayList<String> list) {
        // Puts the point count first, then pairs consecutive points into rects, padding an odd
        // last point with 0,0 as its second corner. Example: "1,2", "3,4", "5,6" give 3, a rect
        // from 1,2,3,4 and one from 5,6,0,0. A null or empty list, or any item without an inner
        // comma, returns null.
        if (list == null || list.size() <= 0)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append(list.size());
        String x = null;
        String y = null;
        for (String item : list) {
            if (item == null)
                return null;
            int p = item.indexOf(',');
            if (p <= 0 || p >= item.length() - 1)
                return null;
            if (x != null) {
                ScriptLine.FlatRect flat = new ScriptLine.FlatRect(x, y, item.substring(0, p), item.substring(p + 1));
                sb.append(',');
                sb.append(flat.toRectString());
                x = null;
                y = null;
            }
            else {
                x = item.substring(0, p);
                y = item.substring(p + 1);
            }
        }
        if (x != null) {
            ScriptLine.FlatRect flat = new ScriptLine.FlatRect(x, y, "0", "0");
            sb.append(',');
            sb.append(flat.toRectString());
        }
        return sb.toString();
    }

    /**
     * Maps a command and an operator to that operator's flag set by its index in the command's
     * operator list; a null or empty operator takes index 0. An unknown command returns -1. An
     * operator not in the list runs the loop to list.length, which equals the flag array's length
     * for every kind, and returns -2. Example: num with * finds index 3 and returns numOpFlags[3].
     */
    public static int operatorCode(String code, String ope) {
        if (code == null || code.length() == 0)
            return -1;

        String[] list = null;
        int[] flags = null;
        if (code.equals("num")) {
            flags = numOpFlags;
            list = numOperators;
        }
        else if (code.equals("rect")) {
            flags = rectOpFlags;
            list = rectOperators;
        }
        else if (code.equals("str")) {
            flags = strOpFlags;
            list = strOperators;
        }
        else if (code.equals("and")
        || code.equals("andnot")
        || code.equals("or")
        || code.equals("ornot")) {
            flags = logicOpFlags;
            list = logicOperators;
        }
        else if (code.equals("clean")) {
            flags = clearFlags;
            list = noOperators;
        }
        else if (code.equals("toast")) {
            flags = toastFlags;
            list = noOperators;
        }
        else if (code.startsWith("custom")) {
            flags = toastFlags;
            list = noOperators;
        }
        else
            return -1;

        // an empty operator is always list[0]
        int i = 0;
        if (ope != null && ope.length() != 0) {
            for (i = 0; i < list.length; i++) {
                if (ope.equals(list[i]))
                    break;
            }
        }
        if (i >= 0 && i < flags.length)
            return flags[i];
        return -2;
    }

    /**
     * Every bit of flag must be set in code, so a flag with several bits needs all of them.
     */
    public static final boolean hasFlag(int code, int flag) { return (code & flag) == flag; }

    /**
     * Only the low byte counts. Kinds 0 (success), 1 and 2 (runIf's true and false) and 7
     * (runCommand's empty line) are not errors; every other kind is.
     */
    public static boolean isError(int code) {
        int kind = code & 0xff;
        return kind != 0 && kind != 1 && kind != 2 && kind != 7;
    }

    /**
     * True for a valid name that does not start with @ and whose valueKind is 0; registerVars
     * records only such names.
     */
    public static boolean isPlainVarName(String s) {
        return s != null
           && !s.startsWith("@")
           && ScriptLine.isName(s)
           && ScriptLine.valueKind(s) == 0;
    }
}
