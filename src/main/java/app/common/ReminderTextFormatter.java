package app.common;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import java.util.ArrayList;

import app.labelspans.SpanHolder;
import app.labelspans.SpanStyler;
import app.model.LabelItem;

/**
 * Styles the labels of a reminder text. A label is written as the label char and its name,
 * followed by a blank ("#work "); it is shown as the styled name, on its colour when it has one.
 */
public class ReminderTextFormatter {

    private final Context context;
    private final char labelChar;

    public ReminderTextFormatter(Context context) {
        this.context = context;
        this.labelChar = new ReminderPreferences(context).getLabelChar();
    }

    /**
     * The spans of the labels written in text, in text order. Each label gives a SpanStyler whose
     * replacement drops the label char; the positions count the replacements before it as done.
     * A label of the given list that has a colour also gets a colour span (no replacement).
     */
    public ArrayList<SpanHolder> findSpans(String text, int appearance, ArrayList<LabelItem> labels) {
        ArrayList<SpanHolder> spans = new ArrayList<>();
        int removed = 0;
        for (int i = text.indexOf(labelChar); i >= 0; i = text.indexOf(labelChar, i + 1)) {
            int end = i + 1;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            if ((i > 0 && !Character.isWhitespace(text.charAt(i - 1))) || end == i + 1 || end == text.length()) {
                continue;
            }
            String name = text.substring(i + 1, end);
            int start = i - removed;
            int nameEnd = start + name.length();
            spans.add(new SpanHolder(new SpanStyler(context, appearance), start, nameEnd, start, end - removed, name));
            Object colorSpan = createColorSpan(name, labels);
            if (colorSpan != null) {
                spans.add(new SpanHolder(colorSpan, start, nameEnd, start, start, ""));
            }
            removed++;
        }
        return spans;
    }

    /** The names of the labels, styled, separated by blanks. */
    public CharSequence formatLabels(ArrayList<LabelItem> labels, int appearance) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (LabelItem label : labels) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            int start = builder.length();
            builder.append(label.getName());
            builder.setSpan(new SpanStyler(context, appearance), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Object colorSpan = createColorSpan(label.getName(), labels);
            if (colorSpan != null) {
                builder.setSpan(colorSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private Object createColorSpan(String name, ArrayList<LabelItem> labels) {
        if (labels == null) {
            return null;
        }
        for (LabelItem label : labels) {
            if (label != null && name.equals(label.getName()) && label.getColor() != null && label.getColor().length() > 0) {
                try {
                    return new BackgroundColorSpan(Color.parseColor(label.getColor()));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
