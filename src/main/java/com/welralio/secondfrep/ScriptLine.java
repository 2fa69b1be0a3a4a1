/*
 * Parses and evaluates single lines of a small script language in which every value is text held
 * in a name-to-value map: numbers, quoted escaped strings, and rects written as (left top right
 * bottom). parse splits "[dst=]code:[ref [op [opref]]]" into fields, and init classifies the
 * operands with typeOf. resolve then replaces name operands and rect coordinates with values from
 * the map, which getRef, getOpRef and effectiveRefType report. resolveValue reads a variable and
 * assignValue writes one, and a dotted suffix reads or edits one part of a rect or converts the
 * value. resolveValue and a plain assignValue record the names they touch in an optional set, and
 * classifyOperand collects names and @-reference flags without evaluating anything.
 */
package com.welralio.secondfrep;

import android.graphics.Rect;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances sort by order alone through compareTo, so two lines with equal order compare as 0
 * whatever their text.
 */
public final class ScriptLine implements Comparable
{
    // value types returned by typeOf
    final static int
        TYPE_INVALID = -1,
        TYPE_NONE    = 0, // null or empty
        TYPE_NUMBER  = 1, // numeric literal
        TYPE_RECT    = 2, // rect literal "(left top right bottom)"
        TYPE_STRING  = 3, // quoted string
        TYPE_NAME    = 4; // variable name, optionally with a suffix

    // flags returned by classifyRef
    final static int
        REFTYPE_ATCLIP  = 1, // @clipboard
        REFTYPE_SPECIAL = 4; // @now

    /**
     * Text fields filled by parse or init: code is the text before the colon, dst the optional
     * assignment target, and ref, op and opref the first three space-separated operands; any of
     * the last four may be null.
     */
    public String code, dst, ref, op, opref;
    /**
     * refType and oprefType are typeOf results set in init, the resolved types stay 0 until
     * resolve sets them for name operands, and order serves only compareTo.
     */
    public int refType, oprefType, order, resolvedOprefType, resolvedRefType;
    /**
     * Hold operand text after resolve; they stay null before it, after resolve with a null map,
     * for operands that are neither names nor rects, and for names absent from the map.
     */
    public String resolvedRef, resolvedOpref;

    public ScriptLine(String thatCode, String thatDst, String thatRef, String thatOp, String thatOpref)
    {
        init(thatCode, thatDst, thatRef, thatOp, thatOpref);
        // Starts at 0, so freshly built lines compare equal until a caller assigns an order.
        order = 0;
        resolvedRef = null;
        resolvedOpref = null;
        resolvedOprefType = 0; // means its type is still to be inferred
        resolvedRefType = 0; // means its type is still to be inferred
    }
    
    /**
     * Text that does not match the name pattern, such as a number or quoted string, comes back
     * unchanged. Otherwise the base name is looked up (null if absent) and added to refs, and an
     * optional suffix either extracts a rect part or converts the value. For example r.width with
     * r = (10 20 110 70) yields 100, and r.x yields 60.
     */
    public static String resolveValue(String value, HashMap<String, String> values, HashSet<String> refs)
    {
        String r = value;

        Matcher matcher = RefPatterns.matcher(r);
        // The matcher is null only for a null value, which is then returned as null.
        if (matcher == null || matcher.matches() == false)
            return value; // not a reference: literal value

        String name = matcher.group(1);
        String suffix = matcher.group(2);
        // Looked up by the name without its suffix, so r and r.left read the same entry.
        r = values.get(name);
        if (refs != null)
            refs.add(name);
        // NAME_PATTERN admits only its listed suffixes, each a dot plus at least one letter, so
        // any matched suffix passes this test.
        if (suffix != null && suffix.length() >= 2 && suffix.charAt(0) == '.')
        {
            suffix = suffix.substring(1); // skip dot

            // A missing variable gives TYPE_NONE, which the conversion suffixes below map to
            // defaults such as 0 or empty text.
            int valueType = typeOf(r);
            if (suffix.equals("left"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.left);
                }
            }
            else if (suffix.equals("top"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.top);
                }
            }
            else if (suffix.equals("right"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.right);
                }
            }
            else if (suffix.equals("bottom"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.bottom);
                }
            }
            else if (suffix.equals("width"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.width());
                }
            }
            else if (suffix.equals("height"))
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.height());
                }
            }
            else if (suffix.equals("x")) // horizontal center of the rect
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.centerX());
                }
            }
            else if (suffix.equals("y")) // vertical center of the rect
            {
                if (valueType == TYPE_RECT)
                {
                    Rect rect = toRect(r);
                    if (rect != null)
                        return String.valueOf(rect.centerY());
                }
            }
            else if (suffix.equals("length")) // string length
            {
                // Counts characters after removing quotes and unescaping, so a stored "a\tb" with
                // its quotes has length 3; a missing variable gives 0.
                return (valueType != TYPE_NONE) ? unquote(r).length() + "" : "0";
            }
            else if (suffix.equals("asnum")) // convert to number
            {
                return (valueType == TYPE_NONE) ? "0.0" : String.valueOf(toDouble(unquote(r)));
            }
            else if (suffix.equals("asint")) // convert to integer
            {
                // The long cast truncates toward zero, so -2.7 becomes -2.
                if (valueType != TYPE_NONE)
                    return String.valueOf((long)toDouble(unquote(r)));
                return "0";
            }
            else if (suffix.equals("asrect")) // convert to rect
            {
                if (valueType != TYPE_NONE)
                {
                    // The result keeps coordinates as written, so names inside the rect text are
                    // not resolved here.
                    FlatRect rect = parseRect(unquote(r));
                    if (rect != null)
                        return rect.toRectString();
                }
                return "";
            }
            else if (suffix.equals("asstr")) // convert to string
            {
                // Re-quotes and escapes the unquoted text, so the number 5 becomes 5 wrapped in
                // double-quotes.
                return (valueType != TYPE_NONE) ? quoteString(unquote(r)) : "";
            }
            else if (suffix.equals("asdate")) // number of milliseconds to date
            {
                // Only a numeric value converts; it is read as milliseconds, truncated to long and
                // formatted with Android's DateFormat, and anything else gives empty text.
                return (valueType == TYPE_NUMBER)
                    ? quoteString(DateFormat.format("yyyy/MM/dd kk:mm:ss", (long)toDouble(r)).toString())
                    : "";
            }
            else if (suffix.equals("astime")) // number of milliseconds to hh:mm:ss.SSS
            {
                // Splits the absolute millisecond count into hours, minutes, seconds and
                // milliseconds and puts the sign in front: 3723004 gives 01:02:03.004 and -1500
                // gives -00:00:01.500. Hours are not wrapped at 24 and may take more than two
                // digits.
                if (valueType == TYPE_NUMBER)
                {
                    long millis = (long)toDouble(r);
                    boolean neg = millis < 0;
                    if (neg)
                        millis = -millis;
                    int hour = (int)(millis / 3600000);
                    millis -= (long)hour * 3600000;
                    int minute = (int)(millis / 60000);
                    millis -= (long)minute * 60000;
                    int second = (int)(millis / 1000);
                    millis -= (long)second * 1000;
                    return quoteString
                        ((neg ? "-" : "") +
                         String.format("%1$02d:%2$02d:%3$02d.%4$03d", hour, minute, second, millis));
                }
                return "";
            }
            // A rect suffix on a value that is not a parsable rect also falls through to here, so
            // callers see null.
            return null; // invalid
        }
        // With no suffix this is the stored text, or null when the name is absent.
        return r;
    }

    /**
     * Stores value under the base name of name; a rect-part suffix instead rewrites one part of
     * the stored rect and writes the rect back as text. Returns false for a null map, a name that
     * fails the pattern, a rect suffix on a value that is not a rect, or any conversion suffix
     * such as asnum. Only the plain path records the name in refs.
     */
    public static boolean assignValue(String name, String value,
                                      HashMap<String, String> values, HashSet<String> refs)
    {
        if (values == null)
            return false;
        Matcher matcher = RefPatterns.matcher(name);
        if (matcher == null || matcher.matches() == false)
            return false; // reference syntax error
        String substitutedName = matcher.group(1);
        String suffix = matcher.group(2);
        if (suffix != null && suffix.length() > 1)
        {
            // The current value is needed because a part assignment edits an existing rect rather
            // than creating one.
            String tempValue = values.get(substitutedName);
            int refType = typeOf(tempValue);
            String restID = suffix.substring(1); // skip the dot
            
            if (restID.equals("left"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.left = (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("top"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.top = (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("right"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.right = (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("bottom"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.bottom = (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("width"))
            {
                if (refType == TYPE_RECT)
                {
                    // Width and height keep left or top fixed and move the far edge: (10 20 110
                    // 70) with width 50 becomes (10 20 60 70).
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.right = rect.left + (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("height"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                        rect.bottom = rect.top + (int)toDouble(value);
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("x"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                    {
                        // Recenters horizontally and keeps the width: width 100 and x 200 give
                        // left 150 and right 250, while an odd width of 101 gives left 150 and
                        // right 251 through integer halving.
                        int width = rect.width();
                        rect.left = (int)toDouble(value) - width / 2;
                        rect.right = rect.left + width;
                    }
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            else if (restID.equals("y"))
            {
                if (refType == TYPE_RECT)
                {
                    Rect rect = toRect(tempValue);
                    if (rect != null)
                    {
                        // Same recentering on the vertical axis, keeping the height.
                        int height = rect.height();
                        rect.top = (int)toDouble(value) - height / 2;
                        rect.bottom = rect.top + height;
                    }
                    else
                        return false;
                    values.put(substitutedName, rectToString(rect));
                    return true;
                }
            }
            // Also reached by a rect-part suffix when the variable is not a rect, and by every
            // conversion suffix, none of which can be assigned.
            return false; // invalid suffix
        }
        // regular assignment
        if (value == null)
            values.remove(substitutedName);
        else
            values.put(substitutedName, value);
        // A null value removes the entry rather than storing null, so later reads see the name as
        // absent; either way the name is recorded as a destination.
        if (refs != null)
            refs.add(substitutedName); // destination id
        return true;
    }

    /**
     * Accepts only the literal form with single spaces and no padding, such as (a.x 0 100
     * b.bottom). Each coordinate is an optionally negative integer or a name, kept as unevaluated
     * text, and decimals or extra spaces make this return null.
     */
    public static FlatRect parseRect(String rectStr)
    {
        if (rectStr == null)
            return null;
        Matcher matcher = RefPatterns.RECT_PATTERN.matcher(rectStr);
        if (matcher != null && matcher.matches())
            return new FlatRect
                (matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
        return null;
    }

    public static int classifyRef(String ref, HashSet<String> vars)
    {
        if (ref == null || ref.length() <= 0)
            return 0; // error

        if (ref.charAt(0) != '@')
        {
            // regular variable reference
            if (vars != null)
            {
                // hold the name or leading part if name includes dot
                int dot = ref.indexOf('.');
                if (dot < 0) // no dot
                    vars.add(ref); // plain variable name : add it
                else if (dot > 0)
                    vars.add(ref.substring(0, dot)); // dotted variable name : add its leading part
            }
            return 0; // regular variable or literal
        }

        // already checked: ref.charAt(0) == '@'
        if (ref.equals("@clipboard"))
            return REFTYPE_ATCLIP;
        if (ref.equals("@now"))
            return REFTYPE_SPECIAL;
        return 0;
    }

    // add double-quotes to after/prior of str
    public static final String quote(String str)
    {
        if (str == null)
            return null;
        // Unlike quoteString, nothing is escaped; a lone double-quote character counts as already
        // quoted and is returned as is.
        if (str.startsWith("\"") && str.endsWith("\""))
            return str; // already has quotes
        return "\"" + str + "\"";
    }
    
    // collects the variable names used by an operand; returns the flags of the special references it uses
    public static int classifyOperand(String str, HashSet vars)
    {
        // For a rect the four coordinates are classified separately and their flags ORed, so (@now
        // 0 w h) returns REFTYPE_SPECIAL and adds w and h to vars. Numbers, and names with
        // unlisted suffixes, give null from nameOf and add nothing.
        FlatRect rect = parseRect(str);
        if (rect != null)
            return (0
                    | classifyRef(nameOf(rect.left), vars) 
                    | classifyRef(nameOf(rect.top), vars) 
                    | classifyRef(nameOf(rect.right), vars) 
                    | classifyRef(nameOf(rect.bottom), vars));
        return classifyRef(nameOf(str), vars);
    }

    /**
     Unescaping string: \\ becomes a back-slash, \n a line feed, \t a tab,
     and any other escaped character stands for itself.
     */
    public static String unescape(String str)
    {
        if (str == null || str.length() <= 0)
            return "";
        int len = str.length();
        StringBuilder buf = new StringBuilder(len);
        boolean isBack = false; // back-slash state in previous character
        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            // A back-slash only sets isBack and emits nothing, and the next character decides what
            // is appended: two back-slashes give one, \q gives q, and a trailing lone back-slash
            // is dropped.
            if (c == '\\')
            {
                if (isBack)
                {
                    buf.append('\\');
                    c = '\\';
                    isBack = false;
                }
                else
                {
                    isBack = true;
                    c = 0;
                }
            }
            else if (isBack)
            {
                // A quote after a back-slash is kept as a plain quote, the counterpart of what
                // quoteString writes.
                switch (c)
                {
                case '\\':
                case '"':
                    break;
                case 'n':
                    c = '\n';
                    break;
                case 't':
                    c = '\t';
                    break;
                }
                buf.append(c);
                isBack = false;
            }
            else
                buf.append(c);
        }
        return buf.toString();
    }

    // convert string to real
    public static final double toDouble(String str)
    {
        if (str == null)
            return 0;
        double val;
        try
        {
            val = Double.parseDouble(str);
        }
        catch (NumberFormatException exc)
        {
            val = 0;
        }
        // Null, text that Double.parseDouble rejects, and infinite or NaN results all become 0, so
        // callers never see a non-finite value.
        if (Double.isInfinite(val) || Double.isNaN(val))
            val = 0;
        return val;
    }

    // convert string to integer
    public static final int toInt(String str)
    {
        if (str == null)
            return 0;
        int val = 0;
        try
        {
            // Only plain decimal integers in int range parse; 1.5, 0x10 or 3000000000 leave 0.
            val = Integer.parseInt(str);
        }
        catch (NumberFormatException exc)
        {
        }
        return val;
    }

    // parses "(left top right bottom)" into a Rect
    public static final Rect toRect(String str)
    {
        // Requires the enclosing parentheses. Rect.unflattenFromString then expects four integers
        // separated by single spaces and returns null otherwise, so a rect with name coordinates
        // yields null.
        if (str != null && !str.isEmpty() && str.startsWith("(") && str.endsWith(")") && str.length() > 2)
            return Rect.unflattenFromString(str.substring(1, str.length() - 1));
        return null;
    }

    // removes the enclosing double-quotes, if any, and unescapes
    public static final String unquote(String str)
    {
        if (str == null)
            return "";
        // Quoted text loses its outer quotes before unescaping, and unquoted text is unescaped as
        // well; a lone quote character counts as both ends and gives empty text.
        if (str.startsWith("\"") && str.endsWith("\""))
        {
            int len = str.length();
            if (len <= 2) // just left and right quotes: this is empty
                return "";
            return unescape(str.substring(1, len - 1));
        }
        return unescape(str);
    }

    // formats a Rect as "(left top right bottom)"
    public static final String rectToString(Rect rect)
    {
        if (rect == null)
            return null;
        // flattenToString gives left top right bottom separated by spaces, so wrapping it in
        // parentheses yields the form toRect and parseRect read back.
        return "(" + rect.flattenToString() + ")";
    }

    // escapes str and encloses it in double-quotes
    public static final String quoteString(String str)
    {
        if (str == null)
            return null;
        // Escapes tab, line feed, quote and back-slash, the four cases unescape reverses, so
        // unquote(quoteString(s)) returns s; for example a"b becomes "a\"b" with outer quotes.
        StringBuilder buf = new StringBuilder(str.length());
        int len = str.length();
        for (int i = 0; i < len; i++)
        {
            char c = str.charAt(i);
            switch (c)
            {
            case '\t':
                buf.append("\\t");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '"':
                buf.append("\\\"");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            default:
                buf.append(c);
                break;
            }
        }
        return new StringBuilder("\"").append(buf.toString()).append('"').toString();
    }

    // numbers are decimal or hex integers, reals and exponents, with an optional type letter at the end
    public static int typeOf(String token)
    {
        if (token == null || token.isEmpty())
            return TYPE_NONE;
        // Names are tested first, so e1 or @now classify as names rather than numbers. Numbers
        // come next, then quoted strings, then rect literals, and anything else is invalid, such
        // as abc.foo or 1.2.3.
        if (isName(token))
            return TYPE_NAME;

        boolean isNumber = false;
        check:
        {
            if (token.length() == 0)
                break check;
            char[] chars = token.toCharArray();
            int i = 0, len = chars.length;
            // A leading minus is allowed for both the hex and the decimal forms.
            if (chars[i] == '-')
                ++i;
            // Hex needs a lowercase x after 0 and at least one hex digit: 0x1F and -0x1f are
            // numbers while 0x is not.
            if (i + 1 < len && chars[i] == '0' && chars[i + 1] == 'x')
            {
                i += 2;
                if (i == len) // only "0x" is not numeric
                    break check;
                for (; i < chars.length; ++i)
                {
                    char ch = chars[i];
                    if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'F'))
                        break check;
                }
                isNumber = true;
            }
            else
            {
                // int, real, or real with exp
                final int lim = len - 1; // the last character is checked separately
                boolean allowSigns = false, foundDigit = false, hasExp = false, hasDot = false;
                // The loop checks every character but the last: digits, at most one dot before any
                // exponent, one e after a digit, and a sign only right after e, which then
                // requires fresh digits. For 1e+5 the sign clears foundDigit and the final 5 is
                // accepted below.
                while (i < lim || (i < len && allowSigns && !foundDigit))
                {
                    char ch = chars[i];
                    if (ch >= '0' && ch <= '9')
                    {
                        foundDigit = true;
                        allowSigns = false;
                    }
                    else if (ch == '.')
                    {
                        if (hasDot || hasExp)
                            break check;
                        hasDot = true;
                    }
                    else if (ch == 'e' || ch == 'E')
                    {
                        if (hasExp || !foundDigit)
                            break check;
                        allowSigns = true; // a sign may follow the exp mark
                        hasExp = true;
                    }
                    else if (ch == '+' || ch == '-')
                    {
                        if (!allowSigns)
                            break check;
                        allowSigns = false;
                        foundDigit = false; // exp digits are still required
                    }
                    else
                        break check;
                    i++;
                }
                // The last character decides: a digit makes a number and a trailing e does not,
                // while d or f accepts 1.5f and l or L accepts 10L but not 1e5L. So 1e+ and 1. are
                // not numbers.
                if (i < chars.length)
                {
                    char ch = chars[i];
                    if (ch >= '0' && ch <= '9')
                        isNumber = true;
                    else if (ch == 'e' || ch == 'E')
                        isNumber = false; // exp mark without digits
                    else if (!allowSigns && (ch == 'd' || ch == 'D' || ch == 'f' || ch == 'F'))
                        isNumber = foundDigit; // real designation
                    else if ((ch == 'l' || ch == 'L') && foundDigit && !hasExp)
                        isNumber = true; // long designation
                }
                else
                    isNumber = !allowSigns && foundDigit;
            }
        }

        if (isNumber)
            return TYPE_NUMBER;
        // Strings need two characters, so a lone quote is invalid; only the first and last
        // characters are checked for quotes.
        if (token.length() >= 2)
        {
            if (token.startsWith("\"") && token.endsWith("\""))
                return TYPE_STRING;
            if (parseRect(token) != null)
                return TYPE_RECT;
        }
        return TYPE_INVALID;
    }

    public static String nameOf(String str)
    {
        if (str == null || str.length() == 0)
            return null;
        Matcher m = RefPatterns.matcher(str);
        if (m.matches())
            return m.group(1);
        return null; // reference syntax error
    }

    // kind of value a reference yields: 1 number, 2 rect, 3 string, 0 unknown
    public static int valueKind(String name)
    {
        if (name == null || name.length() == 0)
        {
            return 0;
        }
        else
        {
            Matcher matcher = RefPatterns.matcher(name);
            if (!matcher.matches())
                return 0;

            String suffix = matcher.group(2);
            // Any suffix decides on its own, ahead of the @ names: asrect gives 2, asstr, asdate
            // and astime give 3, and every other suffix, including the rect parts and length,
            // gives 1. So @now.asdate gives 3.
            if ((suffix != null) && (suffix.length() > 1))
            {
                String suffixName = suffix.substring(1);
                if (suffixName.equals("asrect"))
                {
                    return 2;
                }
                if ((suffixName.equals("asstr")) || (suffixName.equals("asdate")) || (suffixName
                        .equals("astime")))
                {
                    return 3;
                }
                return 1;
            }
            else
            {
                // Without a suffix only the listed @ names have a known kind; plain variables and
                // other @ names give 0.
                if ((name.charAt(0) == '@') && (name.length() > 1))
                {
                    String id = name.substring(1);
                    if ((id.equals("repeat")) || (id.equals("loop")) || (id.equals("lastif")) || (id.equals("laststep")) || (id
                            .equals("lastfinish")) || (id.equals("lasttime")) || (id.equals("rotation")) || (id.equals("cpuusage")) ||
                            (id.equals("now")) || (id.equals("start")))
                    {
                        return 1;
                    }
                    if ((id.equals("lastmatch")) || (id.equals("screen")))
                    {
                        return 2;
                    }
                    if ((id.equals("lastsw")) || (id.equals("labelmatch")) || (id.equals("lastocr")) || (id.equals("labelocr")))
                    {
                        return 3;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * True for any match of the name pattern, including @ names and names with a listed suffix.
     */
    public static boolean isName(String name)
    {
        if (name == null || name.length() == 0)
            return false;
        Matcher m = RefPatterns.matcher(name);
        return m.matches();
    }

    // checks whether name is a plain reference to variable, including rect element (without atref)
    public static boolean isPlainRef(String name)
    {
        if (name == null || name.length() == 0)
            return false;
        Matcher m = RefPatterns.matcher(name);
        if (m.matches() == false)
            return false;
        if (name.charAt(0) == '@' && name.length() > 1) // has atref
            return false;
        // Only rect-part suffixes keep a reference plain, so r.x is plain but r.asnum and r.length
        // are not.
        String suffix = m.group(2);
        if (suffix != null && suffix.length() > 1)
        {
            suffix = suffix.substring(1); // skip the dot
            if (suffix.equals("left") || suffix.equals("top") ||
                suffix.equals("right") || suffix.equals("bottom"))
                return true;
            if (suffix.equals("x") || suffix.equals("y") ||
                suffix.equals("width") || suffix.equals("height"))
                return true;
            return false;
        } // else
        return true;
    }

    // parses "[dst=]code:[ref [op [opref]]]" into result, or into a new line if result is null
    public static ScriptLine parse(ScriptLine result, String payload)
    {
        if (payload == null || payload.length() == 0)
            return null;
        
        // The first colon ends the code, so colons inside operands are kept; text without a colon
        // is rejected.
        int colon = payload.indexOf(':');
        if (colon < 0)
            return null;
        
        // Only the first '=' can be an assignment sign, and not when it is part of ==, !=, <=, >=
        // or ]=. For if:a == 3 the first '=' lies after the colon, so the check below drops it.
        int equalsSign = payload.indexOf('=');
        if (equalsSign > 0)
        {
            if (equalsSign + 1 < payload.length() &&
                payload.charAt(equalsSign + 1) == '=') // this is '=='
                equalsSign = -1; // non-assignment
            else
            {
                char prevCh = payload.charAt(equalsSign - 1);
                if (prevCh == '!' || prevCh == '<' || prevCh == '>' || prevCh == ']') // these are '!=', '<=', '>=' and ']='
                    equalsSign = -1; // non-assignment
            }
        }
        // destination(dst)
        String dst = null;
        // An '=' after the colon belongs to the operands, so a line whose first '=' follows
        // the colon has no destination.
        if (equalsSign >= colon)
            equalsSign = -1; // non-assignment
        // If the text before '=' is not a valid name, dst becomes null but equalsSign is kept, so
        // the code still starts after the '='; 1x=set:5 gives code set with no destination.
        if (equalsSign > 0)
        {
            dst = payload.substring(0, equalsSign).trim();
            // checking whether dst is a valid name
            if (!isName(dst)) // checking dst
                dst = null;
        }
        // process(code)
        String code = payload.substring(equalsSign + 1, colon);
        // The code is not trimmed, and a leading '=' at index 0 is dropped from it; an empty code,
        // as in :x or a=:x, rejects the line.
        if (code == null || code.length() <= 0)
            return null; // discard if no code precedes the colon
        // operands, if any, are separated by spaces
        // a quoted string or a parenthesized rect may contain spaces
        String ref = null, op = null, opref = null;
        do // breakable
        {
            // A colon at the very end leaves all three operands null.
            if (colon >= payload.length() - 1) // no operand : 'ref', 'op', and 'opref' are all null
                break;
            int cur = colon + 1;
            if (cur < 0 || cur >= payload.length())
                break; // invalid: syntax error

            // Up to three operands are taken, and any text after the third is ignored.
            String operands[] = new String[3];
            for (int i = 0; i < operands.length; i++)
                operands[i] = null;
            
            // split the operands
            for (int i = 0; i < operands.length; i++)
            {
                // skip blanks
                do
                {
                    // Only spaces are skipped between operands; tabs become part of a token.
                    if (cur >= payload.length())
                        break;
                    char ch = payload.charAt(cur);
                    if (ch != ' ')
                        break;
                    cur++;
                } while (cur < payload.length());
                if (cur >= payload.length()) // reached the end of the string
                    break;
                int next;
                char ch = payload.charAt(cur);
                // A quoted operand ends at the first quote not escaped by a back-slash, so spaces
                // and escaped quotes stay inside; if none is found, next reaches the end and the
                // rest is taken.
                if (ch == '\"') // str
                {
                    // search up to the closing quote
                    next = cur + 1;
                    boolean isBack = false; // back-slash state in previous character
                    while (next < payload.length())
                    {
                        ch = payload.charAt(next);
                        if (ch == '\\')
                        {
                            if (isBack)
                                isBack = false;
                            else
                                isBack = true;
                        }
                        else if (isBack)
                            isBack = false;
                        else if (ch == '\"')
                            break;
                        next++;
                    }
                }
                else if (ch == '(') // rect
                {
                    // search up to the close parenthesis
                    next = payload.indexOf(')', cur + 1);
                }
                else
                {
                    // A plain token ends just before the next space, and next then points at its
                    // last character so the substring below includes it.
                    next = payload.indexOf(' ', cur + 1);
                    if (next > 0)
                        next--; // back up to the last character before the blank
                }
                // An unclosed rect, or a final plain token with no following space, takes the rest
                // of the text.
                if (next < 0) // no terminator found
                {
                    operands[i] = payload.substring(cur); // take all the remaining part
                    break;
                }
                if (next >= payload.length()) // reached the end of the range : take all
                {
                    operands[i] = payload.substring(cur); // take all as operand and break
                    break;
                }
                // A quoted or rect operand ends at its closing character even without a following
                // space, so "a"b splits into "a" and b.
                operands[i] = payload.substring(cur, next + 1); // including close-parenthesis or '"'
                cur = next + 1; // beyond close-parenthesis or '"'
            }
            if (operands == null)
                break; // invalid: syntax error
            // op is set only with ref, and opref only with op, matching the order in which
            // operands are filled.
            if (operands[0] != null)
            {
                ref = operands[0];
                if (operands[1] != null)
                {
                    op = operands[1];
                    opref = operands[2];
                }
            }
        } // breakable
        while (false);
        // allocate and init the product
        if (result != null)
            result.init(code, dst, ref, op, opref);
        else
            result = new ScriptLine(code, dst, ref, op, opref);
        return result;
    }

    /**
     * Removes enclosing quotes like unquote but does not unescape, so escape sequences stay as
     * written.
     */
    public static final String stripQuotes(String label)
    {
        if (label == null)
            return "";
        if (label.startsWith("\"") && label.endsWith("\""))
        {
            int len = label.length();
            if (len <= 2) // just left and right quotes: this is empty
                return "";
            return label.substring(1, len - 1);
        }
        else
            return label;
    }
    
    // resolve the name references and rects of ref and opref with the given values
    public final void resolve(HashMap<String, String> values, HashSet<String> vars)
    {
        // Clearing first means nothing from an earlier resolve survives, even when values is null.
        resolvedOpref = null;
        resolvedRef = null;

        resolvedRefType = 0;
        resolvedOprefType = 0;

        if (values == null)
            return;

        // refType is TYPE_RECT only when parseRect succeeded in typeOf, so rect is not null here.
        // Each coordinate becomes an integer, and missing names become 0 without stopping
        // resolution: (x 0 w 10) with x = 5 and w = 3.9 gives (5 0 3 10). The resolved type stays
        // 0.
        if (refType == TYPE_RECT)
        {
            FlatRect rect = parseRect(ref);
            rect.resolve(values, vars);
            resolvedRef = rect.toRectString();
        }
        else if (refType == TYPE_NAME)
        {
            // A missing variable gives a null resolvedRef and type TYPE_NONE. Numbers, strings and
            // invalid operands are not resolved here and keep a null resolved value.
            resolvedRef = resolveValue(ref, values, vars);
            resolvedRefType = typeOf(resolvedRef);
            if (resolvedRefType == TYPE_NAME)
                resolvedRefType = TYPE_STRING; // a resolved value looking like a name is taken as a string
        }
        
        // The second operand follows the same rules as ref.
        if (oprefType == TYPE_RECT)
        {
            FlatRect rect = parseRect(opref);
            rect.resolve(values, vars);
            resolvedOpref = rect.toRectString();
        }
        else if (oprefType == TYPE_NAME)
        {
            resolvedOpref = resolveValue(opref, values, vars);
            resolvedOprefType = typeOf(resolvedOpref);
            if (resolvedOprefType == TYPE_NAME)
                resolvedOprefType = TYPE_STRING; // a resolved value looking like a name is taken as a string
        }
    }

    // copies argument into this object
    public final void copyFrom(ScriptLine src)
    {
        // Types are copied rather than recomputed with typeOf, so they match the copied text as
        // long as src was filled through init.
        code = src.code;
        dst = src.dst;
        ref = src.ref;
        op = src.op;
        opref = src.opref;
        refType = src.refType;
        oprefType = src.oprefType;
        // order and resolved values are not copied
    }

    // init this object
    public final void init(String thatCode, String thatDst, String thatRef, String thatOp, String thatOpref)
    {
        // Types are recomputed from the new operands, while order and resolved values are left
        // untouched.
        code = thatCode;
        dst = thatDst;
        ref = thatRef;
        op = thatOp;
        opref = thatOpref;
        refType = typeOf(ref);
        oprefType = typeOf(opref);
    }
    
    public final boolean assignDst
        (String value,
         HashMap<String, String> values, HashSet<String> vars)
    {
        // A line without a destination fails in assignValue, since a null name yields no matcher,
        // and values is left unchanged.
        return assignValue(dst, value, values, vars);
    }
    
    // NOTE: compareTo imposes orderings that are inconsistent with equals
    @Override
    public final int compareTo(Object object)
    {
        ScriptLine labelToCompare = (ScriptLine)object;
        if (labelToCompare == null)
            return 0; // same
        // Sorts ascending by order.
        return order - labelToCompare.order;
    }

    // constructs text to be stored in a spec
    public final String toSpecString()
    {
        // Rebuilds text in the form parse reads, joining operands with single spaces: dst x, code
        // add, ref x and op 1 give x=add:x 1.
        if (code == null)
            return null;
        StringBuilder buf;
        if (dst != null)
        {
            buf = new StringBuilder(dst);
            buf.append('=');
            buf.append(code);
            buf.append(':');
        }
        else
        {
            buf = new StringBuilder(code);
            buf.append(':');
        }
        if (ref != null)
            buf.append(ref);
        if (op != null)
        {
            buf.append(' ');
            buf.append(op);
        }
        if (opref != null)
        {
            buf.append(' ');
            buf.append(opref);
        }
        return buf.toString();
    }
    
    // constructs operand string (ref, op, opref)
    public final String toOperandString()
    {
        // A space is inserted only before an op or opref of one character, so ref a, op + and
        // opref 10 give a +10; longer parts are appended with no separator.
        if (code == null || ref == null)
            return null;
        StringBuilder buf = new StringBuilder(ref);
        if (op != null)
        {
            if (op.length() <= 1) // add space
                buf.append(" ");
            buf.append(op);
        }
        if (opref != null)
        {
            if (opref.length() <= 1) // add space
                buf.append(" ");
            buf.append(opref);
        }
        return buf.toString();
    }
    
    // opref, or its resolved value for a name reference or a resolved rect
    public final String getOpRef()
    {
        // For a name operand the resolved value is returned even when it is null, so resolve must
        // run first; a rect falls back to its literal text until resolve has run.
        return (oprefType == TYPE_NAME || (oprefType == TYPE_RECT && resolvedOpref != null)) ? resolvedOpref : opref;
    }

    // ref, or its resolved value for a name reference or a resolved rect
    public final String getRef()
    {
        // Same choice as getOpRef, made for the first operand.
        return (refType == TYPE_NAME || (refType == TYPE_RECT && resolvedRef != null)) ? resolvedRef : ref;
    }

    /**
     refType, or the type of the resolved value if ref is a name reference
     */
    public final int effectiveRefType()
    {
        // Before resolve, or when the variable is missing, a name operand reports 0; a rect
        // operand keeps TYPE_RECT.
        return (refType == TYPE_NAME) ? resolvedRefType : refType;
    }

    /**
     * Debug text listing each field, with operand types in parentheses and, for name operands, the
     * resolved value and its type; the opref part appears only when op is set.
     */
    @Override
    public final String toString()
    {
        return (code == null ? "(null code)" : "code:" + code) +
               (dst == null ? " (null dst)" : " dst:" + dst) +
               (ref == null ? " (null ref)" : " ref:" + ref +
                                              "(" + refType +
                                              ((refType != TYPE_NAME) ? "" : (":" + resolvedRef + "(type" + resolvedRefType + ")")) +
                                              ")") +
            (op == null ? " (null op)" : " op:" +
             op +
             (opref == null ? " (null opref)" : " opref:" + opref +
              "(" + oprefType +
              ((oprefType != TYPE_NAME) ? "" : (":" + resolvedOpref + "(type" + resolvedOprefType + ")")) +
              ")"));
    }

    /**
     * Leaves every field null or 0, so the types read as TYPE_NONE until init or copyFrom sets
     * them.
     */
    public ScriptLine()
    {
    }
    
    // rect whose four coordinates may each be a number or a variable name
    public static final class FlatRect
    {
        /**
         * Each coordinate holds integer text or a variable name, possibly with a suffix; all four
         * are null after the no-argument constructor.
         */
        public String left = null;
        public String top = null;
        public String right = null;
        public String bottom = null;

        public FlatRect()
        {

        }

        /**
         * Coordinates taken from a Rect are always integer text.
         */
        public FlatRect(Rect rect)
        {
            left = String.valueOf(rect.left);
            top = String.valueOf(rect.top);
            right = String.valueOf(rect.right);
            bottom = String.valueOf(rect.bottom);
        }

        public FlatRect(String left, String top, String right, String bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
        
        // true if this is (0 0 right bottom)
        public final boolean matches2(String right, String bottom)
        {
            // Left and top must be the exact text 0, so 00 or -0 fail. Right and bottom are
            // compared as text, with null matching only null, so (0 0 w h) matches w and h, but (0
            // 0 100 50) does not match 100.0 and 50.
            if (left == null || !"0".equals(left) || top == null || !"0".equals(top) ||
                (right == null && this.right != null) || (right != null && (this.right == null || !right.equals(this.right))) ||
                (bottom == null && this.bottom != null) ||
                (bottom != null && (this.bottom == null || !bottom.equals(this.bottom))))
                return false;
            return true;
        }
        
        public final String toRectString()
        {
            // Null coordinates appear as the word null in the text.
            return new StringBuilder(32)
                .append('(')
                .append(left)
                .append(' ')
                .append(top)
                .append(' ')
                .append(right)
                .append(' ')
                .append(bottom)
                .append(')')
                .toString();
        }

        public final Rect toRect()
        {
            // The text is never null and always longer than two characters;
            // Rect.unflattenFromString returns null if any coordinate is a name rather than an
            // integer.
            String str = toRectString();
            if (str == null || str.length() < 2)
                return null;
            // converting to rect
            return Rect.unflattenFromString(str.substring(1, str.length() - 1));
        }

        // replaces non-numeric coordinates with 0, 0, width and height
        public final void fillDefaults(int width, int height)
        {
            // Names and nulls become defaults while numbers, even decimal ones, stay: (a 5 w 100)
            // with 1080 and 1920 becomes (0 5 1080 100).
            if (typeOf(left) != TYPE_NUMBER)
                left = String.valueOf(0);
            if (typeOf(top) != TYPE_NUMBER)
                top = String.valueOf(0);
            if (typeOf(right) != TYPE_NUMBER)
                right = String.valueOf(width);
            if (typeOf(bottom) != TYPE_NUMBER)
                bottom = String.valueOf(height);
        }

        // resolve labels. return false if some are unresolved
        public final boolean resolve(HashMap<String, String> data, HashSet<String> vars)
        {
            // Each coordinate goes through resolveValue, so numbers pass unchanged and names are
            // looked up and recorded in vars, and is then truncated to int. A missing name sets ok
            // to false and leaves that coordinate 0. With r = (0 0 100 50), a left of r.x becomes
            // 50.
            boolean ok = true;
            String value;

            value = resolveValue(left, data, vars);
            if (value == null) // unresolved
                ok = false;
            left = String.valueOf((int)toDouble(value));
            value = resolveValue(top, data, vars);
            if (value == null) // unresolved
                ok = false;
            top = String.valueOf((int)toDouble(value));
            value = resolveValue(right, data, vars);
            if (value == null) // unresolved
                ok = false;
            right = String.valueOf((int)toDouble(value));
            value = resolveValue(bottom, data, vars);
            if (value == null) // unresolved
                ok = false;
            bottom = String.valueOf((int)toDouble(value));
            return ok;
        }

        @Override
        public final boolean equals(Object obj)
        {
            if (this == obj) return true;
            // Requires the exact class and compares each coordinate as text, so 01 and 1 are
            // unequal; hashCode below combines the same four fields to stay consistent.
            if (obj == null || obj.getClass() != FlatRect.class) return false;
            FlatRect that = (FlatRect)obj;
            if (left != null ? !left.equals(that.left) : that.left != null)
                return false;
            if (top != null ? !top.equals(that.top) : that.top != null)
                return false;
            if (right != null ? !right.equals(that.right) : that.right != null)
                return false;
            return bottom != null ? bottom.equals(that.bottom) : that.bottom == null;
        }

        @Override
        public final int hashCode()
        {
            int hash = left != null ? left.hashCode() : 0;
            hash = 31 * hash + (top != null ? top.hashCode() : 0);
            hash = 31 * hash + (right != null ? right.hashCode() : 0);
            hash = 31 * hash + (bottom != null ? bottom.hashCode() : 0);
            return hash;
        }
    }

    /**
     * NAME_PATTERN serves every name helper above, and RECT_PATTERN serves parseRect for rect
     * literals.
     */
    public static final class RefPatterns
    {
        // a name, optionally with a leading '@' and one of the listed suffixes
        public static final Pattern NAME_PATTERN
            = Pattern.compile("^([A-Za-z_@][A-Za-z0-9_]*)(\\.left|\\.top|\\.right|\\.bottom|\\.width|\\.height|\\.x|\\.y|\\.length|\\.asnum|\\.asint|\\.asrect|\\.asstr|\\.asdate|\\.astime)?$");
        // matches (XXX XXX XXX XXX) where each XXX is an integer or a name that may contain dots
        public static final Pattern RECT_PATTERN = Pattern.compile
            ("\\((-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) (-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) (-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*) (-?\\d+|[A-Za-z_@][A-Za-z0-9_\\.]*)\\)");

        /**
         * Returns null for a null target, which resolveValue and assignValue test for; nameOf,
         * valueKind, isName and isPlainRef rule out null before calling.
         */
        public static Matcher matcher(String target)
        {
            if (target == null)
                return null;
            return NAME_PATTERN.matcher(target);
        }
    }
}
