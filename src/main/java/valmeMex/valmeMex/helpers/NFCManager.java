/*
 * Reads NFC NDEF text records while an activity is in the foreground. startNdefScan routes scanned
 * tags to the calling activity through foreground dispatch and marks a scan active, stopNdefScan
 * undoes both, and the delivered intent goes to getRecordsFromIntent, which returns an escaped
 * JSON array string or one of the two error strings.
 */
package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringEscapeUtils;

public class NFCManager {

    public static final String GENERAL_ERROR = "error";
    public static final String NO_RECORD_ERROR = "no records";

    private static final Object singletonLocker = new Object();
    private static NFCManager INSTANCE = null;

    private NfcAdapter mNFCAdapter;
    /**
     * Set only after foreground dispatch is enabled and cleared by stopNdefScan; a second start
     * while set is logged, reported to Mixpanel and ignored.
     */
    private boolean mNdefScanInProgress = false;

    public static NFCManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new NFCManager();
                }
            }
        }
        return INSTANCE;
    }

    private NFCManager() {
    }

    public void startNdefScan(Activity activity, Intent intent, int requestCode) {
        if (isNdefScanInProgress()) {
            String message = "NFCManager: attempting to start scan while scan is in progress!";
            Logger.logDebug(message);
            MixPanel.getInstance().trackEvent(message, null);
            return;
        }

        // SINGLE_TOP makes the tag intent reach the running activity instead of a new copy;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        this.mNFCAdapter = NfcAdapter.getDefaultAdapter(activity);

        // Without an adapter the scan is never marked in progress, and stopNdefScan then returns
        // early.
        if (mNFCAdapter == null) {
            Logger.logDebug("NFC not supported");
            return;
        }

        // Null filters and tech lists mean every tag is dispatched to this activity.
        this.mNFCAdapter.enableForegroundDispatch(activity, pending, null, null);
        mNdefScanInProgress = true;
    }

    public void stopNdefScan(Activity activity) {
        if (this.mNFCAdapter == null) {
            return;
        }

        this.mNFCAdapter.disableForegroundDispatch(activity);
        mNdefScanInProgress = false;
    }

    public boolean isNdefScanInProgress() {
        return this.mNdefScanInProgress;
    }

    /**
     * Parses each record as an NDEF Text record, a status byte, then the language code, then the
     * text, collecting language and record objects from all messages into one array.
     */
    public String getRecordsFromIntent(Intent resultIntent) {
        Parcelable[] rawMessages = resultIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMessages == null) {
            return NO_RECORD_ERROR;
        }

        JsonArray recordsArray = new JsonArray();

        for (Parcelable message : rawMessages) {
            NdefRecord[] records = ((NdefMessage)message).getRecords();

            for (NdefRecord record : records) {
                try {
                    byte[] payload = record.getPayload();

                    // An empty payload ends the whole read with GENERAL_ERROR, dropping records
                    // already parsed.
                    if (payload.length == 0) {
                        return GENERAL_ERROR;
                    }

                    // Get the Text Encoding
                    String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";

                    // Get the Language Code
                    int languageCodeLength = payload[0] & 63;

                    // Example: status byte 0x02 gives UTF-8 and a two-byte language code, so a
                    // 7-byte payload leaves 7 - 1 - 2 = 4 text bytes; a negative result means the
                    // header claims more bytes than exist.
                    int textBytesLength = payload.length - 1 - languageCodeLength;
                    if (textBytesLength < 0) {
                        return GENERAL_ERROR;
                    }
                    // e.g. "en"
                    String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                    String text = new String(payload, languageCodeLength + 1, textBytesLength, textEncoding);

                    JsonObject jRecord = new JsonObject();
                    jRecord.addProperty("language", languageCode);
                    jRecord.addProperty("record", text);

                    recordsArray.add(jRecord);
                } catch (UnsupportedEncodingException e) {
                    Logger.logDebugException("exception thrown while reading Ndef record", e);
                }
            }
        }

        if (recordsArray.size() == 0) {
            return NO_RECORD_ERROR;
        }

        // Escaped for ECMAScript so the JSON can sit inside a JavaScript string literal.
        return StringEscapeUtils.escapeEcmaScript(recordsArray.toString());
    }
}
