package com.vellaro.androidframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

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
		view = (DEAndroidFrameworkViewGLES2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the engine stand-in has received so far. */
	private static List<String> engine()
	{
		List<String> lines = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag("DE_ENGINE") )
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void launchStartsTheEngineAndBackEndsIt()
	{
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(view.getKeepScreenOn());
		assertTrue(engine().contains("audio init yes"));

		view.onSurfaceCreated(null, null);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertTrue(engine().contains("init " + metrics.widthPixels + " " + metrics.heightPixels + " 32 assets=yes activity=yes"));

		view.onDrawFrame(null);
		view.onDrawFrame(null);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		view.onDrawFrame(null);
		assertTrue(activity.isFinishing());
	}
}
