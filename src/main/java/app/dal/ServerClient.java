/*
 * Sends HTTP requests to a set of servers through one shared OkHttp client and picks which server
 * to use. Every request goes through executeRequest, which first notifies the app, clears pending
 * screen timer events and checks for user cancellation, then returns the body bytes, or marker
 * text on failure or cancellation. selectHost keeps the host in currentHost, which is persisted
 * through AppUtils, and replaces it with a random reachable login host when it is empty or a login
 * host fails its test. A host test is a request that the client's event listener cancels once a
 * connection is acquired, signalled through two static flags.
 */
package app.dal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import okhttp3.logging.HttpLoggingInterceptor;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ServerClient
 * Used with FileCache for
 *     connection to server
 */
public class ServerClient {
    public static boolean isBusy = false;

    public static boolean backupMode = false;

    public static boolean isOffline = false;

    /**
     * Set by testHost and read by the client's event listener; while true, the next call to
     * acquire a connection is cancelled.
     */
    private static boolean testingHost = false;

    /**
     * Set by the listener when a tested host gave a connection; testHost reads it and clears it
     * again.
     */
    private static boolean hostReachable = false;

    public static String currentHost = "";

    /**
     * Pool that selectHost chooses from; entries carry the scheme so containsHost can match them
     * against currentHost.
     */
    private static final String[] loginHosts = new String[]{
    	    "https://login1.service.example",
    	    "https://login2.service.example",
    	    "https://login3.service.example"
    	};

    private static final String[] testHosts = {
        "https://test.service.example"
    };

    private static final String[] demoHosts = {
        "https://demo.service.example"
    };

    private static final String[] udvHosts = {
        "https://udv.service.example"
    };

    private static final String[] rndHosts = {
        "https://rnd1.service.example",
        "https://rnd2.service.example"
    };

    /**
     * One client serves every request and host test. It is built when the class loads, so debug
     * logging follows AppUtils.debugMode at that moment.
     */
    public static final OkHttpClient httpClient = buildClient();

    /**
     * A GET without body, sent with the current system id from DrawerActivity. The No_Connection
     * marker is turned into null; the cancellation markers are not, and come back as bytes.
     */
    public static byte[] fetchBytes(String imagePath) {
        byte[] reply = executeRequest(
                imagePath,
                "",
                "",
                DrawerActivity.currentInstance.getSystemId(),
                null);

        if (Arrays.equals(reply,
                ("#" + PICmobileApp.instance.getString(R.string.No_Connection)).getBytes(StandardCharsets.ISO_8859_1))) {
            return null;
        }

        return reply;
    }

    /**
     * Posts the given url as a plain-text body to the selected host's /html/GetPost, with no
     * system id.
     */
    public static String requestHtml(String url) {
        return postPlain(
                selectHost() + "/html/GetPost",
                url,
                "");
    }

    public static String postText(String host, String postData) {
        return postPlain(host, postData, "");
    }

    public static String postPlain(String host, String postData, String sysid) {
        return sendRequest(host, "text/plain", "", sysid, postData);
    }

    /**
     * Body and reply both use ISO-8859-1, which maps each char from 0 to 255 to one byte and back,
     * so binary content survives the round trip. An empty postData sends a GET.
     */
    public static String sendRequest(String host, String mimeType, String auth, String sysid, String postData) {
        if (AppUtils.debugMode) {
            Log.d("PICmobile.DAL", "Sending: " + postData);
        }

        return new String(
                executeRequest(host, mimeType, auth, sysid, postData.getBytes(StandardCharsets.ISO_8859_1)),
                StandardCharsets.ISO_8859_1
        );
    }

    /**
     * The reply is decoded with the platform default charset, unlike sendRequest.
     */
    public static String postBinaryString(String host, byte[] postData) {
        return new String(postBinary(host, postData));
    }

    /**
     * Content-Type is chosen only for a non-empty body, and no system id header is sent.
     */
    public static byte[] postBinary(String host, byte[] postData) {
        return executeRequest(
                host,
                (postData.length > 0) ? "binary/octet-stream" : "",
                "",
                "",
                postData
        );
    }

    private static byte[] executeRequest(String host, String mimeType, String auth, String sysid, byte[] postData) {
        PICmobileApp.instance.onServerRequest();
        // Every request cancels pending screen timer events, even one that then ends up cancelled
        // or failing.
        cancelEventTimer();

        if (isCancelled()) {
            // This early marker has no # prefix and uses the default charset, unlike the marker
            // set after a read.
            return PICmobileApp.instance.getString(R.string.Connection_Cancelled).getBytes();
        }

        // An empty host means the selected server's /html/GetPost endpoint, which may first test
        // and switch hosts.
        if (host == null || host.isEmpty()) {
            host = selectHost() + "/html/GetPost";
        }

        if (!host.startsWith("http")) {
            host = "https://" + host;
        }

        // Because Accept-Encoding is set by hand, OkHttp does not unpack gzip replies itself,
        // which is why the body is unzipped below.
        Request.Builder request = new Request.Builder()
                .url(host)
                .header("User-Agent", userAgent())
                .addHeader("Accept-Encoding", "deflate, gzip");

        // With an empty mimeType this test stops before reading postData, so a null postData from
        // fetchBytes is never dereferenced here.
        if (!mimeType.isEmpty() && postData.length > 0) {
            request.addHeader("Content-Type", mimeType);
        }

        if (!auth.isEmpty()) {
            request.addHeader("Authorization", "Basic " + auth);
        }

        if (!sysid.isEmpty()) {
            request.addHeader("PICsystem", sysid);
        }

        if (postData != null && postData.length > 0) {
            // Any non-empty body makes the request a POST, with text/plain as the body's media
            // type; otherwise it stays a GET.
            request.post(RequestBody.create(postData, MediaType.get("text/plain")));
        }

        byte[] result = null;

        // execute blocks the calling thread until the reply is read or a timeout fires, with reads
        // allowed two minutes; the response is closed by try-with-resources.
        try (Response response = httpClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                // Non-2xx codes, and the empty body below, go to the catch and become the
                // No_Connection marker.
                throw new IOException("Response not OK Code was: " + response.code());
            }

            if (response.header("Content-Encoding") != null && response.header("Content-Encoding").equals("gzip")) {
                result = okio.Okio
                        .buffer(new okio.GzipSource(response.body().source()))
                        .readByteArray();
            } else {
                result = response.body().bytes();
            }

            if (result.length < 1) {
                throw new IOException("Response is empty, no connection");
            }

            // A cancellation during the request replaces even a good body with the
            // Connection_Cancelled marker prefixed by #.
            if (isCancelled()) {
                result = ("#" + PICmobileApp.instance.getString(R.string.Connection_Cancelled)).getBytes(StandardCharsets.ISO_8859_1);
            }
        } catch (Exception ex) {
            // An IOException whose message contains NO_ERROR is ignored once a body was read;
            // with nothing read it ends up as the No_Connection marker like any other failure.
            if (ex instanceof IOException && ex.getMessage() != null &&
                    ex.getMessage().contains("NO_ERROR") && result != null) {
                // Stream closed with NO_ERROR: keep whatever was read
            } else {
                ex.printStackTrace();

                result = ("#" + PICmobileApp.instance.getString(R.string.No_Connection)).getBytes(StandardCharsets.ISO_8859_1);
            }
        }

        return result;
    }

    public static String selectHost() {
        String host = "";

        if (currentHost.startsWith("203.0.113.")) {
            resetHost();
        } else if (currentHost.contains("203.0.113.178")) {
            resetHost();
            setHost("relay.service.example");
        }

        // pickAvailableHost also stores its choice through setHost, and returns empty when no
        // login host answered.
        if (currentHost.isEmpty()) {
            host = pickAvailableHost(loginHosts);
        } else {
            host = currentHost;

            // The network check comes first, so no test request is made while offline.
            if (isNetworkAvailable() && !testHost(host) && containsHost(host, loginHosts)) {
                host = pickAvailableHost(loginHosts);
            }
        }

        if (AppUtils.debugMode) {
            Log.d("getHost", "Server: " + host + " selected. CurrentHost was: " + currentHost);
        }

        return host;
    }

    private static OkHttpClient buildClient() {
        // HTTP/2 is listed first and HTTP/1.1 kept as fallback; OkHttp requires HTTP/1.1 in this
        // list.
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.HTTP_1_1);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.protocols(protocols);

        if (AppUtils.debugMode)
            builder.addInterceptor(interceptor);

        builder = withHostTest(builder);
        builder.readTimeout(2, TimeUnit.MINUTES);
        // No automatic retry, so a failed connection shows up at once as the No_Connection marker
        // and a host test is not repeated.
        builder.retryOnConnectionFailure(false);

        return builder.build();
    }

    /**
     * Draws random hosts, skipping a draw equal to the one before and any that fail the network
     * check or testHost. The loop runs at most hosts.length + 6 times: nine draws for three login
     * hosts. A one-host array is tested once, since every later draw repeats it. The first host
     * that passes is stored and returned with its scheme; if none passes, empty is returned and
     * currentHost stays as it was. An empty array makes nextInt throw.
     */
    public static String pickAvailableHost(String[] hosts) {
        if (hosts != null) {
            String previous = "";
            String selected = "";
            boolean found = false;
            int attempts = 0;
            int maxAttempts = hosts.length + 5;

            while (!found && attempts <= maxAttempts) {
                attempts++;
                String candidate = hosts[ThreadLocalRandom.current().nextInt(hosts.length)];

                if (candidate.equalsIgnoreCase(previous) || !isNetworkAvailable() || !testHost(candidate)) {
                    previous = candidate;
                    continue;
                }

                found = true;
                selected = candidate;

                setHost(selected.replaceAll("https://", ""));
                previous = candidate;
            }

            return selected;
        }

        return "";
    }

    private static String userAgent() {
        // Uses the platform's http.agent property, or Android/ plus the release when it is
        // missing, and removes its "Linux; U; " segment.
        String ua = System.getProperty("http.agent");

        if (ua == null)
            ua = "Android/" + Build.VERSION.RELEASE;

        return "PICmobile/" + AppUtils.appVersion + " " + ua.replace("Linux; U; ", "");
    }

    /**
     * False when the app instance or the connectivity service is missing; otherwise true while the
     * active network is connected or connecting, which does not show that any server is reachable.
     */
    public static boolean isNetworkAvailable() {
        if (PICmobileApp.instance == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)PICmobileApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean containsHost(String host, String[] collection) {
        for (String s_item : collection) {
            if (s_item.equalsIgnoreCase(host)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The listener is attached to the shared client, so while testingHost is set it applies to
     * whichever call acquires a connection. Cancelling makes that call's execute throw an
     * IOException, which testHost turns into success.
     */
    private static OkHttpClient.Builder withHostTest(OkHttpClient.Builder clientBuilder) {
        return clientBuilder.eventListener(
                new EventListener() {
                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        super.connectionAcquired(call, connection);

                        if (testingHost) {
                            if (AppUtils.debugMode) {
                                Log.d("PICmobile.DAL", "connectionAcquired: connections successful only testing host, stopping newCall request");
                            }

                            call.cancel();

                            testingHost = false;
                            hostReachable = true;
                        }
                    }
                }
        );
    }

    /**
     * Posts the data to /html/gps on the selected host with the system id; the reply is dropped.
     */
    public static void sendGps(String postData, String sysid) {
        postPlain(
                selectHost() + "/html/gps",
                postData,
                sysid);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending callback and message on the handler;
     * nulling it makes later requests skip this step until a new handler is set.
     */
    private static void cancelEventTimer() {
        if (PicScreenDef.handler != null) {
            if (AppUtils.debugMode) {
                Log.d("PICmobile.DAL", "removing eventTimer handle " + PicScreenDef.handler);
            }

            PicScreenDef.handler.removeCallbacksAndMessages(null);
            PicScreenDef.handler = null;
        }
    }

    /**
     * Clears both the in-memory host and the stored one, so the next selectHost picks from the
     * login pool.
     */
    public static void resetHost() {
        currentHost = "";

        AppUtils.saveHost("");
    }

    static String handleRequestUrl(String url)
    {
        try
        {
            url = URLDecoder.decode(url, "ISO-8859-1");
            String[] data = url.split("#",-1);

            url = data[0];

            // Only the target is logged, the other parts carry credentials
            Log.d("PICmobile.DAL", url);

            String serverUser = data[1];
            String serverPassword = data[2];
            String postData = data[3];

            // Validates the URL
            new URL(url);

            String auth = "";

            // Basic credentials are sent only with a user name; an empty password still gives
            // "user:" before encoding.
            if (!serverUser.isEmpty()) {
                auth = new String(
                        Base64.encode(
                        (serverUser + ":" + serverPassword).getBytes(),
                        Base64.NO_WRAP),
                        Charset.defaultCharset()
                );
            }

            url = sendRequest(
                    url,
                    "binary/octet-stream",
                    auth,
                    "",
                    postData);
        }
        catch (Exception ex)
        {
            Log.e("PICmobile.DAL", "Unable request url", ex);
            url = "ERROR";
        }

        return url;
    }

    public static void setHost(String host) {
        currentHost = "https://" + host;

        AppUtils.saveHost(host);
    }

    /**
     * Reachable means a connection could be acquired; no reply is read. The listener cancels the
     * call, execute throws, and the catch reports success from hostReachable.
     */
    private static boolean testHost(String host) {
        try {
            Request request = new Request
                    .Builder()
                    .url(host + "/html/GetPost")
                    .header("User-Agent", userAgent())
                    .build();

            // The event listener cancels the call once a connection is acquired
            testingHost = true;

            try (Response response = httpClient.newCall(request).execute()) {
                if (hostReachable) {
                    // The flag is cleared before returning so the next test starts from false.
                    hostReachable = false;
                    return true;
                }
            }
        } catch (IOException ignored) {
            // The listener clears the flag only when a connection was acquired
            testingHost = false;

            if (hostReachable) {
                hostReachable = false;
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Cancelled only when the main activity's requestTask exists and was cancelled; any missing
     * link in that chain counts as not cancelled.
     */
    private static boolean isCancelled() {
        if (PICmobileApp.instance == null || PICmobileApp.instance.getMainActivity() == null ||
                PICmobileApp.instance.getMainActivity().requestTask == null) {
            return false;
        }

        return PICmobileApp.instance.getMainActivity().requestTask.isCancelled();
    }
}
