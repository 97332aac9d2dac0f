/*
 * Package-private holder for an ID and two article strings, filled by direct field access since it
 * has no setters.
 */
package ch.sbb.mobile.android.lib.soap;

class VerbindungResponse {
	String id = null;
	String artikel125 = null;
	String artikel4004 = null;
	
	public String getId() {
		return id;
	}

	public String getArtikel125() {
		return artikel125;
	}

	public String getArtikel4004() {
		return artikel4004;
	}

}
