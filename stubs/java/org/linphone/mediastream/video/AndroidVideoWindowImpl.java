// Stand-in for the native media library's Java API (org.linphone.mediastream.video), written from
// this project's call sites. Not the vendor's code.
// Reports when the rendering and preview surfaces become ready or go away; nothing is drawn.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface events are only passed on to the listener here, unlike the library class, which also
 * draws the decoded video on the rendering surface with OpenGL ES.
 */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView mRenderingSurface;
    private final SurfaceView mPreviewSurface;
    private final SurfaceHolder.Callback mRenderingCallback;
    private final SurfaceHolder.Callback mPreviewCallback;

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
        mRenderingSurface = renderingSurface;
        mPreviewSurface = previewSurface;
        mRenderingCallback = new Callback(listener, true);
        mPreviewCallback = new Callback(listener, false);
        if (mRenderingSurface != null) {
            mRenderingSurface.getHolder().addCallback(mRenderingCallback);
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.getHolder().addCallback(mPreviewCallback);
        }
    }

    public void release() {
        if (mRenderingSurface != null) {
            mRenderingSurface.getHolder().removeCallback(mRenderingCallback);
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.getHolder().removeCallback(mPreviewCallback);
        }
    }

    private class Callback implements SurfaceHolder.Callback {
        private final VideoWindowListener mListener;
        private final boolean mRendering;

        Callback(VideoWindowListener listener, boolean rendering) {
            mListener = listener;
            mRendering = rendering;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mListener == null) {
                return;
            }
            if (mRendering) {
                mListener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mRenderingSurface);
            } else {
                mListener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mPreviewSurface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mListener == null) {
                return;
            }
            if (mRendering) {
                mListener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else {
                mListener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }
}
