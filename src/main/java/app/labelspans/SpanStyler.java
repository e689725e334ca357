package app.labelspans;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

/**
 * The span that marks a label in a reminder text, drawn in the given text appearance.
 */
public class SpanStyler extends TextAppearanceSpan {

    public SpanStyler(Context context, int appearance) {
        super(context, appearance);
    }
}
