/*
 * Decides whether seat and bike reservations are offered for a connection and builds the dialog
 * that starts them. Both checks read the connection's journey attribute bitmask and require a
 * national connection. getDialog lists the seat item, and outside B2B also the bike item. On a
 * click it runs the matching check again and either starts ticketing with the first and last stop
 * names or shows the matching error dialog.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.FahrplanUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class Remo {

	/**
	 * checks if the current connection allows us to reserve a bike
	 * @return true if possible
	 */
	public static boolean isVeloReservationPossible(Connection connection, Context context){
        int attributeMask = ConnectionUtil.getJourneyAttribute(connection);
        boolean isNational = FahrplanUtil.isNational(connection, context);

        // The masked value must equal the mask, so every bit of the mask has to be set, not just
        // one.
        boolean compulsory = (attributeMask & ConnectionUtil.MASK_BIKE_RESERVATION_REQUIRED) == ConnectionUtil.MASK_BIKE_RESERVATION_REQUIRED;
        boolean notPossible = (attributeMask & ConnectionUtil.MASK_BIKE_RESERVATION_NOT_POSSIBLE) == ConnectionUtil.MASK_BIKE_RESERVATION_NOT_POSSIBLE;

        // A bike reservation is offered only if it is required, not marked as impossible, and the
        // connection is national.
        return compulsory && !notPossible && isNational;
	}
	
	/**
	 * checks if the current connection is possible to be reserved
	 * @return true if possible
	 */
	public static boolean isSitzPlatzReservation(Connection connection, Context context){
        int attributeMask = ConnectionUtil.getJourneyAttribute(connection);
        boolean isNational = FahrplanUtil.isNational(connection, context);

        boolean compulsory = (attributeMask & ConnectionUtil.MASK_RESERVATION_REQUIRED) == ConnectionUtil.MASK_RESERVATION_REQUIRED;
        boolean possible = (attributeMask & ConnectionUtil.MASK_RESERVATION_POSSIBLE) == ConnectionUtil.MASK_RESERVATION_POSSIBLE;

		// A seat reservation is offered when it is possible and not required; a required
		// reservation makes this return false.
		return possible && !compulsory && isNational;
	}

	/**
	 * generates a dialog with reservation possibilities (seats and, outside B2B, bike reservation)
	 * @return a dialog with reservation possibilities
	 */
	static AlertDialog getDialog(final Connection connection, final AbstractTabFragmentActivity activity){
		final String items[];

		// In B2B only the seat item is listed, so the bike branch at index 1 cannot be reached.
		if(EnvironmentUtil.isB2B(activity)) {
			items = new String[]{activity.getString(R.string.resa_sitz)};
		} else {
			items = new String[]{activity.getString(R.string.resa_sitz), activity.getString(R.string.resa_velo)};
		}

		AlertDialog.Builder builderResa = new AlertDialog.Builder(activity);
		builderResa.setTitle(R.string.resa_titel);
		builderResa.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

                String nameDeparture = connection.getFirstStop().getConnectionPoint().getName();
                String nameArrival = connection.getLastStop().getConnectionPoint().getName();

				// The clicked index follows the order of the items array: 0 is seats and 1 is
				// bikes.
				if (item == 0) {
					if (isSitzPlatzReservation(connection, activity)) {
						FahrplanUtil.startTicketing(connection.getTktUrlEncoded(), FahrplanUtil.UrlType.SITZ, nameDeparture, nameArrival, activity);
					} else {
						GenericDialogFragment errDialog = FahrplanUtil.getDialog(FahrplanUtil.DialogEnum.RESA_SITZ_ERROR, activity);
						activity.showDialog(errDialog);
					}
				} else if (item == 1) {
					if (isVeloReservationPossible(connection, activity)) {
						FahrplanUtil.startTicketing(connection.getTktUrlEncoded(), FahrplanUtil.UrlType.VELO, nameDeparture, nameArrival, activity);
					} else {
						GenericDialogFragment errDialog = FahrplanUtil.getDialog(FahrplanUtil.DialogEnum.RESA_VELO_ERROR, activity);
						activity.showDialog(errDialog);
					}
				}
			}
		});
		return builderResa.create();
	}
}
