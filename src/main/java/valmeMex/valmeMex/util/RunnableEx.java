package valmeMex.valmeMex.util;

/**
 * A Runnable whose work may throw. GenericBackgroundThread catches and logs what it throws.
 */
public interface RunnableEx {
    /**
     * Declares Exception so implementations need no try/catch of their own.
     */
    void run() throws Exception;
}
