/* Stand-in for the SIP library's video window: only tells its listener when the rendering surface comes and goes. */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * init() attaches, once, a holder callback that passes the rendering surface's creation and
 * destruction to the listener; release() detaches it and clears the listener, so init() may run
 * again.
 */
public class AndroidVideoWindowImpl {
	private final SurfaceView renderingSurface;
	private final SurfaceView previewSurface;
	private VideoWindowListener listener;
	private SurfaceHolder.Callback callback;

	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
		this.renderingSurface = renderingSurface;
		this.previewSurface = previewSurface;
	}

	public void setListener(VideoWindowListener listener) {
		this.listener = listener;
	}

	// Watches the rendering surface's holder; the preview surface is not watched.
	public void init() {
		if (renderingSurface == null || callback != null) return;
		callback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (listener != null) listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (listener != null) listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		};
		renderingSurface.getHolder().addCallback(callback);
	}

	public void release() {
		if (renderingSurface != null && callback != null) {
			renderingSurface.getHolder().removeCallback(callback);
		}
		callback = null;
		listener = null;
	}
}
