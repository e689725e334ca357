package app.labelspans;

/**
 * A span found in a text: where it goes, and for a label the text part that it replaces (the
 * label char and name) with the text that stands there instead (the name).
 */
public class SpanHolder {

    private final Object span;
    private final int start;
    private final int end;
    private final int replaceStart;
    private final int replaceEnd;
    private final String replacement;

    public SpanHolder(Object span, int start, int end, int replaceStart, int replaceEnd, String replacement) {
        this.span = span;
        this.start = start;
        this.end = end;
        this.replaceStart = replaceStart;
        this.replaceEnd = replaceEnd;
        this.replacement = replacement;
    }

    public Object getSpan() {
        return span;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getReplaceStart() {
        return replaceStart;
    }

    public int getReplaceEnd() {
        return replaceEnd;
    }

    public String getReplacement() {
        return replacement;
    }
}
