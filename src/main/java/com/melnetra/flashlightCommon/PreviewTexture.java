/*
 * Builds a SurfaceTexture on top of an external OES GL texture, created inside a GL context that
 * EglContextManager sets up. A non-null surfaceTexture marks the initialized state, so a second
 * initialize or release in a row does nothing. getSurfaceTexture returns null until initialize has
 * run.
 */
package com.melnetra.flashlightCommon;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class PreviewTexture {
	private int[] textureIds;

	private EglContextManager glHelper;
	private SurfaceTexture surfaceTexture;

	public void release() {
		if (surfaceTexture != null) {
			// The texture is deleted before glHelper is released, while the context that created
			// it still exists.
			GLES20.glDeleteTextures(1, textureIds, 0);

			glHelper.release();

			textureIds = null;
			glHelper = null;
			surfaceTexture = null;
		}
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public void initialize() {
		if (surfaceTexture == null) {
			// create GL helper to set up a GL context to create the texture
			glHelper = new EglContextManager();
			glHelper.initialize();

			textureIds = new int[1];

			// Generate textures and bind them.
			GLES20.glGenTextures(1, textureIds, 0);
			
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
			
			// Set filter parameters
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// Wrapping mode parameters
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			surfaceTexture = new SurfaceTexture(textureIds[0]);
		}
	}
}
