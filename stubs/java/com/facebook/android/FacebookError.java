// Stand-in for the Facebook client's error from the sign-in service, which is not rebuilt.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
