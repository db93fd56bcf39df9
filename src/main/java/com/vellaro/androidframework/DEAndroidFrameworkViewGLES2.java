/*
 * Binds the engine to GLSurfaceView's render thread: the view is its own renderer, so initDE and
 * doFlip run on that thread rather than the UI thread, always through the activity handed to the
 * constructor.
 */
package com.vellaro.androidframework;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES 2 view: starts the engine when the surface is created and runs one engine frame
 * per drawn frame.
 */
class DEAndroidFrameworkViewGLES2 extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private DEAndroidFrameworkActivity mActivity;

	public DEAndroidFrameworkViewGLES2(Context context, DEAndroidFrameworkActivity activity)
	{
		super(context);
		mActivity = activity;
		// GLSurfaceView requires the client version to be set before setRenderer, so these two
		// calls cannot swap.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mActivity.initDE();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	public void onDrawFrame(GL10 gl)
	{
		mActivity.doFlip();
	}
}
