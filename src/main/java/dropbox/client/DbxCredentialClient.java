/*
 * Builds the client's auth from a request config and a credential. The public constructor passes
 * fixed defaults: x4.d_2.e as the host, with null for the user id and path root. The nested auth
 * subclass rejects a null credential and overrides the header, check and refresh hooks of d_2.
 */
package dropbox.client;

import com.dropbox.core.DbxException;

import java.util.List;

import dropbox.client.d_2;

public class DbxCredentialClient extends DbxClientBase {
    public DbxCredentialClient(x4.e_2 requestConfig, b5.a_2 credential) {
        this(requestConfig, credential, x4.d_2.e, null, null);
    }

    private DbxCredentialClient(x4.e_2 requestConfig, b5.a_2 credential, x4.d_2 host, String userId, j5.a_2 pathRoot) {
        super(new CredentialAuth(requestConfig, credential, host, userId, pathRoot));
    }

    private static final class CredentialAuth extends d_2 {
        private final b5.a_2 credential;

        CredentialAuth(x4.e_2 requestConfig, b5.a_2 credential, x4.d_2 host, String userId, j5.a_2 pathRoot) {
            super(requestConfig, host, userId, pathRoot);
            // The superclass constructor has already run by this point, so a null credential fails
            // here with an exception named "credential".
            if (credential == null) {
                throw new NullPointerException("credential");
            } else {
                this.credential = credential;
            }
        }

        @Override
        protected void b(List headers) {
            com.dropbox.core.c_2.v(headers);
            com.dropbox.core.c_2.a(headers, this.credential.g());
        }

        @Override
        public boolean c() {
            return this.credential.i() != null;
        }

        @Override
        public boolean k() {
            return this.c() && this.credential.a();
        }

        /**
         * Calls credential.j(h()) first, so the value built afterwards uses the credential's state
         * after that call. The second argument is (credential.h() - now in ms) / 1000; for
         * example, 90,000 ms ahead gives 90.
         */
        @Override
        public b5.c_2 l() throws DbxException {
            this.credential.j(this.h());
            return new b5.c_2(this.credential.g(), (this.credential.h() - System.currentTimeMillis()) / 1000L);
        }
    }
}
