// Stand-in for the Facebook client: the sign-in service is not rebuilt. authorize starts the login
// screen for a result; authorizeCallback reads the outcome, token and profile from that result.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class Facebook
{
	private static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	private static final int LOGIN_REQUEST = 0xFB;

	private final String mAppId;
	private DialogListener mListener;
	private String mAccessToken;
	private final Map<String, String> mProfile = new HashMap<String, String>();

	public interface DialogListener
	{
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		mListener = listener;
		Intent login = new Intent(LOGIN_ACTION);
		login.putExtra("app_id", mAppId);
		login.putExtra("permissions", permissions);
		activity.startActivityForResult(login, LOGIN_REQUEST);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if( requestCode != LOGIN_REQUEST || mListener == null )
			return;
		DialogListener listener = mListener;
		mListener = null;
		if( resultCode == Activity.RESULT_CANCELED )
			listener.onCancel();
		else if( data == null )
			listener.onError(new DialogError("the login gave no result"));
		else if( data.hasExtra("error") )
			listener.onFacebookError(new FacebookError(data.getStringExtra("error")));
		else
		{
			mAccessToken = data.getStringExtra("access_token");
			mProfile.clear();
			for( String field : new String[] { "id", "email" } )
				if( data.hasExtra(field) )
					mProfile.put(field, data.getStringExtra(field));
			listener.onComplete(data.getExtras());
		}
	}

	public String request(String graphPath) throws MalformedURLException, IOException
	{
		// Only "me" is answered, from the id and email kept by the last successful login, with no
		// network request; the real client sends any graph path to the Graph API.
		if( !graphPath.equals("me") )
			throw new MalformedURLException("no such graph path: " + graphPath);
		return new JSONObject(mProfile).toString();
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}
}
