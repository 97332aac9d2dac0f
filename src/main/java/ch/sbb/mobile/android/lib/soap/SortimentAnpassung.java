/*
 * Serializable record of one assortment update. It holds a validity window, when it was last
 * checked, the client's and the new XML version stamps, a description, an XML language and two
 * user-state flags. It only stores values: setters assign without validation and getters return
 * the stored references.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class SortimentAnpassung implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = 778618051605999889L;
	
	/**
	 * The calendar fields are mutable objects that are shared and not copied, so a caller that
	 * changes a calendar it got from a getter also changes this object's state.
	 */
	private GregorianCalendar _gueltigAb;
	private GregorianCalendar _gueltigBis;
	private GregorianCalendar _lastTimeChecked;
	private GregorianCalendar _xmlVersionClient;
	private GregorianCalendar _xmlVersionNew;
	private String _description;
	private String _xmlSprache;
	
	/**
	 * Both flags start false and change only through their setters; nothing here keeps them
	 * consistent with each other or with the version stamps.
	 */
	private boolean _userHatAktualisiert = false;
	private boolean _userSollteAktualisieren = false;
	
	public GregorianCalendar getGueltigAb() {
		return _gueltigAb;
	}
	public void setGueltigAb(GregorianCalendar gueltigAb) {
		this._gueltigAb = gueltigAb;
	}
	public GregorianCalendar getGueltigBis() {
		return _gueltigBis;
	}
	public void setGueltigBis(GregorianCalendar gueltigBis) {
		this._gueltigBis = gueltigBis;
	}
	public GregorianCalendar getLastTimeChecked() {
		return _lastTimeChecked;
	}
	public void setLastTimeChecked(GregorianCalendar lastTimeChecked) {
		this._lastTimeChecked = lastTimeChecked;
	}
	public GregorianCalendar getXmlVersionClient() {
		return _xmlVersionClient;
	}
	public void setXmlVersionClient(GregorianCalendar xmlVersionClient) {
		this._xmlVersionClient = xmlVersionClient;
	}
	public GregorianCalendar getXmlVersionNew() {
		return _xmlVersionNew;
	}
	public void setXmlVersionNew(GregorianCalendar xmlVersionNew) {
		this._xmlVersionNew = xmlVersionNew;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		this._description = description;
	}
	public String getXmlSprache() {
		return _xmlSprache;
	}
	public void setXmlSprache(String xmlSprache) {
		this._xmlSprache = xmlSprache;
	}
	public boolean isUserHatAktualisiert() {
		return _userHatAktualisiert;
	}
	public void setUserHatAktualisiert(boolean userHatAktualisiert) {
		this._userHatAktualisiert = userHatAktualisiert;
	}
	public boolean isUserSollteAktualisieren() {
		return _userSollteAktualisieren;
	}
	public void setUserSollteAktualisieren(boolean userSollteAktualisieren) {
		this._userSollteAktualisieren = userSollteAktualisieren;
	}
	
}
