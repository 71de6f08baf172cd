/*
 * Two-valued result type that can be built from a boolean and tested with isSuccess.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success, Failure;

    public static Status fromBoolean(boolean bool) {
        return bool ? Success : Failure;
    }

    public boolean isSuccess() {
        return this == Success;
    }
}
