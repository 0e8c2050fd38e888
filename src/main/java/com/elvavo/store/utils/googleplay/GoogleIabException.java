package com.elvavo.store.utils.googleplay;

/**
 * Exception thrown when something went wrong with in-app billing. A
 * GoogleIabException has an associated IabResult (an error). To get the
 * IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class GoogleIabException extends Exception {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 8567343129668295538L;

	IabResult mResult;

	public GoogleIabException(IabResult r) {
		this(r, null);
	}

	public GoogleIabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * All other constructors end here, so the exception message always comes from the result's
	 * getMessage. The two constructors without a cause leave it null.
	 */
	public GoogleIabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public GoogleIabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
