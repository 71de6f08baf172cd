/*
 * Stetho dumpapp plugin named "notification" whose list-subscriptions command is forwarded to a
 * listener the app registers. A single lazily created instance holds that listener, so setListener
 * must be called on the object returned by getInstance. While no listener is set, the command does
 * nothing.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class NotificationDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "notification";

    public interface NotificationDumpAppPluginListener {
        public void doListSubscriptions(PrintStream writer);
    }

    private static final String CMD_LIST_SUBSCRIPTIONS = "list-subscriptions";

    private static NotificationDumpAppPlugin instance;

    private NotificationDumpAppPluginListener listener;

    /**
     * The constructor is private, so getInstance is the way to obtain the plugin.
     */
    private NotificationDumpAppPlugin() { }

    public static synchronized NotificationDumpAppPlugin getInstance() {
        if (null == instance) {
            instance = new NotificationDumpAppPlugin();
        }
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Holds one listener. A later call replaces it, and null disables the command.
     */
    public void setListener(NotificationDumpAppPluginListener listener) {
        this.listener = listener;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream writer = dumpContext.getStdout();

        List<String> args = dumpContext.getArgsAsList();
        Iterator<String> argsIter = args.iterator();

        // Empty arguments are checked first, so nextArg is not called on an empty iterator.
        if (args.size() == 0) {
            writeUsage(writer);
            return;
        }

        final String cmd = ArgsHelper.nextArg(argsIter, "no arg");
        if (cmd.equals(CMD_LIST_SUBSCRIPTIONS)) {
            doListSubscriptions(writer);
        } else {
            writeUsage(writer);
        }
    }

    private void writeUsage(PrintStream writer) {
    }

    private void doListSubscriptions(PrintStream writer) {
        if(listener != null) {
            listener.doListSubscriptions(writer);
        }
    }
}
