package valmeMex.valmeMex;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.server.ReplacementServer;

/**
 * The one ReplacementServer of the test JVM, with valmeMex.apiBaseUrl and valmeMex.storageBaseUrl
 * pointed at it. A Robolectric plugin (META-INF/services) starts it before every test's application,
 * so Services, which reads valmeMex.apiBaseUrl once, always meets it and no test reaches the real host.
 */
public class TestServer implements TestEnvironmentLifecyclePlugin {

    /**
     * Static, so there is one server, folder and URL per JVM, shared by every test.
     */
    private static ReplacementServer server;
    private static File folder;
    private static String url;

    @Override
    public void onSetupApplicationState() {
        server();
    }

    /**
     * synchronized so that concurrent first calls create only one server.
     */
    public static synchronized ReplacementServer server() {
        if (server == null) {
            try {
                folder = Files.createTempDirectory("replacement-server").toFile();
            } catch (Exception e) {
                // If creation fails, server stays null and the next call tries again.
                throw new AssertionError(e);
            }
            server = new ReplacementServer(folder);
            url = server.start();
            // Set after start(), because the URL, with its port, is only known once the server
            // runs.
            System.setProperty("valmeMex.apiBaseUrl", url);
            System.setProperty("valmeMex.storageBaseUrl", server.storageBaseUrl("test-bucket"));
        }
        return server;
    }

    /** The server's base URL, http://127.0.0.1:port. */
    public static String url() {
        server();
        return url;
    }

    /** The folder served under url() + "/files/". */
    public static File folder() {
        server();
        return folder;
    }
}
