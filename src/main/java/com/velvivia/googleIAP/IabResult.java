package com.velvivia.googleIAP;

/**
 * The outcome of a store operation: a response code, the store's own or one of IabHelper's, where
 * only 0 is success, and a message for the log.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		// Only 0 is success; IabHelper's negative codes and every other store code are failures.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
