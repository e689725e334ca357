/*
 * Turns an optional start and length into HTTP Range headers. With no start, the result is an
 * empty list; with only a start, the range is open-ended, for example bytes=100-.
 */
package dropbox.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RangeDownloadBase {
    private Long rangeStart = null;
    private Long rangeLength = null;

    protected RangeDownloadBase() {
    }

    protected List<a5.a_2.a_3> buildRangeHeaders() {
        if (this.rangeStart == null) {
            return Collections.emptyList();
        } else {
            ArrayList<a5.a_2.a_3> headers = new ArrayList();
            String rangeHeaderValue = String.format("bytes=%d-", this.rangeStart);
            if (this.rangeLength != null) {
                // The end is inclusive, hence the -1: start 100 with length 50 gives
                // bytes=100-149.
                rangeHeaderValue = rangeHeaderValue + Long.toString(this.rangeStart + this.rangeLength - 1L);
            }

            headers.add(new a5.a_2.a_3("Range", rangeHeaderValue));
            return headers;
        }
    }
}
