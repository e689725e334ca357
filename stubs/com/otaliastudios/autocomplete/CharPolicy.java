/*
 * Stand-in for com.otaliastudios:autocomplete (not served), see Autocomplete. A query is the word
 * after the trigger char, when the char starts a word and the cursor stands in that word.
 */
package com.otaliastudios.autocomplete;

import android.text.Spannable;
import android.text.Spanned;

public class CharPolicy {

    private final char trigger;

    public CharPolicy(char trigger) {
        this.trigger = trigger;
    }

    /** Finds the query at the cursor and marks it in the text; null (and no mark) when there is none. */
    int[] markQuery(Spannable text, int cursor) {
        for (QueryMark mark : text.getSpans(0, text.length(), QueryMark.class)) {
            text.removeSpan(mark);
        }
        for (int i = cursor - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                return null;
            }
            if (c == trigger) {
                if (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
                    return null;
                }
                text.setSpan(new QueryMark(), i + 1, cursor, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                return new int[]{i + 1, cursor};
            }
        }
        return null;
    }

    /** The start and end of the query that is marked in the text, or null. */
    public static int[] getQueryRange(Spannable text) {
        QueryMark[] marks = text.getSpans(0, text.length(), QueryMark.class);
        if (marks.length == 0) {
            return null;
        }
        return new int[]{text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])};
    }

    private static class QueryMark {
    }
}
