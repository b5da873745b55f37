package dk.belnolor.PICmobile.host;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.dal.ServerClient;
import server.AppServer;

/**
 * Test rule: starts the stand-in application server (stubs/server) for one test and points the
 * app at it before the activity starts: the "savedHost" setting in the "savedSettings" preferences
 * (read by AppUtils.init) and ServerClient.currentHost (AppUtils.init runs once per process).
 * Use: {@code @Rule public StandInServer server = new StandInServer();}
 */
public class StandInServer extends ExternalResource {
    private final int port;
    public AppServer server;

    /** On a free port. */
    public StandInServer() {
        this(0);
    }

    /** On the given port; 443 for the logon spinner, which drops the port from "SYSTEM:host". */
    public StandInServer(int port) {
        this.port = port;
    }

    @Override
    protected void before() throws Throwable {
        server = AppServer.start(port);
        String host = "127.0.0.1:" + server.port();
        RuntimeEnvironment.getApplication().getSharedPreferences("savedSettings", Context.MODE_PRIVATE)
                .edit().putString("savedHost", host).commit();
        ServerClient.currentHost = "https://" + host;
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Every request so far (method, uri, headers, body), oldest first. */
    public List<AppServer.Request> requests() {
        return server.requests();
    }

    /** The requests whose path starts with the prefix, e.g. "/html/GetPost" or "/filestore/UploadSrv". */
    public List<AppServer.Request> requests(String pathPrefix) {
        return server.requests(pathPrefix);
    }

    /** The body of the last screen request (POST /html/GetPost), or null. */
    public String lastAppRequest() {
        List<AppServer.Request> list = server.requests("/html/GetPost");
        return list.isEmpty() ? null : list.get(list.size() - 1).text();
    }
}
