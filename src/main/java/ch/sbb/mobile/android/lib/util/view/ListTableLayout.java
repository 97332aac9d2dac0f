/*
 * Table layout for list-style rows that builds ListTableItem cells and margin params scaled to the
 * screen density. updateChildren gives the cells of each row the divider selector background, and
 * gives that background directly to any child that is not a row.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import ch.sbb.mobile.android.lib.R;

public class ListTableLayout extends TableLayout {
	/**
	 * One shared params object is handed to every created item, so changing it later changes all
	 * of them; each item gets weight 0.5 and fills its parent.
	 */
	private final TableRow.LayoutParams _itemParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	private final float _density;
	
	public ListTableLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		_itemParams.weight = 0.5f;
		_density = context.getResources().getDisplayMetrics().density;
	}
	
	public void updateChildren() {
		final int nbChildren = this.getChildCount();
		for (int i = 0; i < nbChildren; i++) {
			final View childView = this.getChildAt(i);
			// The drawing cache is switched on for every child, whether it is a row or not.
			childView.setDrawingCacheEnabled(true);
			if (childView instanceof ListTableRow) {
				final ListTableRow child = (ListTableRow)childView;
				child.updateChildren();
			} else {
				childView.setBackgroundResource(R.drawable.background_withdivider_selector);
			}
		}
	}
	
	public ListTableItem createTableItem(final int orientation) {
		final ListTableItem item = new ListTableItem(getContext());
		item.setLayoutParams(_itemParams);
		item.setOrientation(orientation);
		
		return item;
	}
	
	public LinearLayout.LayoutParams createStandardLayoutParams(final int gravity, final int leftMargin, final int rightMargin) {
		final LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		r.gravity = gravity;
		// Margins are given in dp; e.g. a left margin of 10 at density 1.5 becomes 15 px, and top
		// and bottom are fixed at 5 dp.
		r.leftMargin = (int) (leftMargin * _density);
		r.rightMargin = (int) (rightMargin * _density);
		r.topMargin = (int) (5 * _density);
		r.bottomMargin = (int) (5 * _density);
		
		return r;
	}
}
