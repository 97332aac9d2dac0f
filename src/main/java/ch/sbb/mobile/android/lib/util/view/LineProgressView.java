/*
 * Draws a vertical route line with a circle for each station and a filled part showing how far a
 * train has got, plus an animated marker image that it adds to the parent. Callers register
 * station row views with addStationPoint; on the first layout after that, the enabled rows become
 * circle points, and the view then lays itself out again to reach the last point's height.
 * setProgress takes a fractional station index, which is interpolated between points to place both
 * the end of the fill and the marker. The marker is hidden at either end of the line or on
 * failure. removeAllViews resets the points so the next layout rebuilds them.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import ch.sbb.mobile.android.lib.R;

import java.util.ArrayList;

public class LineProgressView extends View {
    /**
     * These sizes are in dp and are multiplied by the screen density before use; e.g. at density 2
     * the line sits 24 px from the left and circles have a 12 px radius.
     */
    private static int DISTANCE_LEFT = 12;
    private static int CIRCLE_RADIUS = 6;
    private static int LINE_WIDTH_HALF = 2;

    private static int VIEW_WIDTH = 20;

    // Line
    private final Paint _linePaint;
    private final Paint _lineFill;

    // Circle
    private final Paint _circleFillPaint;
    private final Paint _circleStrokePaint;

    private final Rect _baseRect;
    private final Rect _progressRect;

    // Coordinates
    private final ArrayList<Point> _points = new ArrayList<Point>();
    /**
     * Only enabled rows become points, so _points may be shorter than _views, and progress indexes
     * count enabled rows only.
     */
    private final ArrayList<View> _views = new ArrayList<View>();

    private final float _density;

    /**
     * The marker lives in the parent and is not drawn by this view; it stays null until the view
     * is attached.
     */
    private ImageView _trainPos;

    private TrainPositionInfo _progress;

	public LineProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        _density = context.getResources().getDisplayMetrics().density;

        // Line
        _linePaint = new Paint();
        _linePaint.setStyle(Paint.Style.STROKE);
        _linePaint.setColor(Color.argb(255, 0, 0, 0));
        _linePaint.setStrokeWidth(1);

        _lineFill = new Paint();
        _lineFill.setStyle(Paint.Style.FILL);
        _lineFill.setColor(Color.argb(255, 0, 0, 0));

        // Circle
        _circleFillPaint = new Paint();
        _circleFillPaint.setStyle(Paint.Style.FILL);
        _circleFillPaint.setColor(Color.argb(255, 255, 255, 255));

        _circleStrokePaint = new Paint();
        _circleStrokePaint.setStyle(Paint.Style.STROKE);
        _circleStrokePaint.setColor(Color.argb(255, 0, 0, 0));
        _circleStrokePaint.setStrokeWidth(2);
        _circleStrokePaint.setAntiAlias(true);

        _baseRect = new Rect();
        _progressRect = new Rect();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The marker is created on attach and added to the parent, so getParent() must already be
        // a ViewGroup here. A marker left from an earlier attach is removed first.
        if (_trainPos != null && _trainPos.getParent() instanceof ViewGroup) {
            ((ViewGroup) _trainPos.getParent()).removeView(_trainPos);
        }
        _trainPos = new ImageView(getContext());
        _trainPos.setImageResource(R.drawable.train_position);
        ((ViewGroup)getParent()).addView(_trainPos);

        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.train_pos_anim);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        _trainPos.startAnimation(animation);
        // Here only exact positions 0 and 1, or failure, hide the marker; updateTrainPos applies
        // the wider range check.
        if(_progress != null && (_progress.getPosition() == 0 || _progress.getPosition() == 1 || _progress.isInFailure())) {
            _trainPos.setAnimation(null);
            _trainPos.setVisibility(View.GONE);
        }
    }

    public void addStationPoint(final View row) {
        _views.add(row);
    }

    public void setProgress(final TrainPositionInfo progress) {
        this._progress = progress;
        // Before attach there is no marker, and the stored progress is applied once layout builds
        // the points.
        if (_trainPos != null)
            updateTrainPos();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Points are built only once and reused by later layouts until removeAllViews clears them,
        // so rows registered afterwards are ignored until then.
        if (_points.size() == 0) {
            for(int i = 0; i < _views.size(); i++){
                final View v = _views.get(i);
                if (v.isEnabled()){
                    final Point pt = new Point();
                    pt.x = (int) (DISTANCE_LEFT * _density);
                    // The y is the middle of the row, pushed down by half a circle radius for
                    // every row but the first; e.g. a row from 100 to 140 at density 2 gives (100
                    // + 12 + 140) / 2 = 126, while a first row from 0 to 40 gives 20.
                    pt.y = (int) ((v.getTop() + (!(i == 0) ? CIRCLE_RADIUS * _density : 0) + v.getBottom()) / 2f);
                    _points.add(pt);
                }
            }

            // The new points change the measured height, so a fresh layout and redraw are queued
            // to run after this pass.
            post(new Runnable() {
                @Override
				public void run() {
                    requestLayout();
                    invalidate();
                }
            });

            updateTrainPos();
        }
    }

    /**
     * Clearing the points makes the next onLayout rebuild them from the rows added afterwards.
     */
    public void removeAllViews() {
        _views.clear();
        _points.clear();
    }

    /**
     * Immutable progress value: a fractional index into the station points, plus a failure flag
     * that hides the marker.
     */
    public static class TrainPositionInfo {
        private final float mPosition;
        private final boolean mInFailure;

        public TrainPositionInfo(final float position, final boolean inFailure) {
            mPosition = position;
            mInFailure = inFailure;
        }

        public float getPosition() {
            return mPosition;
        }

        public boolean isInFailure() {
            return mInFailure;
        }
    }

    private void updateTrainPos() {
        // A position at or below the first point, at or beyond the last point, or flagged as
        // failure hides the marker; e.g. with 4 points, 3.0 hides it and 2.9 shows it.
        if (_progress != null && (_progress.getPosition() <= 0 || _progress.getPosition() >= _points.size() - 1 || _progress.isInFailure())) {
            if (_trainPos.getVisibility() != View.GONE) {
                _trainPos.setAnimation(null);
                _trainPos.setVisibility(View.GONE);
                ((ViewGroup)getParent()).invalidate();
            }
        } else {
            // The animation is restarted only if hiding cleared it, so repeated updates do not
            // reset a running animation.
            if (_trainPos.getAnimation() == null) {
                final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.train_pos_anim);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                _trainPos.startAnimation(animation);
            }
            _trainPos.setVisibility(View.VISIBLE);
            final int currentY = calculateCurrentY();
            final int yStart = currentY - _trainPos.getDrawable().getIntrinsicHeight() / 2;
            // For odd drawable widths, xStart is shifted by one pixel so the marker stays centred on the line
            int xStart = (int) (DISTANCE_LEFT * _density) - _trainPos.getDrawable().getIntrinsicWidth() / 2;
            if(_trainPos.getDrawable().getIntrinsicWidth() % 2 == 1) {
                xStart--;
            }
            // The marker is placed by absolute x and y, which take effect only if the parent lays
            // out its children by these coordinates.
            final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, xStart, yStart);
            _trainPos.setLayoutParams(params);
        }
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (_points.size() == 0) return;

        final Point start = _points.get(0);
        final Point end = _points.get(_points.size() - 1);

        // Both rectangles share the same horizontal span around the point's x; at density 2 and x
        // 24 that span is 19 to 28. The base is only outlined from the first point to the last,
        // while the progress part is filled from the first point down to the current y.
        _baseRect.set(start.x - (int) (LINE_WIDTH_HALF * _density) - 1, start.y, start.x + (int) (LINE_WIDTH_HALF * _density), end.y);
        final int currentY = calculateCurrentY();
        _progressRect.set(start.x - (int) (LINE_WIDTH_HALF * _density) - 1, start.y, start.x + (int) (LINE_WIDTH_HALF * _density), currentY);
        canvas.drawRect(_baseRect, _linePaint);
        canvas.drawRect(_progressRect, _lineFill);

        // Circles are drawn after the line, white fill first and black outline second, so they
        // cover the line at each station.
        for (final Point p : _points) {
            canvas.drawCircle(p.x, p.y, CIRCLE_RADIUS * _density, _circleFillPaint);
            canvas.drawCircle(p.x, p.y, CIRCLE_RADIUS * _density, _circleStrokePaint);
        }
    }

    /**
     * Returns 0 when no progress is set and the last point's y from the last index on. Otherwise
     * it interpolates between the two points around the position; e.g. position 1.25 with points
     * at y 20, 100 and 180 gives 100 + 80 × 0.25 = 120.
     */
    private int calculateCurrentY() {
        final int currentY;
        if (_progress == null) {
            currentY = 0;
        } else if (_progress.getPosition() >= _points.size() - 1) {
            currentY = _points.get(_points.size() - 1).y;
        } else {
            /*
             * Determine the current y coordinates based on the position received. Use linear
             * interpolation to get the y position relative to the two points before and after the
             * position
             */
            final Point before = _points.get((int) _progress.getPosition());
            final Point after = _points.get((int) _progress.getPosition() + 1);
            final float positionMod = _progress.getPosition() - (int) _progress.getPosition();
            currentY = (int) (before.y + (after.y - before.y) * positionMod);
        }
        return currentY;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The measure specs are ignored: the width is always 20 dp, and the height is 10 dp below
        // the last point, or just 10 dp while no points exist.
        if (_points.size() == 0)
            setMeasuredDimension((int) (VIEW_WIDTH * _density), (int) (10 * _density));
        else
            setMeasuredDimension((int) (VIEW_WIDTH * _density), _points.get(_points.size() - 1).y + (int) (10 * _density));
    }
}
