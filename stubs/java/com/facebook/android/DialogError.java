// Stand-in for the Facebook client's login dialog error: the sign-in service is not rebuilt.
package com.facebook.android;

public class DialogError extends Exception
{
	public DialogError(String message)
	{
		super(message);
	}
}
