/*
 * Stetho dumpapp plugin named "cache" that maps the list, print <filename> and clear commands onto
 * a CacheCommandListener. The listener does the actual work and writes to the dumpapp output
 * stream. It lives in a static field, so setListener works without fetching the instance and every
 * instance shares it. Each command does nothing while no listener is set.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.ArgsHelper;
import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

public class OfflineCacheDumpAppPlugin implements DumperPlugin {

    /**
     * Implemented by the app's cache code. Each method receives the dumpapp stdout to print its
     * result.
     */
    public interface CacheCommandListener {
        void doList(PrintStream printStream);
        void doPrint(String fileName, PrintStream printStream);
        void doClear(PrintStream printStream);
    }

    private static final String NAME = "cache";
    private static final String CMD_LIST = "list";
    private static final String CMD_PRINT = "print";
    private static final String CMD_CLEAR = "clear";
    private static OfflineCacheDumpAppPlugin INSTANCE;

    private static CacheCommandListener listener;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream writer = dumpContext.getStdout();
        List<String> args = dumpContext.getArgsAsList();

        Iterator<String> argsIter = args.iterator();
        if (args.size() == 0) {
            writeUsage(writer);
            return;
        }

        final String cmd = ArgsHelper.nextArg(argsIter, "no command");

        if(cmd.equals(CMD_LIST)) {
            doList(writer);
        } else if (cmd.equals(CMD_PRINT)) {
            // Only print takes an argument. "cache print" with no filename fails in nextArg with
            // "no filename".
            doPrint(ArgsHelper.nextArg(argsIter, "no filename"), writer);
        } else if (cmd.equals(CMD_CLEAR)) {
            doClear(writer);
        } else {
            writeUsage(writer);
        }
    }

    private void doList(PrintStream handlerWriter) {
        if(listener != null) {
            listener.doList(handlerWriter);
        }
    }

    private void doPrint(String filename, PrintStream handlerWriter) {
        if(listener != null) {
            listener.doPrint(filename, handlerWriter);
        }
    }

    private void doClear(PrintStream handlerWriter) {
        if(listener != null) {
            listener.doClear(handlerWriter);
        }
    }

    private void writeUsage(PrintStream writer) {
    }

    /**
     * Lazily creates the instance under the class lock. The listener is not tied to this instance.
     */
    public static synchronized OfflineCacheDumpAppPlugin getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new OfflineCacheDumpAppPlugin();
        }
        return INSTANCE;
    }

    /**
     * Replaces the shared listener. Null turns all three commands into no-ops.
     */
    public static void setListener(CacheCommandListener listener) {
        OfflineCacheDumpAppPlugin.listener = listener;
    }
}
