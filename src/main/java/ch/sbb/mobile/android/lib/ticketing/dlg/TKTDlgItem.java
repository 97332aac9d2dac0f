package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.util.List;

/**
 * enthält die Auswahlmöglichkeit für einen Dialog
 * 
 * 
 */
public class TKTDlgItem implements TKTIFDisplayItem {

	/**
	 * Wert des Labels
	 */
	private String value;

	/**
	 * Name des Labels
	 */
	private final String label;

	/**
	 * Auswahl
	 */
	private final String selected;

	/**
	 * zugehörige Variable
	 */
	private String variable;

	/**
	 * Ausdruck um zu beurteilen, ob das Item angezeigt wird
	 */
	private final String rendered;

	/**
	 * Standardkonstruktor für diese Klasse
	 * 
	 * @param value
	 * @param label
	 * @param selected
	 * @param rendered
	 */
	public TKTDlgItem(final String value, final String label, final String selected, final String rendered) {
		super();
		this.value = value;
		this.label = label;
		this.selected = selected;
		this.rendered = rendered;
	}

	/**
	 * Gibt den Label Text für das TKTDlgItem zurück
	 * 
	 * @return den Label Text für das TKTDlgItem
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gibt den Label Text für das TKTDlgItem in der aktuellen Sprache zurück
	 * 
	 * @return den Label Text in der aktuellen Sprache
	 */
	public String getTranslatedLabel(final Context context) {
		final String translatedLabel = TKTVariables.getValue(label, context);
		return translatedLabel;
	}

	/**
	 * Gibt die Selected Variable für das TKTDlgItem zurück
	 * 
	 * @return die Selected Variable für das TKTDlgItem
	 */
	public String getSelected() {
		return selected;
	}

	/**
	 * Gibt an, ob die Selected Variable für das TKTDlgItem angewäht ist
	 * 
	 * @return Boolean, ob die Selected Variable true ist
	 */
	public boolean isSelected(final Context context) {
		boolean result = false;
		// Selected unless the resolved value is blank or exactly "0"; for example "1" or "true"
		// count as selected.
		if (!TKTUtils.isBlank(TKTVariables.getValue(selected, context))
				&& !"0".equals(TKTVariables.getValue(selected, context))) {
			result = true;
		}

		return result;
	}

	/**
	 * Fügt eine Variable zu dem TKTDlgItem hinzu
	 * 
	 * @param variable
	 *            Variable die gesetzt werden soll
	 */
	public void setVariable(final String variable) {
		this.variable = variable;
	}

	/**
	 * Holt die Variable des TKTDlgItems
	 * 
	 * @return die Variable des TKTDlgItems
	 */
	public String getVariable() {
		return variable;
	}

	/**
	 * Setzt einen Wert für das Item
	 * 
	 * @param value
	 */
	public void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Gibt den Wert wieder, welcher von einem Item in ticketing dargestellt wird
	 * 
	 * @return den Wert des Items
	 */
	public String getValue() {
		return value;
	}

	/**
	 * getView-Methode für das Dlg Item
	 */
	public List<View> getView(final LayoutInflater inflater, final TicketingFragment containerFragment) {
		// Items are not shown as rows of their own; callers must handle the null list.
		return null;
	}

	/**
	 * Method to determine onResume behavior (Refresh)
	 */
	public void onResume(final Context context) {
	}

	/**
	 * Method to determine whether the TKTDlgItem is currently displayed for the user to read.
	 * 
	 * @return True, when it should be displayed, false otherwise.
	 */
	public boolean isRendered(Context context) {
		String renderedExpression = TKTVariables.getValue(this.rendered, context);
		return TKTUtils.isExpressionTrue(renderedExpression);
	}

	/**
	 * Gibt das Rendered-Objekt des TKTDlgItems zurück
	 * 
	 * @return die Render-Variable des TKTDlgItems
	 */
	public String getRendered() {
		return rendered;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
		dest.writeString(label);
		dest.writeString(selected);
		// variable is parcelled although the public constructor does not set it, so it may be
		// null.
		dest.writeString(variable);
		dest.writeString(rendered);
	}

	public TKTDlgItem(Parcel src) {
		value = src.readString();
		label = src.readString();
		selected = src.readString();
		variable = src.readString();
		rendered = src.readString();
	}

	@Override
	public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
		// Every occurrence of the pattern in value and label is replaced by the iteration value,
		// for example "item_#" with pattern "#" and value "3" becomes "item_3"; selected and
		// rendered are kept unchanged.
		final String newValue = StringUtil.replace(value, iterVarpattern, iterVar);
		final String newLabel = StringUtil.replace(label, iterVarpattern, iterVar);
		final TKTDlgItem newItem = new TKTDlgItem(newValue, newLabel, selected, rendered);
		newItem.setVariable(var);
		return newItem;
	}

	@Override
	public boolean isIterationSupported(String iterVar) {
		// Checked against value only; a label alone containing the pattern does not make the item
		// iterable.
		return value != null && value.contains(iterVar);
	}

	@Override
	public void readUserInput() {
		// Nothing to do here for TKTDlgItems
	}

	public static final Parcelable.Creator<TKTDlgItem> CREATOR = new Parcelable.Creator<TKTDlgItem>() {
		@Override
		public TKTDlgItem createFromParcel(Parcel source) {
			return new TKTDlgItem(source);
		}

		@Override
		public TKTDlgItem[] newArray(int size) {
			return new TKTDlgItem[size];
		}
	};

	/**
	 * The clone method for TKTDlgItem.
	 * 
	 * @return A clone of this TKTDlgItem.
	 */
	public TKTDlgItem clone() {
		TKTDlgItem item = new TKTDlgItem(value, label, selected, rendered);
		// variable is set separately because the constructor does not take it.
		item.setVariable(variable);
		return item;
	}
}
