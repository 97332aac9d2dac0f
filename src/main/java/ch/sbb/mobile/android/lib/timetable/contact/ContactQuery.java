/*
 * Searches the device contacts for postal-address rows whose display name matches typed text, and
 * returns a cursor that the caller reads through the column order of PROJECTION and must close.
 */
package ch.sbb.mobile.android.lib.timetable.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactQuery {

    // The two placeholders are filled with "<input>%" and "% <input>%" as selection arguments
    private static final String QUERY =
        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" +
        " AND (" + ContactsContract.Data.DISPLAY_NAME + " LIKE ?" +
        " OR " + ContactsContract.Data.DISPLAY_NAME + " LIKE ?)";
    
    private final ContentResolver _resolver;
    
    public static final String[] PROJECTION = new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.LABEL };
    
    public ContactQuery(final ContentResolver contentResolver) {
        _resolver = contentResolver;
    }
    
    /**
     * Input "Ber" gives the arguments "Ber%" and "% Ber%". These match names that start with it or
     * that have a later space-separated word starting with it, and rows come sorted by display
     * name. The constraint must not be null, and any % or _ it contains acts as a LIKE wildcard.
     */
    public Cursor query(final CharSequence constraint) {
        final String input = constraint.toString();
        final String[] selectionArgs = new String[] { input + "%", "% " + input + "%" };
        return _resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, QUERY, selectionArgs, ContactsContract.Data.DISPLAY_NAME);
    }
}
