/*
 * Carries out a next-screen control step. When evaluated, it either builds the screen with the
 * stored ID, first passing a non-blank replace ID to the activity, or, if the back option is set,
 * pops the activity's fragment back stack. The back flag comes only from setOkOption or a parcel.
 * Parceling writes two strings and a byte flag in a fixed order.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TKTDlgNextscreen implements TKTIFConditionalExec,TKTIFControlExec {

    public static final String BACK = "back";
    private final String screenID;
    private final String replaceID;

    private final static String TAG ="TKTDlgNextScreen";

     /**
      * Stays false unless setOkOption receives exactly BACK or a parcel carries 1.
      */
     private boolean back = false;



    public TKTDlgNextscreen(String nextscreen, String replace) {

        this.screenID = nextscreen;
        this.replaceID = replace;
    }

    TKTDlgNextscreen(Parcel src) {

        this.screenID =  src.readString();
        this.replaceID = src.readString();
        this.back = src.readByte() == 1;

    }

    /**
     * Each call overwrites the flag: only the exact string "back" sets it, and null or any other
     * value clears it.
     */
    public void setOkOption(String okOption){
        if(okOption != null && BACK.equals(okOption)){
            back = true;
        }else{
            back = false;
        }
    }

    @Override
    public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {

        if(!back) {
            if(Log.isLoggable("sbbmobile",Log.VERBOSE)){
                Log.v(TAG, "nextscreen: " + this.screenID + " fired");
                }
            // The replace ID is handed to the activity before the new screen is built, and only
            // when it is not blank.
            if(TKTUtils.isNotBlank(replaceID)) {
                ticketingActivity.setReplaceScreenId(replaceID);
            }
            TKTScreenBuilder builder = new TKTScreenBuilder(this.screenID, "NEXTSCREEN");
            builder.buildScreen(ticketingActivity);
          } else {
            if(Log.isLoggable("sbbmobile",Log.VERBOSE)){
                Log.v(TAG, "nextscreen: backoption  fired");
             }
            // The back branch ignores both screenID and replaceID.
            ticketingActivity.getSupportFragmentManager().popBackStack();

        }

        // Returns false in both branches.
        return false;
    }

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();

        result.append("Nextscreen ID: " + screenID);


        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TKTDlgNextscreen> CREATOR = new Parcelable.Creator<TKTDlgNextscreen>() {

        @Override
        public TKTDlgNextscreen createFromParcel(Parcel source) {
            return new TKTDlgNextscreen(source);
        }

        @Override
        public TKTDlgNextscreen[] newArray(int size) {
            return new TKTDlgNextscreen[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.screenID);
        dest.writeString(this.replaceID);
        // Stored as 1 or 0; the Parcel constructor treats only 1 as true.
        dest.writeByte((byte)(this.back ? 1 : 0));

    }


    @Override
    public TKTDlgNextscreen clone(){
        TKTDlgNextscreen nextScreen = new TKTDlgNextscreen(screenID,replaceID);
        // setOkOption restores the back flag, because the constructor does not take it.
        nextScreen.setOkOption(back ? BACK : null);
        return nextScreen;
    }
}
