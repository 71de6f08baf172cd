/*
 * Stetho dumpapp plugin, registered as "js", that runs JavaScript in the app from the command
 * line. A shared instance holds one injector, set by initializeInterface, and dump parses the
 * command and hands a script string to it. Until an injector is set, both commands only print that
 * no JavaScript engine is active.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin {

    public interface JavascriptInjector {
        void executeJavascript(String js);
    }

    private static final String NAME = "js";
    private static final String CMD_EXEC = "exec";
    private static final String CMD_OPEN_APP = "open-app";

    private static JavascriptInterfaceDumpAppPlugin INSTANCE;
    private JavascriptInjector injector;

    /**
     * Lazily creates the shared instance. It is synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized JavascriptInterfaceDumpAppPlugin getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new JavascriptInterfaceDumpAppPlugin();
        }
        return INSTANCE;
    }

    /**
     * Replaces any earlier injector. Passing null brings back the "no engine" message.
     */
    public void initializeInterface(JavascriptInjector injector) {
        this.injector = injector;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream writer = dumpContext.getStdout();

        List<String> args = dumpContext.getArgsAsList();

        // An empty argument list prints usage instead of letting nextArg fail.
        Iterator<String> argsIter = args.iterator();
        if (args.size() == 0) {
            writeUsage(writer);
            return;
        }
        // nextArg raises a usage error with the given message when the argument is missing, e.g.
        // "js exec" with no script.
        final String cmd = ArgsHelper.nextArg(argsIter, "no command argument");

        if(cmd.equals(CMD_EXEC)) {
            doExecJs(ArgsHelper.nextArg(argsIter, "no javascript to execute"), writer);
        } else if (cmd.equals(CMD_OPEN_APP)) {
            doOpenApp(ArgsHelper.nextArg(argsIter, "no app to open"), writer);
        } else {
            writeUsage(writer);
        }
    }

    private void doOpenApp(String appGuid, PrintStream writer) {
        if (injector == null) {
            writer.println("no javascript engine active");
            return;
        }

        // The app id is placed inside a string literal. setTimeout(..., 0) defers the navigation
        // call until after the current script turn.
        injector.executeJavascript("setTimeout(function() {JeeneeAndroid.navigateToApp(\"" + appGuid + "\", \"\");}, 0);");
        writer.println("opening app: " + appGuid);
    }

    private void doExecJs(String javascript, PrintStream writer) {
        if (injector == null) {
            writer.println("no javascript engine active");
            return;
        }

        injector.executeJavascript(javascript);
        writer.println("executing javascript :\n" + javascript);
    }

    private void writeUsage(PrintStream writer) {
        writer.println("Usage: dumpapp js <command> [command-options]");
        writer.println("Usage: dumpapp js exec <js to execute>");
        writer.println("Usage: dumpapp js open-app <appguid of app to open>");
    }
}
