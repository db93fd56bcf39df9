/*
 * Drives DEAndroidFrameworkActivity under Robolectric and judges it by what reaches the engine,
 * read back as exact text lines logged under the DE_ENGINE tag. Before each test, launch builds
 * and fully starts a fresh activity and takes the GL view as the first child of the content frame.
 * Private methods the engine calls through JNI, and private fields, are reached by reflection.
 * Work done on other threads is awaited by polling the log. Tests clear ShadowLog just before the
 * step they check, so lines from launch or earlier steps don't count.
 */
package com.vellaro.androidframework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DEAndroidFrameworkActivityTest
{
	private ActivityController<DEAndroidFrameworkActivity> controller;
	private DEAndroidFrameworkActivity activity;
	private DEAndroidFrameworkViewGLES2 view;

	@Before
	public void launch()
	{
		controller = Robolectric.buildActivity(DEAndroidFrameworkActivity.class).setup();
		activity = controller.get();
		// Later children of the content frame are the web view containers that
		// webPageShowsOverTheGame looks for at indexes 1 and 2.
		view = (DEAndroidFrameworkViewGLES2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the engine stand-in has received so far. */
	private static List<String> engine()
	{
		List<String> lines = new ArrayList<String>();
		// Lines keep the order they were logged in, and a repeated message appears once per send,
		// so assertEquals on this list checks both order and count.
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag("DE_ENGINE") )
			lines.add(item.msg);
		return lines;
	}

	/** Waits up to two seconds for another thread to make done true. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// 200 tries of 10 ms give the two-second limit; on timeout it returns quietly, so callers
		// must assert afterwards.
		for( int i = 0; i < 200 && !done.getAsBoolean(); ++i )
			Thread.sleep(10);
	}

	/** Waits until the engine has received the line, from whatever thread sends it. */
	private static void waitFor(String line) throws InterruptedException
	{
		waitUntil(() -> engine().contains(line));
		// Needed because waitUntil never fails by itself; the awaited line doubles as the failure
		// message.
		assertTrue(line, engine().contains(line));
	}

	/** Calls a method as the engine does through JNI, private ones too. */
	private static Object engineCalls(Object target, String name, Object... args) throws Exception
	{
		// Matches by name only and takes the first declared method of that name, so overloads
		// would be ambiguous; inherited methods are not searched, and invoke unboxes Integer and
		// Long arguments for primitive parameters.
		for( Method method : target.getClass().getDeclaredMethods() )
			if( method.getName().equals(name) )
			{
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static Object field(Object target, String name) throws Exception
	{
		// Only fields declared on the runtime class itself are found; one from a superclass throws
		// NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void launchStartsTheEngineAndBackEndsIt()
	{
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(view.getKeepScreenOn());
		// The audio line is already there after setup, before any surface exists.
		assertTrue(engine().contains("audio init yes"));

		// Called directly with nulls, which the view never reads.
		view.onSurfaceCreated(null, null);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Width and height come from the display metrics, so the expected line follows whatever
		// screen the test runs with.
		assertTrue(engine().contains("init " + metrics.widthPixels + " " + metrics.heightPixels + " 32 assets=yes activity=yes"));

		view.onDrawFrame(null);
		view.onDrawFrame(null);
		// Two frames alone don't finish the activity; it finishes only on the first frame drawn
		// after the back press, so the check between the key and the third frame matters.
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		view.onDrawFrame(null);
		assertTrue(activity.isFinishing());
	}

	/** Sends a touch event whose pointers are given as id, x, y. */
	private void touch(int action, int... pointers)
	{
		// Integer division drops any incomplete trailing triple; for example seven values give two
		// pointers.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for( int i = 0; i < count; ++i )
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = pointers[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// Down and event times, meta state, button state, device, edge flags, source and flags are
		// all 0, with precision 1 on both axes.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineByPointerId()
	{
		ShadowLog.clear();
		touch(MotionEvent.ACTION_DOWN, 0, 5, 5);
		touch(MotionEvent.ACTION_MOVE, 0, 7, 8);
		touch(MotionEvent.ACTION_UP, 0, 7, 8);
		assertEquals(asList("down 0 5 5", "drag 0 7 8", "up 0 7 8"), engine());

		ShadowLog.clear();
		// Puts pointer index 1 into the action bits, so the following POINTER_DOWN refers to the
		// second pointer, id 1 at 50,50.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 10, 1, 50, 50);
		// No index bits means index 0, so pointer id 0 is lifted. Afterwards id 1 is the only
		// pointer, at index 0, yet the engine still reports it as 1, which shows the engine gets
		// ids rather than indexes.
		touch(MotionEvent.ACTION_POINTER_UP, 0, 10, 10, 1, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 1, 60, 60);
		touch(MotionEvent.ACTION_UP, 1, 60, 60);
		assertEquals(asList("down 0 10 10", "down 1 50 50", "up 0 10 10", "drag 1 60 60", "up 1 60 60"), engine());
	}

	@Test
	public void keysReachTheEngineAndBackDoesNotCloseTheActivity()
	{
		ShadowLog.clear();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// 29 and 4 are KEYCODE_A and KEYCODE_BACK; the second number is 97 for A and 0 for back.
		// Both directions of back reach the engine and nothing closes.
		assertEquals(asList("keydown 29 97", "keyup 29 97", "keydown 4 0", "keyup 4 0"), engine());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void textInputReportsOkAndCancel()
	{
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		// The prompt shows as both title and message, and the initial text fills the field.
		activity.showVKB("Name", "Bob", false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(dialog).getTitle().toString());
		assertEquals("Name", shadowOf(dialog).getMessage().toString());
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("Bob", field.getText().toString());
		assertTrue(keyboard.isSoftInputVisible());
		field.setText("Alice");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result reaches the engine only after the main looper runs.
		ShadowLooper.idleMainLooper();
		assertTrue(engine().contains("text \"Alice\" cancelled=0"));
		assertFalse(keyboard.isSoftInputVisible());

		activity.showVKB("Password", "", true);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		field = (EditText) shadowOf(dialog).getView();
		// 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128).
		assertEquals(129, field.getInputType());
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertTrue(keyboard.isSoftInputVisible());
		ShadowLog.clear();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancel reports empty text with cancelled=1 and hides the keyboard.
		assertEquals(asList("text \"\" cancelled=1"), engine());
		assertFalse(keyboard.isSoftInputVisible());
		assertFalse(dialog.isShowing());

		activity.showVKB("Name", "", false);
		ShadowLog.clear();
		// Backing out of the dialog counts as a cancel, the same as the negative button.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(asList("text \"\" cancelled=1"), engine());
		assertFalse(keyboard.isSoftInputVisible());
	}

	@Test
	public void rotationSendsTheNewSizeWithoutRecreating()
	{
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertTrue(metrics.widthPixels > metrics.heightPixels);
		assertTrue(engine().contains("config " + metrics.widthPixels + " " + metrics.heightPixels));
		// The same instance means the change was handled in place, not by recreating the activity.
		assertSame(activity, controller.get());
	}

	@Test
	public void pauseFocusAndDestroyReachTheEngine() throws Exception
	{
		ShadowLog.clear();
		controller.pause();
		waitFor("audio enable 0");
		ShadowLooper.idleMainLooper();
		// Exactly one such line is expected once the main looper has run after the pause.
		assertEquals(1, ShadowLog.getLogsForTag("DE_FRAME").stream().filter(item -> item.msg.startsWith("Exception in activateVKB")).count());

		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		waitFor("active 1");
		// The full list after the clear has just these three lines in this order, so pausing and
		// the two focus changes together send nothing else.
		assertEquals(asList("active 0", "audio enable 0", "active 1"), engine());

		// The reference is read before destroy so its shadow can be checked afterwards.
		WebView webview = (WebView) field(activity, "webview");
		controller.destroy();
		assertTrue(shadowOf(webview).wasDestroyCalled());
		assertTrue(engine().contains("shutdown"));
	}

	@Test
	public void webPageShowsOverTheGame() throws Exception
	{
		engineCalls(activity, "openWebViewWithURL", 0, 0, 100, 100, "http://localhost/news");
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView webview = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		assertEquals("http://localhost/news", shadowOf(webview).getLastLoadedUrl());
		engineCalls(activity, "openWebViewWithURL", 0, 0, 100, 100, "http://localhost/help");
		// A second open reuses the same WebView, placed in a new container at the next child
		// index, instead of making another one.
		assertSame(webview, ((ViewGroup) content.getChildAt(2)).getChildAt(0));
		assertEquals("http://localhost/help", shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		assertEquals(webview.getSettings().getUserAgentString(), engineCalls(activity, "getUserAgent"));
		// This value ties the test to the SDK level Robolectric runs it under.
		assertEquals(35, engineCalls(activity, "getAPILevel"));
	}

	@Test
	public void startActivityRunsOnTheUiThread() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/"));
		Thread engineThread = new Thread(() -> activity.deStartActivity(intent));
		engineThread.start();
		engineThread.join();
		// Nothing has started yet after the engine thread joins: the start is only posted to the
		// main looper.
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		// filterEquals compares action, data, type, class and categories, not extras.
		assertTrue(intent.filterEquals(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void audioStreamsTheEngineMix() throws Exception
	{
		byte[][] written = new byte[1][];
		// Keeps a copy of the most recent buffer written to any track.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] = data.clone());
		DEAndroidFrameworkAudio audio = (DEAndroidFrameworkAudio) field(activity, "mAudio");
		int minimum = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

		audio.initAudio(4096, 44100, 16, 2);
		AudioTrack track = (AudioTrack) field(audio, "mAudioTrack");
		assertEquals(44100, track.getSampleRate());
		assertEquals(2, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		// 16-bit stereo is 4 bytes per frame, so the track holds twice the minimum size in bytes;
		// a minimum of 3528 bytes would mean 1764 frames.
		assertEquals(minimum * 2, track.getBufferSizeInFrames() * 4);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		waitFor("audio enable 1");
		waitUntil(() -> written[0] != null);
		// Each write is 4096 bytes, the first argument passed to initAudio.
		assertEquals(4096, written[0].length);
		// Bytes 0 and 64 differ, so the buffer is not filled with one repeated value.
		assertTrue(written[0][0] != written[0][64]);

		audio.pause();
		Thread puller = (Thread) field(audio, "mAudioPullerThread");
		// Pause must end the puller thread; the two-second join bounds the wait.
		puller.join(2000);
		assertFalse(puller.isAlive());
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		assertTrue(engine().contains("audio enable 0"));

		ShadowLog.clear();
		audio.resume();
		assertEquals(asList("audio enable 1"), engine());
		// The field is read again because resume sets a new, running puller thread.
		assertTrue(((Thread) field(audio, "mAudioPullerThread")).isAlive());

		audio.initAudio(4096, 44100, 8, 1);
		track = (AudioTrack) field(audio, "mAudioTrack");
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
		// For 8-bit mono, one byte per frame, the buffer in frames equals the minimum measured for
		// 16-bit stereo.
		assertEquals(minimum, track.getBufferSizeInFrames());
		audio.pause();

		ShadowLog.clear();
		new DEAndroidFrameworkAudio().resume();
		// An object that never had initAudio sends only this line on creation and resume, with no
		// audio enable line.
		assertEquals(asList("audio init yes"), engine());
	}

	/** The engine asks for a login; the login screen answers with the result and data given. */
	private List<String> facebookLogin(int resultCode, Intent data) throws Exception
	{
		ShadowLog.clear();
		// The number given here comes back unchanged as user_data in the engine line.
		engineCalls(activity, "showFacebookLogin", 1234567890123L);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { "email", "user_birthday" }, login.intent.getStringArrayExtra("permissions"));
		// Feeds the result back as if the login screen had returned it.
		shadowOf(activity).receiveResult(login.intent, resultCode, data);
		return engine();
	}

	@Test
	public void facebookLoginReportsTheUser() throws Exception
	{
		Intent data = new Intent().putExtra("access_token", "token7").putExtra("id", "42").putExtra("email", "ann@localhost");
		assertEquals(asList("fb loggedIn=1 cancelled=0 id=\"42\" email=\"ann@localhost\" token=\"token7\" user_data=1234567890123"),
			facebookLogin(Activity.RESULT_OK, data));
	}

	@Test
	public void facebookLoginReportsCancelErrorsAndUnreadableProfiles() throws Exception
	{
		// Every failure has the same shape: empty id, email and token, with cancelled=0.
		String failed = "fb loggedIn=0 cancelled=0 id=\"\" email=\"\" token=\"\" user_data=1234567890123";
		assertEquals(asList("fb loggedIn=0 cancelled=1 id=\"\" email=\"\" token=\"\" user_data=1234567890123"),
			facebookLogin(Activity.RESULT_CANCELED, null));
		assertEquals(asList(failed), facebookLogin(Activity.RESULT_OK, new Intent().putExtra("error", "denied")));
		assertEquals(asList(failed), facebookLogin(Activity.RESULT_OK, null));

		// Without an email extra the profile JSON lacks that key; the activity then logs a JSON
		// exception under the FACEBOOK tag and reports failure.
		assertEquals(asList(failed), facebookLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "token7").putExtra("id", "42")));
		assertTrue(ShadowLog.getLogsForTag("FACEBOOK: ").stream().anyMatch(item -> item.msg.startsWith("JSON exception")));
	}
}
