/*
 * Runs a native engine inside a full-screen activity. onCreate builds the GL view, the audio
 * object and a web view. initDE starts the engine, and doFlip runs it one frame per call,
 * finishing the activity once the engine returns false. Lifecycle, key and touch events go to
 * static native methods, and pause and focus work is queued onto the GL view's thread. Requests
 * going the other way (opening a URL, starting an intent, a text-input dialog, a Facebook login)
 * are posted to the UI thread, and their results return through native callbacks.
 */
package com.vellaro.androidframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

public class DEAndroidFrameworkActivity extends Activity
{
	/**
	 * Static, so it outlives an instance; onCreate clears it, and doFlip sets it after calling
	 * finish so later frames do not call finish again.
	 */
	private static boolean finishCalled;
	/**
	 * Captured in onCreate and handed to the engine by initDE, so initDE must run after onCreate.
	 */
	private static AssetManager assetManager;
	/**
	 * The content view; onPause and onWindowFocusChanged queue their engine and audio calls onto
	 * its thread.
	 */
	private static DEAndroidFrameworkViewGLES2 mView;
    private DEAndroidFrameworkAudio mAudio = null;
    private AlertDialog mTextInputDialog;
    /**
     * Edit field of the latest text-input dialog. activateVKB uses its window token, so before
     * showVKB has run (as when onPause fires first) the null field makes activateVKB fail inside
     * its try and only log.
     */
    private EditText mTextInputWidget;
    
	static { System.loadLibrary( DEAndroidFrameworkGlobal.module_name ); }

    //
    // Internal to Java
    //
	
	private String getUserAgent()
    {
    	// Reads from the web view built in onCreate, so it cannot be used before onCreate.
    	return webview.getSettings().getUserAgentString();
    }
	
	private int getAPILevel()
    {
    	return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Created once in onCreate with JavaScript enabled, reused by each openWebViewWithURL call and
     * destroyed in onDestroy.
     */
    private WebView webview;
    /**
     * Runs on the UI thread because views may only be created and attached there; the page is
     * shown in a new layout added over the GL view, the web view leaving any earlier one.
     */
    private void openWebViewWithURL(int x, int y, int w, int h, final String url)
    {
    	// The runnable needs the activity as the Context for the new layout.
    	final DEAndroidFrameworkActivity activity = this;
    	runOnUiThread(new Runnable()
        {			
    		@Override
			public void run() 
    		{
    	   		Log.d("DE_FRAME", "Opening webview with url=" + url);
    	   		LinearLayout layout = new LinearLayout(activity);
    	   		// A view may have only one parent, and addView throws if the web view is still
    	   		// inside the layout from an earlier call.
    	   		if( webview.getParent() != null )
    	   			((ViewGroup)webview.getParent()).removeView(webview);
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            	layout.addView(webview);
            	addContentView(layout, lp);
            	webview.loadUrl(url);
    		}
      	});
    }
     
    /**
     * Builds a ScreenInfo from the default display: pixel size from its metrics, and a bitmap
     * config chosen by depth.
     */
    private ScreenInfo getScreenInfo()
    {
    	ScreenInfo screen = new ScreenInfo();
    	
    	DisplayMetrics metrics = new DisplayMetrics();  
        // The metrics follow the current orientation, which is why onConfigurationChanged calls
        // this again.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);	
        int pixelFormat = getWindowManager().getDefaultDisplay().getPixelFormat();
        
        PixelFormat f = new PixelFormat();
        // Fills f from the display's format; for example, RGB_565 gives 16 bits per pixel.
        PixelFormat.getPixelFormatInfo(pixelFormat, f);
        
        screen.bpp = f.bitsPerPixel;
        
        screen.screen_width = metrics.widthPixels;
        screen.screen_height = metrics.heightPixels;
        
        // bpp is set to 32 here whatever the display reported, so the test below picks ARGB_8888
        // and initDE passes 32 as the depth.
        screen.bpp = 32;
        
        // Fall back to 565 unless the display is deeper than 16 bits.
        screen.config = Bitmap.Config.RGB_565;
        if( screen.bpp > 16 )
        	screen.config = Bitmap.Config.ARGB_8888;
        
        return screen;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d("DE_FRAME", String.format("OnCreate -- Thread id = %d", Thread.currentThread().getId()));

        // The flag is static and may still be true from an earlier instance in the same process.
        finishCalled = false;

        assetManager = getAssets();

    	// Window features must be requested before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	mView = new DEAndroidFrameworkViewGLES2(getApplication(), this);
    	setContentView(mView);
    	
    	// Its constructor registers the object with the native side through deAndroidAudioInit.
    	mAudio = new DEAndroidFrameworkAudio();

    	mView.setKeepScreenOn(true);
    	
    	// Webview for opening web urls
    	webview = new WebView(this);  
     	webview.getSettings().setJavaScriptEnabled(true); 
     	
     	// Facebook
     	facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    }
    
    // Facebook
    private Facebook facebook;

    /**
     * The Facebook login started by authorize returns its result here, and authorizeCallback
     * completes the listener passed in showFacebookLogin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    
    /**
     * Called in place of recreating the activity for changes it handles; it sends the new pixel
     * size, so after a rotation width and height swap.
     */
    @Override
	public void onConfigurationChanged( Configuration newConfig )
    {
    	super.onConfigurationChanged(newConfig);
    	ScreenInfo screen = getScreenInfo();
		deConfigurationChanged(screen.screen_width, screen.screen_height);
    }

    /**
     * Runs one engine frame through deFlip. A false result finishes the activity once, guarded by
     * finishCalled. The returned bitmap is null.
     */
    public Bitmap doFlip()
    {
    	if( !deFlip(null) && !finishCalled )
    	{
    		finish();
    		finishCalled = true;
    	}

    	return null;
    }

    /**
     * Passes the asset manager, the screen size and depth, and this activity to the engine.
     */
    public void initDE()
    {
    	ScreenInfo screen = getScreenInfo();
    	deAndroidInit(assetManager, screen.screen_width, screen.screen_height, screen.bpp, this);
    }

    @Override
    public void onDestroy()
    {
    	// The web view is destroyed and the engine shut down before the superclass call.
    	webview.destroy();
    	deShutdown();
        super.onDestroy();
    }

	/**
	 * Only regaining focus resumes the engine and audio; losing focus is left to onPause.
	 * queueEvent runs both on the GL thread in the order they were queued.
	 */
	@Override
	public void onWindowFocusChanged (final boolean hasFocus) 
	{
		Log.d("DE_FRAME", "onWindowFocusChanged=" + hasFocus);
		
		mView.queueEvent(new Runnable() 
		{
            public void run() 
            {
            	if( mAudio != null && hasFocus )
            	{
            		deSetActive(1);
            		mAudio.resume();
            	}
            }
        });
		
		super.onWindowFocusChanged(hasFocus);
	}

    @Override
    public void onPause()
    {
    	Log.d("DE_FRAME", "onPause");
    	// The runnable closes the keyboard, marks the engine inactive and pauses audio on the GL
    	// thread. super.onPause runs at once without waiting for it.
    	mView.queueEvent(new Runnable() 
        {
            public void run() 
            {
            	activateVKB(false);
            	deSetActive(0);
            	if( mAudio != null )
            		mAudio.pause();
            }
        });
        super.onPause();
    }
    
    // The back key is ignored.
    @Override
	public void onBackPressed() 
    {
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	Log.d("DE_FRAME", String.format("OnKeyDown -- Thread id = %d", Thread.currentThread().getId()));
   		// getUnicodeChar gives 0 for keys with no character; the engine's result is ignored and
   		// the superclass still handles the key.
   		deKeyDown(keyCode, event.getUnicodeChar());
    	return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	Log.d("DE_FRAME", String.format("OnKeyUp -- Thread id = %d", Thread.currentThread().getId()));
		deKeyUp(keyCode, event.getUnicodeChar());
    	return super.onKeyUp(keyCode, event);
	}
    
    /**
     * Example: when a second finger lands, the action is ACTION_POINTER_DOWN with action index 1.
     * The loop visits indexes 0 and 1, and only index 1 calls deTouchDown.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Sets the currently active pointers
		int pointerCount = event.getPointerCount();
		int action = event.getAction();
		
		// A down or up concerns only the pointer at the action index; a move drags every pointer.
		// The engine gets each pointer's id, which stays the same while the pointer is down.
		for( int i = 0; i < pointerCount; ++i )
		{
			// Translation
			int pointerId = event.getPointerId(i);
			// Looked up from the id just read at i, so it equals i.
			int pointerIndex = event.findPointerIndex(pointerId);
			
			// ACTION_MASK strips the pointer index that pointer events pack into the upper bits of
			// getAction.
			switch (action & MotionEvent.ACTION_MASK) 
			{	
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if( pointerIndex == event.getActionIndex() )
					deTouchDown(pointerId, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
				break;
			case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        	if( pointerIndex == event.getActionIndex() )
	        		deTouchUp(pointerId, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	deTouchDrag(pointerId, (int)event.getX(pointerIndex), (int)event.getY(pointerIndex));
	            break;		
			}
		}
    	
    	// The engine's return values are ignored; the superclass result is returned.
    	return super.onTouchEvent(event);
	}
    
    /**
     * Lets calls from other threads start an intent by posting startActivity to the UI thread.
     */
    public void deStartActivity(final Intent i)
    {
    	runOnUiThread(new Runnable() 
    	{
    	     public void run() 
    	     {
    	    	 startActivity(i);
    	     }
    	});
    }

    
    /**
     * On the UI thread, builds and shows a dialog using hint as its title, message and field hint,
     * prefilled with text. deTextInputComplete reports cancelled false for Ok and true for any
     * cancel.
     */
    public void showVKB(final String hint, final String text, final boolean pwdMode )
    {
    	final DEAndroidFrameworkActivity activity = this;
    	runOnUiThread(new Runnable()
        {
	  		@Override
			public void run()
	  		{
           		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           		mTextInputWidget = new EditText(activity);
           		mTextInputWidget.setHint(hint);
           		
           		// Password?
        		if( pwdMode )
        		{
        			// Masks the typed characters and marks the field as a password for the
        			// keyboard.
        			mTextInputWidget.setTransformationMethod(PasswordTransformationMethod.getInstance());
        			mTextInputWidget.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        		}
	
        		
        		builder.setTitle(hint);
        		builder.setMessage(hint);		 
        		builder.setPositiveButton("done", null);		 
        		builder.setNegativeButton("cancel", null);
        		
        		builder.setView(mTextInputWidget);
        		
        		builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        				// Reads the field only when Ok is pressed.
        				deTextInputComplete(mTextInputWidget.getText().toString(),false);
        				activateVKB(false);
        			}
        		});
        		
        		builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        				// cancel, not dismiss, so that the cancel listener below reports the
        				// cancellation.
        				dialog.cancel();
        			}
        		});
        		
        		// The Cancel button, back or a touch outside the dialog cancels it.
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        		{
        			public void onCancel(DialogInterface dialog)
        			{
        				deTextInputComplete("", true);
        				activateVKB(false);
        			}
        		});
        		
        		mTextInputDialog = builder.create();  
        		mTextInputWidget.setText(text);
        		
    			// The keyboard is requested before the dialog is shown, and the field takes focus
    			// after.
    			activateVKB(true);

        		mTextInputDialog.show();
        		mTextInputWidget.requestFocus();

	  		}
	  	});

    }
    
    /**
     * Posted to the UI thread. The keyboard is always hidden first, then shown forced when
     * activating, so a forced keyboard stays up until it is explicitly hidden.
     */
    private void activateVKB(final boolean activate)
    {
    	runOnUiThread(new Runnable()
        {
	  		@Override
			public void run()
	  		{
	  			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  			try
				{
		        	imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(),0);
					if( activate )
						imm.showSoftInput(mTextInputWidget, InputMethodManager.SHOW_FORCED);
					else
						imm.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(),0);
				}
	  			catch(Exception e )
				{
	  				Log.e("DE_FRAME", "Exception in activateVKB: " + e.toString());
				}
	  		}
        });
    }
    
    /**
     * user_data is passed back unchanged in each fbLoggedIn call, whichever listener method runs.
     */
    private void showFacebookLogin(final long user_data)
    {
    	final DEAndroidFrameworkActivity activity = this;
    	runOnUiThread(new Runnable()
        {
	  		@Override
			public void run()
	  		{
	  			// Asks for the email and birthday permissions.
	  			facebook.authorize(activity, new String[] { "email", "user_birthday"}, new Facebook.DialogListener() 
	  			{
	  	
	                public void onComplete(Bundle values) 
	                {
	                	Log.d("FACEBOOK: ", "onComplete");
	                    
	                    // If the profile request or parsing fails, the exception is logged and the
	                    // login is reported as failed.
	                    try
	                    {
		                    // Fetch the user's profile and the access token
		                    JSONObject obj = new JSONObject(facebook.request("me"));
		                    String facebookID = obj.getString("id");
		                    // getString throws when a key is absent; for example, if no email
		                    // comes back, the login is reported as failed.
		                    String email = obj.getString("email");
		                    String token = facebook.getAccessToken();
		                    Log.d("FACEBOOK: ", "Logged in successfully: " + facebookID + " " + email);
		                    
		                    fbLoggedIn(true, false, facebookID, email, token, user_data);
	                    }
	                    catch( org.json.JSONException e )
	                    {
	                    	Log.d("FACEBOOK: ", "JSON exception: " + e.toString());
	                    	fbLoggedIn(false, false, "", "", "", user_data);
	                    }
	                    catch( java.net.MalformedURLException e )
	                    {
	                    	Log.d("FACEBOOK: ", "malformed URL: " + e.toString());
	                    	fbLoggedIn(false, false, "", "", "", user_data);
	                    }
	                    catch( Exception e )
	                    {
	                    	Log.d("FACEBOOK: ", "exception in graph request: " + e.toString());
	                    	fbLoggedIn(false, false, "", "", "", user_data);
	                    }
	                }
	  	
	                public void onFacebookError(FacebookError e) 
	                {
	                	Log.d("FACEBOOK: ", "Facebook login error");
	                	fbLoggedIn(false, false, "", "", "", user_data);
	                }
	  	
	                public void onError(DialogError e)
	                {
	                	Log.d("FACEBOOK: ", "Dialog error");
	                	fbLoggedIn(false, false, "", "", "", user_data);
	                }
	  	
	                public void onCancel() 
	                {
	                	Log.d("FACEBOOK: ", "OnCancel");
	                	// Only a user cancel reports cancelled true; every failure reports false.
	                	fbLoggedIn(false, true, "", "", "", user_data);
	                }
	            });
	  		}
        });
    }
    
    // DE Interface
    private native static void deAndroidInit( AssetManager assetManager, int width, int height, int depth, DEAndroidFrameworkActivity activity );
    /**
     * Returns false when the engine is done, and doFlip then finishes the activity.
     */
    private native static boolean deFlip(Bitmap bitmap);
    public native static void deConfigurationChanged( int width, int height );
    private native static boolean deTouchDown( int pointerId, int x , int y );
    private native static boolean deTouchUp( int pointerId, int x, int y );
    private native static boolean deTouchDrag( int pointerId, int x, int y );
    private native static boolean deKeyDown( int keyCode, int unicodeCode  );
    private native static boolean deKeyUp( int keyCode, int unicodeCode  );
    /**
     * Gets 1 when focus returns and 0 on pause.
     */
    private native static void deSetActive( int active );
    private native static void deShutdown();
    private native static void deTextInputComplete( String text, boolean cancelled );
    private native static void fbLoggedIn( boolean loggedIn, boolean cancelled, String facebookID, String email, String token, long user_data );
}
