/*
 * Station autocomplete field with a clear button drawn at its right edge, shown only while there
 * is text or the field has just been enabled. A tap in the rightmost 50 dp clears the text; in
 * just-delete mode that tap is consumed and the listener is told with a null view. Other taps, and
 * centre or printing keys, report this view to the change-to-input listener.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

public class StationInputView extends AutoCompleteTextView {
    private Drawable _x;
    private ChangeToInputStationListener _listener;
    /**
     * When true, a tap on the clear area only clears the text and notifies with null, without
     * reaching the field's normal touch handling.
     */
    private boolean _justDeleteOnClick = false;

    public interface ChangeToInputStationListener {
        public void onChangeToInput(final View view);
    }

    public StationInputView(final Context context) {
        super(context);
        setClearButton();
    }

    public StationInputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setClearButton();
    }

    public StationInputView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        setClearButton();
    }

    public void setChangeToInputListener(final ChangeToInputStationListener listener) {
        this._listener = listener;
    }

    public void setClearButton() {
        _x = getResources().getDrawable(R.drawable.button_backspace);
        // Bounds must be set before setCompoundDrawables, which draws the drawable at exactly
        // those bounds.
        _x.setBounds(0, 0, _x.getIntrinsicWidth(), _x.getIntrinsicHeight());
        super.setCompoundDrawables(null, null, _x, null);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int lengthBefore, final int lengthAfter) {
        // Hides the button whenever the text becomes empty, e.g. right after the clear tap sets it
        // to "".
        showClearButton(text.length() > 0);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();

        if (isEnabled()) {
	        if (event.getAction() == MotionEvent.ACTION_UP) {
	            // The clear area is the rightmost 50 dp, whether or not the button is currently
	            // shown.
	            if (x > getWidth() - ResourceUtil.dpToPx(getContext(), 50)) {
	                setText("");
	                // Without just-delete mode a clear tap falls through, so the listener below
	                // still receives this view and the normal touch handling still runs.
	                if (_justDeleteOnClick) {
	                    if (_listener != null) {
	                        _listener.onChangeToInput(null);
	                    }
	                    return true;
	                }
	            } else {
	                // A tap elsewhere focuses the field before the normal touch handling.
	                requestFocus();
	            }
	        } else if (x > getWidth() - ResourceUtil.dpToPx(getContext(), 50) && _justDeleteOnClick) {
                // The rest of a tap on the clear area is taken here; only its up event clears.
                return true;
            }
        }

        if (_listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // A lift inside the bounds widened by the touch slop counts as a tap.
            if (x >= 0 - slop && x < getWidth() + slop && y >= 0 - slop && y < getHeight() + slop) {
                _listener.onChangeToInput(this);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // When a listener is set, the centre key or any printing key is consumed here and does not
        // reach the field's own key-up handling.
        if (_listener != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.isPrintingKey())) {
            _listener.onChangeToInput(this);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void setJustDeleteOnClick(final boolean justDelete) {
        _justDeleteOnClick  = justDelete;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Enabling shows the button even if the field is empty, until the next text change hides
        // it again.
        showClearButton(enabled);
        super.setEnabled(enabled);
    }

    private void showClearButton(final boolean drawButton) {
        // _x is null until setClearButton runs after the superclass constructor, so a text change
        // made during construction must skip the button.
        if (_x != null) {
            if (drawButton) {
                super.setCompoundDrawables(null, null, _x, null);
            } else {
                super.setCompoundDrawables(null, null, null, null);
            }
        }
    }
}
