/*
 * A cell of a ListTableRow that turns focus, touch and key input into pressed state and clicks on
 * the whole row rather than on itself. Its parent must be a ListTableRow, since every handler
 * casts getParent() to it. Pressing goes through the row's setItemsPressed, so all cells in the
 * row highlight together, and clicks go to the listener the row holds.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class ListTableItem extends LinearLayout {
	public ListTableItem(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListTableItem(final Context context) {
		super(context);
	}
	
	@Override
	protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
		((ListTableRow)this.getParent()).setItemsPressed(gainFocus);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			((ListTableRow)this.getParent()).invokeClickListener();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void setPressed(final boolean pressed) {
		// Only the row's own press update gets through, so pressed changes made on this cell alone
		// are dropped and all cells stay in step.
		if (((ListTableRow)this.getParent()).isInPressUpdate()) {
			super.setPressed(pressed);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean r = false;
		
		// A cell that is not clickable returns false for every event.
		if (this.isClickable()) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				r = true;
				((ListTableRow)this.getParent()).setItemsPressed(true);
			} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				r = true;
				((ListTableRow)this.getParent()).setItemsPressed(false);
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// The touch slop is set according to the platform on
				// which the application is running.
				final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// The move test widens the cell by the touch slop on every side; e.g. with a slop
				// of 16 on a cell 200 px wide, any x from -16 to 215 keeps the row pressed.
				if (x < 0 - slop || x >= getWidth() + slop || y < 0 - slop || y >= getHeight() + slop) {
					((ListTableRow)this.getParent()).setItemsPressed(false);
				} else {
					((ListTableRow)this.getParent()).setItemsPressed(true);
				}
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				((ListTableRow)this.getParent()).setItemsPressed(false);
				
				// The touch slop is set according to the platform on
				// which the application is running.
				final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// A lift inside the same widened bounds counts as a click; a lift outside only
				// clears the pressed state and returns false.
				if ((x >= 0 - slop && x < getWidth() + slop && y >= 0 - slop && y < getHeight() + slop)) {
					((ListTableRow)this.getParent()).invokeClickListener();
					r = true;
				}
			}
		}
		
		// True is returned for down, cancel and a click, while moves return false.
		return r;
	}
}
