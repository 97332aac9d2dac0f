/*
 * A Serializable holder for three string values set in the constructor and exposed through plain
 * getters and setters. No value is checked, so any of them may be null.
 */
package ch.sbb.mobile.android.lib.com;

import java.io.Serializable;

public class TransportHandler implements Serializable {
	
	private static final long serialVersionUID = 3936773128709942854L;
	private String _tNr;
	private String _puic;
	private String _cycle;
	
	public TransportHandler(String tNr, String puic, String cycle)
	{
		_tNr = tNr;
		_puic = puic;
		_cycle = cycle;
	}
	
	public String getCycle() {
		return _cycle;
	}
	public String getPuic() {
		return _puic;
	}
	public String gettNr() {
		return _tNr;
	}
	public void setCycle(String cycle) {
		this._cycle = cycle;
	}
	public void setPuic(String puic) {
		this._puic = puic;
	}
	public void settNr(String nr) {
		this._tNr = nr;
	}
}
