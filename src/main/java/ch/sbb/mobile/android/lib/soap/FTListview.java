/*
 * Serializable holder for one ticket row in a list: three display lines set after construction and
 * a ticket id fixed by the constructor.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;

public class FTListview implements Serializable
{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field set does
	 * not change.
	 */
	private static final long	serialVersionUID	= 3722555888322137204L;

	private String				mainline;
	private String				subline;
	private String				infoline;

	private String				ticketId;

	public FTListview(final String ticketId)
	{
		this.ticketId = ticketId;
	}

	public void setMainline( final String mainline )
	{
		this.mainline = mainline;
	}

	public String getMainline()
	{
		return mainline;
	}

	public void setSubline( final String subline )
	{
		this.subline = subline;
	}

	public String getSubline()
	{
		return subline;
	}

	public void setInfoline( final String infoline )
	{
		this.infoline = infoline;
	}

	public String getInfoline()
	{
		return infoline;
	}

	public String getTicketId() {
		return ticketId;
	}

}
