package app.http;

public interface Authenticator {
    public static final Companion Companion = new Companion();
    public static final Authenticator NONE = new Companion.a_3();
    public static final Authenticator c = new p5.a_2(null, 1, null);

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

    Request authenticate(Route route, Response response);
}
