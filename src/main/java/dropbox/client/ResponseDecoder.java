/*
 * Decodes a response body by handing the stream to whatever serializer the subclass returns.
 */
package dropbox.client;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;

import x4.f_2;

public abstract class ResponseDecoder {

    public abstract f_2 getSerializer()
            throws DbxException;

    public Object decode(InputStream body)
            throws DbxException, IOException {
        return this.getSerializer().f(body);
    }
}
