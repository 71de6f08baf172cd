/*
 * Runs one Android speech recognition session at a time through a shared instance that is its own
 * RecognitionListener. startSpeechRecognition stores the caller's listener and starts listening;
 * the callbacks forward partial results, then the first final hypothesis or a failure, and clear
 * the listener so a new session can begin. The recognizer object is created once and reused until
 * destroySpeechRecognition releases it.
 */
package valmeMex.valmeMex.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import valmeMex.valmeMex.AppSheetApplication;

public class SpeechRecognitionManager implements RecognitionListener {
    private static final Object singletonLocker = new Object();
    private static SpeechRecognitionManager INSTANCE = null;

    /**
     * Non-null while a session is open; it blocks new sessions and is cleared by onResults,
     * onError or destroySpeechRecognition.
     */
    private SpeechRecognitionListener currentListener;
    private SpeechRecognizer speechRecognizer;

    public static SpeechRecognitionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new SpeechRecognitionManager();
                }
            }
        }
        return INSTANCE;
    }

    private SpeechRecognitionManager() {
    }

    /**
     * A call during an open session fails at once through the new listener's onSpeechFailure,
     * leaving the running session untouched.
     */
    public void startSpeechRecognition(SpeechRecognitionListener listener) {
        if (currentListener != null) {
            Logger.logDebug("SpeechRecognition error: listener already exists");
            listener.onSpeechFailure();
            return;
        }

        currentListener = listener;

        // Created lazily with the application context and kept for later sessions, so this
        // instance is registered as its listener once.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
            speechRecognizer.setRecognitionListener(this);
        }

        speechRecognizer.startListening(SpeechRecognitionManager.this.getRecognizeIntent());
    }

    private Intent getRecognizeIntent() {
        Intent intent = new Intent();

        intent.setAction(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for partial results, which reach onPartialResults before the final onResults.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        return intent;
    }

    /**
     * Turns SpeechRecognizer error codes into text used only for logging; unlisted codes fall to
     * the default with the raw number.
     */
    private static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";

            case SpeechRecognizer.ERROR_CLIENT:
                return "Other client side errors";

            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";

            case SpeechRecognizer.ERROR_NETWORK:
                return "Other network related errors";

            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";

            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";

            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";

            case SpeechRecognizer.ERROR_SERVER:
                return "Server sends error status";

            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";

            default:
                return "UNKNOWN ERROR: " + errorCode;
        }
    }

    /**
     * Alive means a recognizer object exists, active means a session is open; both are false
     * before the instance is created.
     */
    public static boolean isSpeechRecognitionAlive() {
        return INSTANCE != null && INSTANCE.speechRecognizer != null;
    }

    public static boolean isSpeechRecognitionActive() {
        return INSTANCE != null && INSTANCE.currentListener != null;
    }

    /**
     * Only asks the recognizer to finish; the listener stays set until onResults or onError, so no
     * new session can start before then.
     */
    public void stopSpeechRecognition() {
        if (currentListener != null && speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    /**
     * Cancels and frees the recognizer and drops the listener without calling it, so a waiting
     * caller gets no callback; the next start creates a fresh recognizer.
     */
    public void destroySpeechRecognition() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        if (currentListener != null) {
            currentListener = null;
        }
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    /**
     * Ends the session with a failure callback; with no listener, as after
     * destroySpeechRecognition, it only logs.
     */
    @Override
    public void onError(int error) {
        Logger.logDebug("SpeechRecognition error: " + SpeechRecognitionManager.getErrorCodeString(error));

        if (currentListener != null) {
            currentListener.onSpeechFailure();
            currentListener = null;
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    /**
     * Delivers only the first hypothesis; a missing or empty list is reported as a failure, and
     * either way the listener is cleared.
     */
    @Override
    public void onResults(Bundle results) {
        Logger.logDebug("SpeechRecognition onResult");
        if (results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (data != null && !data.isEmpty()) {
                this.currentListener.onSpeechResult(data.get(0));
                currentListener = null;

                return;
            }
        }

        Logger.logDebug("SpeechRecognition error: Empty results");
        this.currentListener.onSpeechFailure();
        currentListener = null;
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    /**
     * Forwards the first partial hypothesis without ending the session.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (data != null && !data.isEmpty()) {
            Logger.logDebug("SpeechRecognition partial result: " + data.get(0));
            currentListener.onPartialResult(data.get(0));
        }
    }

    /**
     * A session ends with onSpeechResult or onSpeechFailure unless destroySpeechRecognition drops
     * it first; onPartialResult may fire any number of times before that.
     */
    public interface SpeechRecognitionListener {
        void onSpeechResult(String result);
        void onPartialResult(String result);
        void onSpeechFailure();
    }
}
