/*
 * Table row that owns the click listeners and the pressed state for its ListTableItem cells. The
 * cells call setItemsPressed and the invoke methods, while the click setters only store the
 * listeners and do not set up the row's own View click handling.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;

import ch.sbb.mobile.android.lib.R;

public class ListTableRow extends TableRow {
	public enum RowPosition {
		TOP, CENTER, BOTTOM
	}
	
	/**
	 * True only while setItemsPressed runs; ListTableItem.setPressed ignores any call made while
	 * it is false.
	 */
	private boolean _inPressUpdate;
	private OnClickListener _clickListener;
	private OnLongClickListener _longClickListener;
	
	public ListTableRow(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListTableRow(final Context context) {
		super(context);
	}
	
	public boolean isInPressUpdate() {
		return _inPressUpdate;
	}
	
	public void setItemsPressed(final boolean pressed) {
		_inPressUpdate = true;
		for (int i = 0; i < this.getChildCount(); i++) {
			final View child = this.getChildAt(i);
			child.setPressed(pressed);
		}
		// Reset after the loop so that pressed changes coming from elsewhere are ignored by the
		// cells again.
		_inPressUpdate = false;
	}
	
	public void updateChildren() {
		final int nbChildren = this.getChildCount();
		for (int i = 0; i < nbChildren; i++) {
			final View childView = this.getChildAt(i);
			childView.setBackgroundResource(R.drawable.background_withdivider_selector);
		}
	}
	
	@Override
	public void setOnClickListener(final OnClickListener l) {
		_clickListener = l;
	}
	
	@Override
	public void setOnLongClickListener(final OnLongClickListener l) {
		_longClickListener = l;
	}
	
	public void invokeClickListener() {
		if (_clickListener != null) {
			// The row, not the touched cell, is passed as the clicked view.
			_clickListener.onClick(this);
		}
	}
	
	public void invokeLongClickListener() {
		if (_longClickListener != null) {
			_longClickListener.onLongClick(this);
		}
	}
}
