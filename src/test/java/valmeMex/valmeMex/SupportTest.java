/*
 * Robolectric tests of the support features: the diagnostics screen and the mail it prepares with
 * the log attached, picking a browser for sign-in, the persistent log file, and the Stetho dumpapp
 * commands. Before each test, startApplication first lets the background thread finish its queued
 * work. It then clears Logger's static initialized flag and reruns Application.onCreate, so each
 * test starts the way a new process would, and it waits for a marker line to reach the log. The
 * default uncaught-exception handler is saved before each test and restored after it, because one
 * test replaces it. dump and plugins find the app's dumper plugins by reflection and run commands
 * in the same process. AppRun, JsRecorder and TestServer drive the activities, record the scripts
 * that run and serve files.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import valmeMex.valmeMex.activities.DiagnosticsActivity;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.activities.MissingBrowserActivity;
import valmeMex.valmeMex.helpers.GenericBackgroundThread;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.notifications.MyFirebaseInstanceIDService;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 25-28: diagnostics, sign-in, logging, dumpapp commands. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Delimiter the log is expected to hold once per run; the log test uses its first and last
     * positions to tell an earlier run from this one.
     */
    private static final String STARTING = "**** application is starting ****";
    /**
     * Banner expected in the log after each run's delimiter.
     */
    private static final String LOGO = "==== valmeMex ====";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file the running app appends to, so tests can read what the app logged and dump can
     * print it.
     */
    private final File log = new File(Logger.getPathToLogFile(app));
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void startAsANewProcess() throws Exception {
        // Saved before startApplication runs onCreate, which may install its own handler around
        // the current one; restoreHandler puts it back so later tests do not run through handlers
        // left by earlier ones.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        startApplication();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void diagnosticsShowTheDeviceAndMailTheLog() throws Exception {
        MainActivity activity = AppRun.launch();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create();
        // The token the instance reports; the service stores it in FirebaseTokenContainer without
        // blocking, so the wait below must pass before the diagnostics text can include it.
        String token = FirebaseInstanceId.getInstance().getToken();
        AppRun.waitFor(() -> token.equals(FirebaseTokenContainer.getInstance(app).getToken()));

        // The method is called by name through AppRun; the intent it starts is then used to build
        // the real DiagnosticsActivity, so that activity is created from the same extras.
        AppRun.call(activity, "openDiagnosticsActivity");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiagnosticsActivity.class.getName(), intent.getComponent().getClassName());
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class, intent).setup().get();
        String text = ((TextView) diagnostics.findViewById(R.id.diagnostics_info)).getText().toString();
        // Exact text, line by line; the version code and name must match the build's values, so
        // changing either means changing this string.
        assertEquals("Device name: Robolectric\nAndroid version: " + Build.VERSION.RELEASE
                + "\nAppsheet version code: 9 version name: 13.8.1\nDevice notification token: " + token, text);

        // The send button wraps the ACTION_SEND mail in a chooser, so the mail itself is read from
        // the chooser's EXTRA_INTENT.
        diagnostics.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(diagnostics).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is attached as a content URI from the app's provider under private_files, not as
        // a file path.
        assertTrue(attached.toString(), attached.toString().startsWith("content://valmeMex.valmeMex/private_files/"));
        assertNull(app.getContentResolver().query(attached, null, null, null, null)); // all columns: none offered
        String logText = FileUtils.readFileToString(log, "UTF-8");
        // startsWith rather than equals, so lines logged after the file was read can still appear
        // at the end of the attached copy.
        assertTrue(IOUtils.toString(app.getContentResolver().openInputStream(attached), "UTF-8").startsWith(logText));
    }

    @Test
    public void signInOpensChromeElseAnotherBrowserElseAsksForOne() throws Exception {
        MainActivity activity = AppRun.launch();
        String url = MainActivity.getAppSheetHost() + "/signin";
        // No browser is installed yet, so sign-in falls back to the screen that asks for one.
        AppRun.call(activity, "GoogleSignIn", url);
        Intent missing = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissingBrowserActivity.class.getName(), missing.getComponent().getClassName());
        MissingBrowserActivity screen = Robolectric.buildActivity(MissingBrowserActivity.class, missing).setup().get();
        screen.findViewById(R.id.install_chrome_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The install button opens a store details page for the package named after id=.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.android.chrome"));

        // With only this browser installed, sign-in opens the URL in it.
        installBrowser("com.android.browser");
        AppRun.call(activity, "GoogleSignIn", url);
        assertBrowserOpened(activity, "com.android.browser", url);
        // Once the com.android.chrome package is also installed, it is chosen even though the
        // other browser is still present.
        installBrowser("com.android.chrome");
        AppRun.call(activity, "GoogleSignIn", url);
        assertBrowserOpened(activity, "com.android.chrome", url);
        // The script is compared by its exact contents, so any edit to the onLogin.js asset must
        // keep this match.
        assertTrue(JsRecorder.SCRIPTS.contains(IOUtils.toString(app.getAssets().open("onLogin.js"))));
    }

    @Test
    public void logKeepsEarlierRunsAndUncaughtExceptions() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // The thrown exception is collected here instead of ending the test; startApplication runs
        // afterwards, so any handler the app installs at startup finds this one as the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        startApplication();
        String text = FileUtils.readFileToString(log, "UTF-8");
        // Example: "STARTING(run 1) LOGO ... STARTING(run 2) LOGO": the first STARTING comes
        // before the first LOGO, which comes before the last STARTING, and a LOGO follows that;
        // this shows the file was appended to and not rewritten, since @Before already started one
        // run.
        int last = text.lastIndexOf(STARTING);
        // the earlier run's delimiter and logo, then this run's
        assertTrue(text, text.indexOf(STARTING) < text.indexOf(LOGO) && text.indexOf(LOGO) < last);
        assertTrue(text, text.indexOf(LOGO, last) > last);

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught here");
        });
        thread.start();
        // join returns only after the dying thread has run the uncaught handler, so handed is
        // filled before it is read.
        thread.join();
        // The exception reached the test's handler, so the app's handler passes it on after
        // logging.
        assertEquals("uncaught here", handed.get(0).getMessage());
        // The log is written in the background, so this polls; the trace must name this test
        // class, so the log keeps the stack frames, not just the message.
        AppRun.waitFor(() -> FileUtils.readFileToString(log, "UTF-8")
                .contains("java.lang.IllegalStateException: uncaught here\n\tat valmeMex.valmeMex.SupportTest"));
    }

    @Test
    public void aLogOverItsLimitIsTrimmedAndTheRunStillLogged() throws Exception {
        // Each repeated line is 13 bytes, so 500000 lines make 6,500,000 bytes.
        FileUtils.writeStringToFile(log, StringUtils.repeat("earlier line\n", 500000), "UTF-8"); // 6.5 MB
        startApplication(); // waits for this run's lines in the log
        // The file must shrink below 5,300,000 bytes; startApplication has already found this
        // run's marker, so trimming keeps the newest lines.
        assertTrue(String.valueOf(log.length()), log.length() < 5300000);
    }

    @Test
    public void dumpappCommandsReachTheRunningApp() throws Exception {
        MainActivity activity = AppRun.launch();
        // exec echoes the script, then the app runs it in the WebView.
        assertEquals("executing javascript :\nalert(1)\n", dump("js", "exec", "alert(1)"));
        assertTrue(AppRun.ranScript("alert(1)"));
        dump("js", "open-app", "G");
        // open-app turns the guid into a navigateToApp call.
        assertTrue(AppRun.ranScript("JeeneeAndroid.navigateToApp(\"G\""));
        // js with no subcommand prints usage instead of failing.
        assertTrue(dump("js").startsWith("Usage: dumpapp js"));
        // log prints the log file, which holds this run's delimiter.
        assertTrue(dump("log").contains(STARTING));

        AppRun.call(activity, "setCurrentAppGuid", "S", false);
        // After the current app guid is set to S, the subscription list holds just that guid, one
        // per line.
        assertEquals("S\n", dump("notification", "list-subscriptions"));

        FileUtils.writeStringToFile(new File(TestServer.folder(), "dumped.txt"), "cached text", "UTF-8");
        String url = TestServer.url() + "/files/dumped.txt";
        // Arguments: a JSON array of URLs, a template name and a script to run when caching ends.
        AppRun.call(activity, "cacheFiles", "[\"" + url + "\"]", "dumpedTemplate", "cached()");
        AppRun.waitFor(() -> AppRun.ranScript("cached()"));
        String list = dump("cache", "list");
        // Each listed entry is "template url path"; the path is the last space-separated field.
        assertTrue(list, list.startsWith("dumpedTemplate " + url + " "));
        String path = list.substring(list.lastIndexOf(' ') + 1).trim();
        // print writes the cached file's contents followed by a newline.
        assertEquals("cached text\n", dump("cache", "print", path));
        assertEquals("cleared offline cache\n", dump("cache", "clear"));
        assertEquals("", dump("cache", "list"));
        // clear deletes the cached files too, not just the list.
        assertFalse(new File(path).exists());

        assertEquals("requested page reload\n", dump("page", "reload"));
        // The reload goes to the main WebView exactly once.
        assertEquals(1, shadowOf(AppRun.webView(activity)).getReloadInvocations());
    }

    /**
     * Starts the application as a new process does (Logger not yet started, then
     * AppSheetApplication.onCreate), and waits for its startup lines in the log.
     */
    private void startApplication() throws Exception {
        // Posting a task and waiting until it runs lets work queued earlier, such as an earlier
        // run's log writes, finish before Logger is reset.
        AtomicBoolean drained = new AtomicBoolean();
        GenericBackgroundThread.getInstance().postWork(() -> drained.set(true));
        AppRun.waitFor(drained::get);
        // Private static flag; setting it to false makes onCreate set Logger up again as a new
        // process would, writing a new delimiter.
        Field initialized = Logger.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        app.onCreate();
        // a line queued behind the startup's own lines
        String started = "started " + System.nanoTime();
        GenericBackgroundThread.getInstance().postWork(() -> Logger.logDebug(started));
        // log.exists comes first because readFileToString throws when the file is not there yet.
        AppRun.waitFor(() -> log.exists() && FileUtils.readFileToString(log, "UTF-8").contains(started));
    }

    /** Runs a dumpapp command through the plugins AppSheetApplication hands Stetho; returns its output. */
    private String dump(String... args) throws Exception {
        // Output goes to this buffer through an auto-flushing stream; if no plugin has the name in
        // args[0], the result is the empty string; args must not be empty.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DumperPlugin plugin : plugins()) {
            if (plugin.getName().equals(args[0])) {
                // Input is an empty stream, and the arguments after the command name go to the
                // plugin, parsed with commons-cli.
                plugin.dump(new DumperContext(new ByteArrayInputStream(new byte[0]), new PrintStream(out, true),
                        System.err, new DefaultParser(), Arrays.asList(args).subList(1, args.length)));
            }
        }
        // Runs main-looper work the command posted, such as script runs or reloads, before the
        // caller checks it.
        AppRun.idle();
        return out.toString("UTF-8");
    }

    /** What the DumperPluginsProvider AppSheetApplication passes to Stetho.initialize gives. */
    private Iterable<DumperPlugin> plugins() throws Exception {
        // Walks the application's anonymous classes $1, $2, ... until one is a
        // DumperPluginsProvider; the loop has no bound, so if none is, Class.forName throws once
        // the numbering runs out.
        for (int i = 1; ; i++) {
            Class<?> type = Class.forName(AppSheetApplication.class.getName() + "$" + i);
            if (DumperPluginsProvider.class.isAssignableFrom(type)) {
                // The anonymous class's first declared constructor takes the enclosing
                // application, so app is passed as the outer instance.
                Constructor<?> constructor = type.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                return ((DumperPluginsProvider) constructor.newInstance(app)).get();
            }
        }
    }

    /** A browser app as appauth's BrowserSelector finds one: VIEW http(s), BROWSABLE, signed. */
    private void installBrowser(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package gets one signature because the browser lookup this mimics needs signed
        // packages.
        info.signatures = new Signature[]{new Signature("0123")};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The activity, and then a filter for VIEW with BROWSABLE and DEFAULT on http and https,
        // make the package resolve as a browser.
        ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static void assertBrowserOpened(MainActivity activity, String packageName, String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent names the browser package directly, so the chosen browser is checked and not
        // only the URL.
        assertEquals(packageName, view.getPackage());
        assertEquals(url, view.getDataString());
    }
}
