/*
 * Draws a map marker as a 25 by 25 rounded square in a colour given as a string, with a
 * half-transparent fill and an outline in the full colour. The shape's own paint is ignored, and
 * onDraw paints the shape twice with the two prepared paints.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class MapMarkerDrawable extends ShapeDrawable {
	private static final int SHAPE_SIZE = 25;
	private static final int STROKE_WIDTH = 1;
	private static final int FILL_ALPHA = 125;
	private static final int CORNER_RADIUS = 10;

	private final Paint fillpaint, strokepaint;
	
	public MapMarkerDrawable(final String color) {
		super(generateShape());

		final int indexedColor = getZoneColor(color);

		this.fillpaint = new Paint(this.getPaint());
		this.fillpaint.setColor(indexedColor);
		// Alpha 125 out of 255 makes the fill about half transparent.
		this.fillpaint.setAlpha(FILL_ALPHA);

		this.strokepaint = new Paint(this.fillpaint);
		this.strokepaint.setStyle(Paint.Style.STROKE);
		this.strokepaint.setStrokeWidth(STROKE_WIDTH);
		// Setting the colour again also replaces the alpha copied from the fill, so the outline
		// uses the colour's own alpha.
		this.strokepaint.setColor(indexedColor);
	}

	@Override
	protected void onDraw(final Shape shape, final Canvas canvas, final Paint paint) {
		shape.draw(canvas, this.fillpaint);
		shape.draw(canvas, this.strokepaint);
	}

	static final Shape generateShape() {
		final float radius[] = new float[] { CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS,
				CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS };
		final RoundRectShape rr = new RoundRectShape(radius, null, null);
		// All eight radii are 10, so every corner is rounded equally, and the null inset means the
		// shape has no inner hole.
		rr.resize(SHAPE_SIZE, SHAPE_SIZE);
		return rr;
	}
	
	/**
	 * Falls back to grey for any string that Color.parseColor rejects, such as an unknown name or
	 * malformed hex, or for any other exception it throws.
	 */
	public final int getZoneColor(final String color) {
		int c = Color.GRAY;
		try {
			c = Color.parseColor(color);
		}
		catch (final Exception ex) {
			// Default is grey if color is invalid
		}
		return c;
	}
}
