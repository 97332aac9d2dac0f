/*
 * Station connection point that also carries an external id string, which can still be changed
 * after construction.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

public class SBBStation extends StationConnectionPoint {
	private static final long serialVersionUID = 1977269093879367313L;
	private String _externalId;
	
	public SBBStation(String name, String externalId) {
		super(name);
		_externalId=externalId;
	}

    public void setExternalId(String externalId) {
		this._externalId = externalId;
	}

    public String getExternalId() {
		return _externalId;
	}
}
