/*
 * Draws the loaded network image clipped to a rounded rectangle that fills the view, rebuilding
 * the clip on every draw from the view's current size.
 */
package com.velvovex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image drawn with rounded corners.
 */
public class RoundRectImageView extends NetworkImageView {
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundRectImageView(Context context) {
		super(context);
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The corner radius is a sixth of the shorter side, so a 120 by 90 view gets 15-pixel
		// corners.
		float radius = Math.min(getWidth(), getHeight()) / 6f;
		rect.set(0, 0, getWidth(), getHeight());
		// The path is reused between draws, so it is reset first or earlier outlines would add to
		// the clip.
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
