package com.calvabex.iap;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * Takes the exception message from the result, so r must not be null.
     */
    public IabException(IabResult r) {
        this(r, null);
    }

    @SuppressWarnings("SameParameterValue")
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    @SuppressWarnings("SameParameterValue")
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    @SuppressWarnings("unused")
    public IabResult getResult() {
        return mResult;
    }
}
