package com.altarel.IMP.realtimes.gles;

import android.graphics.ColorMatrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.altarel.IMP.photoeditor.filters.FilterProcessor;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws video frames (from a SurfaceTexture) and photos (2D textures) into the current viewport
 * with the story's color filter, and shapes the section that enters during a transition: a
 * blend fades it in, the others reveal it by a swipe, bars, squares or through a flash.
 * Needs the GL context current; call initGl once before drawing.
 */
public class GlRenderer {

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vPosition;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"    vPosition = aTextureCoord.xy;\n" +
			"}\n";

	private static final String FRAGMENT_BODY =
			"varying vec2 vTextureCoord;\n" +
			"varying vec2 vPosition;\n" +
			"uniform mat4 uColorMatrix;\n" +
			"uniform vec4 uColorOffset;\n" +
			"uniform float uAlpha;\n" +
			"uniform int uTransition;\n" +
			"uniform int uReverse;\n" +
			"uniform int uPremultiplied;\n" +
			"float reveal(vec2 p, float progress) {\n" +
			"    if (uReverse == 1) p.x = 1.0 - p.x;\n" +
			"    if (uTransition == 1) return step(p.x, progress);\n" +
			"    if (uTransition == 2) return step(fract(p.y * 8.0), progress);\n" +
			"    if (uTransition == 3) {\n" +
			"        vec2 cell = floor(p * 8.0);\n" +
			"        float threshold = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);\n" +
			"        return step(threshold, progress);\n" +
			"    }\n" +
			"    if (uTransition == 4) return step(0.5, progress);\n" +
			"    return progress;\n" +
			"}\n" +
			"void main() {\n" +
			"    vec4 color = pickColor(vTextureCoord);\n" +
			"    if (uPremultiplied == 1 && color.a > 0.0) color.rgb /= color.a;\n" +
			"    color = clamp(uColorMatrix * color + uColorOffset, 0.0, 1.0);\n" +
			"    if (uTransition == 4) color.rgb = mix(color.rgb, vec3(1.0), 1.0 - abs(2.0 * uAlpha - 1.0));\n" +
			"    float alpha = color.a * reveal(vPosition, uAlpha);\n" +
			"    gl_FragColor = vec4(color.rgb * alpha, alpha);\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_EXT =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"vec4 pickColor(vec2 coord) { return texture2D(sTexture, coord); }\n" +
			FRAGMENT_BODY;

	private static final String FRAGMENT_SHADER_2D =
			"precision mediump float;\n" +
			"uniform sampler2D sTexture;\n" +
			"vec4 pickColor(vec2 coord) { return texture2D(sTexture, coord); }\n" +
			FRAGMENT_BODY;

	private static final float[] QUAD_VERTICES = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};

	private static final float[] QUAD_TEXTURE = {
			0.0f, 0.0f,
			1.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
	};

	private final FloatBuffer vertexBuffer = floatBuffer(QUAD_VERTICES);
	private final FloatBuffer textureBuffer = floatBuffer(QUAD_TEXTURE);
	private final float[] colorMatrix = new float[16];
	private final float[] colorOffset = new float[4];
	private final float[] mvpMatrix = new float[16];
	private final float[] texMatrix = new float[16];

	private RealTimesFilter filter;
	private RealTimesTransition transition;
	private int externalProgram;
	private int textureProgram;

	public GlRenderer(RealTimesFilter filter, RealTimesTransition transition) {
		this.transition = transition;
		setFilter(filter);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Compiles the programs; needs the GL context current.
	 */
	public void initGl() {
		externalProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
		textureProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
	}

	public synchronized void setFilter(RealTimesFilter filter) {
		this.filter = (filter != null) ? filter : RealTimesFilter.ORIGINAL;

		ColorMatrix matrix = FilterProcessor.colorMatrix(this.filter);
		float[] m = (matrix != null) ? matrix.getArray() : new ColorMatrix().getArray();
		// android's matrix is row major 4x5 with offsets in 0..255; GL wants column major 4x4 and
		// offsets in 0..1
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				colorMatrix[column * 4 + row] = m[row * 5 + column];
			}
			colorOffset[row] = m[row * 5 + 4] / 255f;
		}
	}

	public synchronized void setTransition(RealTimesTransition transition) {
		this.transition = transition;
	}

	public synchronized RealTimesTransition getTransition() {
		return transition;
	}

	/**
	 * An external texture for a SurfaceTexture that a decoder renders video frames into.
	 */
	public int createTexture() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		EglCore.checkGlError("glGenTextures");
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		EglCore.checkGlError("glTexParameter");
		return textures[0];
	}

	/**
	 * Draws the latest video frame over the whole viewport.
	 * @param rotation the rotation of the video in degrees
	 * @param swapMode the index of the transition; odd indices run it the other way
	 */
	public void drawSurfaceTexture(SurfaceTexture surfaceTexture, int textureId, int[] viewportRect, boolean blend, float alpha,
			int rotation, int swapMode, boolean premultiplied) {
		surfaceTexture.getTransformMatrix(texMatrix);
		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.rotateM(mvpMatrix, 0, -rotation, 0, 0, 1);
		draw(externalProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, blend, alpha, swapMode, premultiplied);
	}

	/**
	 * Draws a photo: a quad of width x height pixels, its center moved by x, y pixels and zoomed
	 * by scaleX, scaleY, in a viewport of viewportRect's size.
	 */
	public void drawTexture(int textureId, int[] viewportRect, int x, int y, int width, int height, boolean blend, float alpha,
			int rotation, int swapMode, float scaleX, float scaleY, boolean premultiplied) {
		float viewportWidth = Math.max(1, viewportRect[2]);
		float viewportHeight = Math.max(1, viewportRect[3]);

		Matrix.setIdentityM(mvpMatrix, 0);
		Matrix.translateM(mvpMatrix, 0, 2f * x / viewportWidth, 2f * y / viewportHeight, 0);
		Matrix.scaleM(mvpMatrix, 0, width * scaleX / viewportWidth, height * scaleY / viewportHeight, 1);
		Matrix.rotateM(mvpMatrix, 0, -(rotation - rotation % 90), 0, 0, 1);

		// bitmaps are uploaded top row first, so the texture is flipped vertically
		Matrix.setIdentityM(texMatrix, 0);
		Matrix.translateM(texMatrix, 0, 0, 1, 0);
		Matrix.scaleM(texMatrix, 0, 1, -1, 1);
		draw(textureProgram, GLES20.GL_TEXTURE_2D, textureId, blend, alpha, swapMode, premultiplied);
	}

	private synchronized void draw(int program, int target, int textureId, boolean blend, float alpha, int swapMode, boolean premultiplied) {
		GLES20.glUseProgram(program);
		EglCore.checkGlError("glUseProgram");

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(target, textureId);

		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColorMatrix"), 1, false, colorMatrix, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColorOffset"), 1, colorOffset, 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), blend ? alpha : 1.0f);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTransition"), blend ? transitionShape() : 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uReverse"), (swapMode & 1));
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPremultiplied"), premultiplied ? 1 : 0);

		if (blend) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		int textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		GLES20.glEnableVertexAttribArray(textureHandle);
		GLES20.glVertexAttribPointer(textureHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		EglCore.checkGlError("glDrawArrays");

		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(textureHandle);
		GLES20.glBindTexture(target, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * 0 fades, 1 swipes, 2 reveals by bars, 3 by squares, 4 through a flash.
	 */
	private int transitionShape() {
		if (transition == null) {
			return 0;
		}
		switch (transition) {
			case SWIPE:
				return 1;
			case BAR_SWIPE:
				return 2;
			case SQUARES:
				return 3;
			case FLASH:
				return 4;
			default:
				return 0;
		}
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		int program = GLES20.glCreateProgram();
		EglCore.checkGlError("glCreateProgram");
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("Could not link program: " + log);
		}
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		EglCore.checkGlError("glCreateShader type=" + type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Could not compile shader " + type + ": " + log);
		}
		return shader;
	}
}
