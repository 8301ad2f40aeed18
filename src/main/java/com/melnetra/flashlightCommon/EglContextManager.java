/*
 * Sets up offscreen EGL state in a fixed order: display, a config allowing ES 2.0 and pbuffers, a
 * context, and a 1x1 pbuffer surface, then binds them to the calling thread. release unbinds the
 * calling thread and destroys the surface and context. The three handle fields are the only state
 * the two methods share, so release belongs after initialize and on the same thread.
 */
package com.melnetra.flashlightCommon;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Creates a GL context of its own on a 1x1 pbuffer surface and makes it current, so that
 * PreviewTexture can create its texture without a view.
 */
public class EglContextManager {

	private static final String TAG = "Flashlight_EglContextManager";

	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLSurface surface = EGL14.EGL_NO_SURFACE;

	public void initialize() {
		FlashlightLog.logDebug(TAG, "initialize()");

		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major version lands at index 0 and the minor at index 1 of the same array.
		EGL14.eglInitialize(display, version, 0, version, 1);

		int[] configAttributes = { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// At most one matching config is requested, and that single config backs both the context
		// and the surface so the two stay compatible.
		EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, numConfigs, 0);

		int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);

		int[] surfaceAttributes = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
		surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);

		EGL14.eglMakeCurrent(display, surface, surface, context);
	}

	/**
	 * Releases the context and its surface; the display stays initialized for other users.
	 */
	public void release() {
		FlashlightLog.logDebug(TAG, "release()");

		// Unbinding comes first because EGL defers destroying a surface or context that is still
		// current.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);

		// Resetting to the "no" handles leaves no stale handles behind after destruction.
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		surface = EGL14.EGL_NO_SURFACE;
	}

}
