/*
 * Holds the prices and info texts for one connection id under two price types, 125 and 4004,
 * starting at 0.0 and empty strings; getters return an empty string for a null info or id.
 */
package ch.sbb.mobile.android.lib.soap;

/**
 * Container für Preisinformationen
 *
 */
public class PreisInfo {

	private double preis125 = 0.0;
	private double preis4004 = 0.0;
	private String info125 = "";
	private String info4004 = "";
	private final String id;

	public PreisInfo(String id) {
		this.id = id;
	}

	public double getPreis125() {
		return preis125;
	}

	/**
	 * True only for a price above zero, so a price left at 0.0 counts as absent.
	 */
	public boolean has4004() {
		return preis4004 > 0.0;
	}

	public void setPreis125(double preis125) {
		this.preis125 = preis125;
	}

	public void setPreis4004(double preis4004) {
		this.preis4004 = preis4004;
	}

	public String getInfo125() {
		return info125 != null ? info125 : "";
	}

	public String getInfo4004() {
		return info4004 != null ? info4004 : "";
	}

	public void setInfo125(String info125) {
		this.info125 = info125;
	}

	public void setInfo4004(String info4004) {
		this.info4004 = info4004;
	}

	public String getId() {
		return id != null ? id : "";
	}
}
