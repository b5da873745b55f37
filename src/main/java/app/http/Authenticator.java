package app.http;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.authenticator.JavaNetAuthenticator;

public interface Authenticator {
    public static final Companion Companion = new Companion();
    public static final Authenticator NONE = new Companion.a_3();
    public static final Authenticator c = new JavaNetAuthenticator()::authenticate;

    final class Companion {
        private Companion() {
        }

        private static final class a_3 implements Authenticator {
            public a_3() {
            }

            @Override
            public Request authenticate(Route route, Response response) {
                return null;
            }
        }
    }

    Request authenticate(Route route, Response response) throws IOException;
}
