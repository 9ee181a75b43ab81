/*
 * Drives a GLSurfaceView whose renderer clears the surface to a new colour each frame; starting
 * the case resumes its render thread, and finishing or releasing it pauses that thread.
 */
package com.zallalio.aging.engine.testcase;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.xml.Node;
import com.zallalio.qa.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GPU load: a GL view redrawn without pause, its colour cycling frame by frame.
 */
public class CaseThreeDimensional extends BaseCase {
    private GLSurfaceView mGlView;
    private int mFrame;

    @Override
    protected void onInitialize(Node caseNode) {
        setView(R.layout.case_three_dimensional);
        setName(R.string.case_three_dimensional);
        mGlView = mView.findViewById(R.id.gl_view);
        // The ES 2 context has to be requested before setRenderer, as GLSurfaceView requires.
        mGlView.setEGLContextClientVersion(2);
        mGlView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The phase climbs from 0 to 119/120 and wraps every 120 frames: frame 0 gives red
                // 0 and green 1, frame 60 gives red 0.5 and green 0.5, with blue fixed at 0.5.
                float phase = (mFrame++ % 120) / 120f;
                GLES20.glClearColor(phase, 1f - phase, 0.5f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        // Continuous mode redraws without waiting for requestRender, and is only allowed after
        // setRenderer.
        mGlView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    protected boolean onCaseStarted() {
        mGlView.onResume();
        return false;
    }

    @Override
    protected void onCaseFinished() {
        mGlView.onPause();
    }

    @Override
    protected void onRelease() {
        mGlView.onPause();
    }
}
