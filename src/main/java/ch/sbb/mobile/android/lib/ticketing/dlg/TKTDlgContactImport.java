/*
 * Lets the user pick a contact in the system contacts app and copies its family name, given name
 * and birthday into three screen variables whose names are given at construction. evaluate closes
 * the current dialog, registers this object as the activity's contact listener, starts the picker
 * with request code PICK_CONTACT and returns false. handleContact takes the picker's result code
 * and intent. It reads the birthday and structured-name rows for the chosen contact id, formats
 * the date, clears the variable maps of later screens and stores the three values.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.GregorianCalendar;

public class TKTDlgContactImport implements TKTIFControlExec, TKTIFConditionalExec {
    /**
     * Screen variable names for family name, given name and birthday, in that order.
     */
    private final String mNameVar;
    private final String mVornameVar;
    private final String mGeburtsdatumVar;

    public TKTDlgContactImport(String nameVar, String vornameVar, String bdayVar) {
        mNameVar = nameVar;
        mVornameVar = vornameVar;
        mGeburtsdatumVar = bdayVar;
    }

    public TKTDlgContactImport(Parcel src) {
        mNameVar = src.readString();
        mVornameVar = src.readString();
        mGeburtsdatumVar = src.readString();
    }

    public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
        if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
            Log.v("TKTDlgTktList", "tktlist: fired");
        }

        // The open dialog is closed before the listener is registered and the picker is started.
        ticketingActivity.dismissDialog();
        // the picked contact is passed back to handleContact
        ticketingActivity.setContactListener(this);

        openContacts(ticketingActivity);
        // Always false here; the values arrive later through handleContact.
        return false;
    }

    @TargetApi(5)
    public void openContacts(AbstractTicketingFragmentActivity ticketingActivity) {
        // ACTION_PICK on Contacts.CONTENT_URI opens the system contact picker. Its result returns
        // to the activity with the PICK_CONTACT request code.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        ticketingActivity.startActivityForResult(intent, AbstractTicketingFragmentActivity.PICK_CONTACT);
    }

    public String toString() {
        return "ContactImport";
    }

    /**
     * Returns the display name and start date of the contact's birthday event rows. The mimetype
     * is bound as a selection argument; the event type and contact id are written into the clause.
     */
    Cursor getContactsBirthdays(long id, AbstractTabFragmentActivity activity) {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE};

        String where = ContactsContract.Data.MIMETYPE + "= ?" + " AND " + ContactsContract.CommonDataKinds.Event.TYPE + "="
                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " AND "
                + ContactsContract.Data.CONTACT_ID + " = " + id;
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

        return activity.getContentResolver().query(uri, projection, where, selectionArgs, null);
    }

    /**
     * Returns the family and given name columns of the contact's structured-name rows, filtered by
     * mimetype and contact id.
     */
    Cursor getContactsName(long id, AbstractTabFragmentActivity activity) {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String[] projection = {ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME};
        String where = ContactsContract.Data.MIMETYPE + "= ?" + " AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

        return activity.getContentResolver().query(uri, projection, where, selectionArgs, null);
    }

    /**
     * Does nothing unless resultCode is RESULT_OK. All three values start as empty strings, so a
     * contact without a birthday or name row stores empty strings.
     */
    public void handleContact(int resultCode, Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
        if (resultCode == Activity.RESULT_OK) {
            String bDay = "";
            String name = "";
            String vorname = "";
            Uri contactData = data.getData();

            // Queries the picked contact's URI for all columns; only the id from the first row is
            // used.
            Cursor c = ticketingActivity.getContentResolver().query(contactData, null, null, null,
                    null);
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
                Cursor cursorB = getContactsBirthdays(id, ticketingActivity);

                // Only the first birthday row is read if the contact has several.
                if (cursorB != null && cursorB.moveToFirst()) {
                    bDay = cursorB.getString(cursorB.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    if ((bDay != null) && (bDay.length() > 0)) {
                    }
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d("TKTDlgContactImport", "Found BDAY: " + bDay);
                    }
                }
                if (cursorB != null)
                    cursorB.close();

                Cursor cursorN = getContactsName(id, ticketingActivity);
                if (cursorN != null && cursorN.moveToFirst()) {
                    String tmpName = cursorN.getString(cursorN
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    String tmpVorname = cursorN.getString(cursorN
                            .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    // A null column keeps the empty default instead of storing null.
                    if (tmpName != null)
                        name = tmpName;
                    if (tmpVorname != null)
                        vorname = tmpVorname;

                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d("TKTDlgContactImport", "Found NAME: " + name + " GIVENNAME: " + vorname + " ");
                    }
                }
                if (cursorN != null)
                    cursorN.close();
            }
            c.close();

            // format bDay
            GregorianCalendar calendar = DateFormatUtil.parseDateDefault(bDay);
            String formattedDate = DateFormatUtil.formatDate(calendar);

            // Clear future variables before adding the new ones
            if (ticketingActivity.getScreenBuilder() != null) {
                String screenId = ticketingActivity.getScreenBuilder().getScreenId();
                TKTVariables.deleteVariableMapsAboveScreen(screenId);
            }
            // All three variables are written even when the lookups found nothing.
            TKTVariables.addScreenVariable(mGeburtsdatumVar, formattedDate);
            TKTVariables.addScreenVariable(mVornameVar, vorname);
            TKTVariables.addScreenVariable(mNameVar, name);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order of the three names must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNameVar);
        dest.writeString(mVornameVar);
        dest.writeString(mGeburtsdatumVar);
    }

    public static final Parcelable.Creator<TKTDlgContactImport> CREATOR = new Parcelable.Creator<TKTDlgContactImport>() {
        public TKTDlgContactImport createFromParcel(Parcel source) {
            return new TKTDlgContactImport(source);
        }

        public TKTDlgContactImport[] newArray(int size) {
            return new TKTDlgContactImport[size];
        }
    };

    @Override
    public TKTDlgContactImport clone() {
        // The three variable names are the only state, so a new instance is a full copy.
        return new TKTDlgContactImport(mNameVar, mVornameVar, mGeburtsdatumVar);
    }

}
