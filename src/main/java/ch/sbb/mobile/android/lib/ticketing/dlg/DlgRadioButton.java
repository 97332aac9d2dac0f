/*
 * RadioButton that also carries a variable name and a value string, each set and read by callers.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.widget.RadioButton;

public class DlgRadioButton extends RadioButton {

	private String _variable;
	private String _value;

	public DlgRadioButton(Context c) {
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
