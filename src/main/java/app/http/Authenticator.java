/*
 * Defines a callback that takes a route and the response that challenged it and returns a request
 * to retry with; two ready-made implementations are exposed as constants.
 */
package app.http;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.authenticator.JavaNetAuthenticator;

public interface Authenticator {
    public static final Companion Companion = new Companion();
    public static final Authenticator NONE = new Companion.AuthenticatorNone();
    /**
     * Wraps the library's system-based authenticator through a method reference to its
     * authenticate method.
     */
    public static final Authenticator JAVA_NET_AUTHENTICATOR = new JavaNetAuthenticator()::authenticate;

    final class Companion {
        private Companion() {
        }

        private static final class AuthenticatorNone implements Authenticator {
            public AuthenticatorNone() {
            }

            @Override
            public Request authenticate(Route route, Response response) {
                // Returning null means no follow-up request is supplied.
                return null;
            }
        }
    }

    Request authenticate(Route route, Response response) throws IOException;
}
