/*
 * Renders a small inline markup into styled Android text. format splits the input on the bracket,
 * bar and hash characters and runs a state machine over the pieces. An opening bracket starts a
 * segment, '|' switches to collecting the reading, and '#' switches to collecting the tag. A
 * closing bracket hands the chosen text and the tag to appendSegment, which turns tag words into
 * underline, color and style spans. hasReading runs the same state machine without building text,
 * to tell whether any closed segment carries a reading.
 */
package com.brivonor.jvocab.romaji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.brivonor.jvocab.R;

import java.util.StringTokenizer;

public class MarkupFormatter {
    /**
     * Tag numbers 1 through 8 pick an entry here one-based, so a tag word "3" uses
     * R.color.color_3.
     */
    public static final int[] COLORS = new int[] { R.color.color_1, R.color.color_2, R.color.color_3, R.color.color_4, R.color.color_5, R.color.color_6, R.color.color_7, R.color.color_8 };
    /**
     * Scans tag words in order and returns the resolved color of the first one that parses to a
     * number from 1 to COLORS.length. Non-numeric words and out-of-range numbers such as "0" or
     * "9" are skipped. A result of 0 means no color span is applied.
     */
    private static int colorFor(final Context context, final String[] args) {
        if (context == null || args == null) {
            return 0;
        }
        final Resources res = context.getResources();
        if (res == null) {
            return 0;
        }
        for (final String arg : args) {
            if (arg != null) {
                final int number = Strings.parseIntOrZero(arg);
                if (number != 0) {
                    if (number > 0 && number <= COLORS.length) {
                        return res.getColor(COLORS[number - 1]);
                    }
                }
            }
        }
        return 0;
    }
    // Segments look like {text|reading#tags} or <text|reading#tags>; everything else is copied as is.
    public static CharSequence format(final Context context, final String formatString, final boolean showReading) {
        if (formatString == null) {
            return "";
        }
        // Delimiters come back as their own tokens, so each run of text between two markup
        // characters arrives as a single token.
        final StringTokenizer tokenizer = new StringTokenizer(formatString, "{<|#>}", true);
        final SpannableStringBuilder ret = new SpannableStringBuilder();
        // The segment's state lives in these locals, and all of it resets when the segment closes.
        String tag = null;
        String reading = null;
        String ruby = null;
        boolean isTag = false;
        boolean isReading = false;
        boolean isRuby = false;
        while (tokenizer.hasMoreElements()) {
            final String s = tokenizer.nextToken();
            if (s == null) {
                continue;
            }
            if (s.equals("")) {
                continue;
            }
            // A '{' may be closed by '>' and the reverse, since both pairs are handled alike. A
            // second opening bracket inside a segment keeps the text already collected.
            if (s.equals("{") || s.equals("<")) {
                isRuby = true;
            }
            else if (s.equals("}") || s.equals(">")) {
                // A closing bracket outside any segment is dropped. A segment still open at the
                // end of input produces no output.
                if (isRuby) {
                    String toAppend;
                    // Example: "{hon|book#2 b}" appends "book" when showReading is true and "hon"
                    // otherwise, in the second COLORS entry and bold. If the chosen text is null,
                    // as for "{|book}" with showReading false, appendSegment appends nothing.
                    if (showReading && reading != null && !reading.equals("")) {
                        toAppend = reading;
                    }
                    else {
                        toAppend = ruby;
                    }
                    appendSegment(context, ret, toAppend, tag);
                    tag = null;
                    reading = ruby = null;
                    isTag = isReading = isRuby = false;
                }
            }
            else if (isRuby && s.equals("|")) {
                isReading = true;
            }
            else if (isRuby && s.equals("#")) {
                isTag = true;
            }
            else if (isTag) {
                tag = s;
            }
            else if (isReading) {
                reading = s;
            }
            else if (isRuby) {
                ruby = s;
            }
            else {
                ret.append(s);
            }
        }
        return ret;
    }
    /**
     * Appends the segment first, then lays color and style spans from start to the new end, so
     * they cover the whole segment, underlined parts included.
     */
    private static void appendSegment(final Context context, final SpannableStringBuilder ret, final String segment, final String tag) {
        if (ret == null || segment == null) {
            return;
        }
        if (tag == null || tag.equals("")) {
            ret.append(segment);
            return;
        }
        // Tag words are split on single spaces. Two spaces in a row give an empty word, which
        // matches no tag and no color.
        final String[] args = tag.split(" ");
        if (args == null) {
            ret.append(segment);
            return;
        }
        final int start = ret.length();
        if (hasTag(args, "okurigana", "o")) {
            // Text inside parentheses is underlined.
            boolean isOkurigana = false;
            // Parentheses are dropped from the output. For example "to(ru)" appends "toru" with
            // only "ru" underlined, and an unclosed "(" underlines the rest of the segment.
            final StringTokenizer tokenizer = new StringTokenizer(segment, "()", true);
            while (tokenizer.hasMoreElements()) {
                final String current = tokenizer.nextToken();
                if (current.equals("(")) {
                    isOkurigana = true;
                }
                else if (current.equals(")")) {
                    isOkurigana = false;
                }
                else {
                    ret.append(current);
                    if (isOkurigana) {
                        // Text appended right after is not covered.
                        ret.setSpan(new UnderlineSpan(), ret.length() - current.length(), ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        else {
            ret.append(segment);
        }
        final int color = colorFor(context, args);
        if (color != 0) {
            ret.setSpan(new ForegroundColorSpan(color), start, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final boolean isItalic = hasTag(args, "italic", "i");
        final boolean isBold = hasTag(args, "bold", "b");
        int style;
        if (isItalic && isBold) {
            style = Typeface.BOLD_ITALIC;
        }
        else if (isBold) {
            style = Typeface.BOLD;
        }
        else if (isItalic) {
            style = Typeface.ITALIC;
        }
        else {
            style = Typeface.NORMAL;
        }
        if (style != Typeface.NORMAL) {
            ret.setSpan(new StyleSpan(style), start, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    /**
     * Returns true at the first closed segment with non-empty text after '|'. Tokens after '#' are
     * ignored, and an unclosed final segment is not counted. "{hon#1}" gives false and
     * "{hon|book}" gives true.
     */
    public static boolean hasReading(final String formatString) {
        if (formatString == null) {
            return false;
        }
        final StringTokenizer tokenizer = new StringTokenizer(formatString, "{<|#>}", true);
        String reading = "";
        boolean isTag = false;
        boolean isReading = false;
        boolean isRuby = false;
        while (tokenizer.hasMoreElements()) {
            final String s = tokenizer.nextToken();
            if (s == null) {
                continue;
            }
            if (s.equals("")) {
                continue;
            }
            if (s.equals("{") || s.equals("<")) {
                isRuby = true;
            }
            else if (s.equals("}") || s.equals(">")) {
                if (isRuby) {
                    if (reading != null && !reading.equals("")) {
                        return true;
                    }
                    reading = "";
                    isTag = isReading = isRuby = false;
                }
            }
            else if (isRuby && s.equals("|")) {
                isReading = true;
            }
            else if (isRuby && s.equals("#")) {
                isTag = true;
            }
            else if (!isTag) {
                if (isReading) {
                    reading = s;
                }
            }
        }
        return false;
    }
    /**
     * A word matches if it equals the full name ignoring case, or begins with the short form
     * case-sensitively. So "b", "bold", "Bold" and "big" all count as bold, while "B" does not.
     */
    private static boolean hasTag(final String[] args, final String tag, final String shortTag) {
        if (args == null || tag == null) {
            return false;
        }
        for (final String arg : args) {
            if (arg.compareToIgnoreCase(tag) == 0) {
                return true;
            }
            if (arg.startsWith(shortTag)) {
                return true;
            }
        }
        return false;
    }
}
