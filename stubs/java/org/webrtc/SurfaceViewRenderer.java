// Stands in for WebRTC's org.webrtc.SurfaceViewRenderer: the video view; it keeps its settings, no frames are drawn.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
	private EglBase.Context eglContext;
	private boolean mirror;
	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only keeps the context, where WebRTC's renderer starts its EGL drawing here.
	 */
	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		eglContext = sharedContext;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
		this.scalingType = scalingType;
		requestLayout();
	}

	public void release() {
		eglContext = null;
	}
}
