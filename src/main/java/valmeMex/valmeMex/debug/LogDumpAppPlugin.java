/*
 * Stetho dumpapp plugin named "log" that writes the whole log, read through
 * Logger.getLogFromBeginningUNSAFE, to the dumpapp output.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.IOException;

import valmeMex.valmeMex.helpers.Logger;

public class LogDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "log";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {

        // An IOException from appending is printed as a stack trace and is not reported through
        // DumpException.
        try {
            dumpContext.getStdout().append(Logger.getLogFromBeginningUNSAFE());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
