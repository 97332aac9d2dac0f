package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.widget.CheckBox;

/**
 * CheckBox for display on screen; allows for additional variables by extending
 * 
 */
public class DlgCheckBox extends CheckBox {

	/**
	 * Holds the name of the variable this checkbox writes and the value it stands for. Both are
	 * plain strings that stay null until they are set.
	 */
	private String _variable;
	private String _value;

	public DlgCheckBox(Context c) {
		super(c);
	}

	public void setVariable(String variable) {
		_variable = variable;
	}

	public String getVariable() {
		return _variable;
	}

	public void setValue(String value) {
		_value = value;
	}

	public String getValue() {
		return _value;
	}

}
