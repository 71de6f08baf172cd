/*
 * Stetho dumpapp plugin named "page" whose reload command calls back into the app through an
 * OnReloadCommand listener. A single lazily created instance holds at most one listener. The app
 * sets it with setOnReloadCommandListener and clears it with popReloadCommandListener. The
 * command's outcome is printed to the dumpapp output either way.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import valmeMex.valmeMex.helpers.Logger;

public class PageDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "page";

    private static final String CMD_RELOAD = "reload";

    private static PageDumpAppPlugin INSTANCE;

    public interface OnReloadCommand {
        public void onReload();
    }

    private PageDumpAppPlugin() { }

    public static synchronized PageDumpAppPlugin getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new PageDumpAppPlugin();
        }
        return INSTANCE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Single slot: setting a new listener drops the previous one instead of stacking it.
     */
    private OnReloadCommand onReloadCommandListener;

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {

        PrintStream writer = dumpContext.getStdout();

        List<String> args = dumpContext.getArgsAsList();
        Iterator<String> argsIter = args.iterator();

        if (args.size() == 0) {
            writeUsage(writer);
            return;
        }

        final String cmd = ArgsHelper.nextArg(argsIter, "no arg");
        if (cmd.equals(CMD_RELOAD)) {
            doReload(writer);
        } else {
            writeUsage(writer);
        }
    }

    /**
     * Without a listener, the failure goes both to the app log and to the dumpapp output, so the
     * caller sees why nothing happened.
     */
    private void doReload(PrintStream writer) {
        if (onReloadCommandListener != null) {
            onReloadCommandListener.onReload();
            writer.println("requested page reload");
        } else {
            Logger.logDebug("could not do reload because no reload command listener");
            writer.println("could not do reload because no reload command listener");
        }
    }

    private void writeUsage(PrintStream writer) {
        writer.println("Usage: dumpapp " + NAME + " <command> [command-options]");
        writer.println("Usage: dumpapp " + NAME + " reload");
    }

    public void setOnReloadCommandListener(OnReloadCommand listener) {
        onReloadCommandListener = listener;
    }

    /**
     * Clears the slot whatever listener is in it, so a later reload reports that no listener is
     * set.
     */
    public void popReloadCommandListener() {
        onReloadCommandListener = null;
    }
}
