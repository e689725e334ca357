/*
 * Checks that ReminderTextFormatter.findSpans returns its holders so that each one's offsets
 * assume the earlier replacements have already been made. The test copies the text and applies
 * every SpanStyler replacement in list order, then reads each holder's start and end from the
 * finished text. "#work" and "#home" lose their '#' and are styled. "home" also gets a background
 * colour span because it is the one label passed in. "#unfinished" is left as it was.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.style.BackgroundColorSpan;

import com.obvero.reminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.labelspans.SpanHolder;
import app.labelspans.SpanStyler;
import app.model.LabelItem;

/**
 * The label spans of a reminder text, applied in order the way the editor applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTextFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void labelsLoseTheirCharAndLaterSpansCountTheEarlierReplacements() {
        ArrayList<LabelItem> labels = new ArrayList<>();
        labels.add(new LabelItem("home", "#FF0000"));
        String text = "Call #work then #home and #unfinished";
        ArrayList<SpanHolder> spans = new ReminderTextFormatter(context).findSpans(text, R.style.LabelTextAppearance, labels);

        StringBuilder shown = new StringBuilder(text);
        ArrayList<String> styled = new ArrayList<>();
        // Order matters here. Removing the '#' of "#work" at 5 shortens the text by one, so
        // "#home", which starts at 16 in the input, must be replaced at 15..20 to yield "home" at
        // 15..19.
        for (SpanHolder holder : spans) {
            if (holder.getSpan() instanceof SpanStyler) {
                shown.replace(holder.getReplaceStart(), holder.getReplaceEnd(), holder.getReplacement());
            }
        }
        // The second pass reads every range from the finished text, where "home" sits at 15..19.
        for (SpanHolder holder : spans) {
            if (holder.getSpan() instanceof SpanStyler) {
                styled.add(shown.substring(holder.getStart(), holder.getEnd()));
            } else {
                // Any holder that is not a SpanStyler must be the background colour span of the
                // listed label.
                assertTrue(holder.getSpan() instanceof BackgroundColorSpan);
                assertEquals("home", shown.substring(holder.getStart(), holder.getEnd()));
            }
        }
        assertEquals("Call work then home and #unfinished", shown.toString());
        assertEquals("[work, home]", styled.toString());
        // Three holders: two styler spans and one background span for "home".
        assertEquals(3, spans.size());
    }
}
