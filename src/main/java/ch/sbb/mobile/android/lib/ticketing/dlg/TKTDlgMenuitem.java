/*
 * Represents one row of a ticketing menu. Its fields hold raw strings that may contain variable
 * expressions, and these are resolved against a Context through TKTVariables only when needed.
 * getView inflates the row and fills in the label, sublabel, icon and optional notification. When
 * the row is clickable and not empty, a click listener stores this item's value under its variable
 * as a screen variable, registers the click with Calnenix and triggers screen-control processing.
 * createIterationItem and isIterationSupported let an owning menu expand one parsed item into
 * many. onResume supplies the Context used when no activity is available.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.soap.FTSortimentXML;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.util.Arrays;
import java.util.List;

public class TKTDlgMenuitem implements TKTIFDisplayItem {

    /**
     * Not final: the public constructor leaves it null and the owner sets it later with
     * setVariable.
     */
    private String variable;
    private final String value;
    private final String label;
    private final String sublabel;
    private final String icon;
    private final String sortAnpassAnzeige; // jetzt Notification-Text
    private final String rendered;
    private final String clickable;

    /**
     * Set only by onResume; read only by the click handler when the containing activity is null.
     */
    Context mUpdatedContext;


    public TKTDlgMenuitem(String value, String label, String sublabel, String icon, String sortAnpassAnzeige, String rendered, String clickable) {

        this.value = value;
        this.label = label;
        this.sublabel = sublabel;
        this.icon = icon;
        this.sortAnpassAnzeige = sortAnpassAnzeige;
        this.rendered = rendered;
        this.clickable = clickable;

    }

    /**
     * Variable comes first here, matching writeToParcel; the order of reads and writes must stay
     * identical.
     */
    TKTDlgMenuitem(Parcel src) {

        this.variable = src.readString();
        this.value = src.readString();
        this.label = src.readString();
        this.sublabel = src.readString();
        this.icon = src.readString();
        this.sortAnpassAnzeige = src.readString();
        this.rendered = src.readString();
        this.clickable = src.readString();
    }



    @Override
    public void setVariable(String variable) {
        this.variable = variable;
    }

    @Override
    public String getVariable() {
        return this.variable;
    }

    public String getIcon() {
        return icon;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

     public String getTranslatedLabel(Context context ) {
            return TKTVariables.getValue(label, context);
    }

    /**
     * Returns 0 when there is no icon expression. Otherwise it resolves the expression to a name
     * and asks ResourceUtil for the ID. getView treats any result of 0 or less as having no icon.
     */
    public int getTranslatedIcon(Context context) {
        if (this.icon != null) {
            String name = TKTVariables.getValue(this.icon,context);
            if(Log.isLoggable("sbbmobile",Log.VERBOSE)){
                Log.v("TKTDlgMenuItem",name);
            }
            return ResourceUtil.getIconResourceID(name);
        } else {
            return 0;
        }
    }

    public String getSublabel() {
        return sublabel;
    }
    public String getTranslatedSublabel(Context context) {
        return  TKTVariables.getValue(this.sublabel,context);
    }

    public String getSortAnpassAnzeige() {
        return sortAnpassAnzeige;
    }

    public String getRendered() {
        return rendered;
    }

    public String getClickable() {
        return clickable;
    }

    public String getClickableTranslated(Context context) {
        return TKTVariables.getValue(this.clickable,context);
    }

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();

        result.append("Menuitem " + label + "; sublabel: " + sublabel + "; clickable: " + clickable + "; rendered: " + rendered);

        return result.toString();
    }

    /**
     * Maps null to "" so getView can test the length without a null check.
     */
    public String getNotification() {
        if(sortAnpassAnzeige==null){
            return "";
        }else{
            return sortAnpassAnzeige;
        }
    }

    @Override
    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {

        // This activity serves as the Context for every resolve below and as the target of the
        // click handling.
        final AbstractTicketingFragmentActivity containingActivity =   containerFragment.getConatinerActivity();

        View convertView = inflater.inflate(R.layout.ticketing_item_menu, null);


        final TextView mainLine =  (TextView) convertView.findViewById(R.id.mainLine);
        mainLine.setText(getTranslatedLabel(containingActivity));
        TextView subLine = (TextView) convertView.findViewById(R.id.subLine);
        subLine.setText(getTranslatedSublabel(containingActivity));
        final ImageView icon =  (ImageView) convertView.findViewById(R.id.icon);
        final ImageView arrow =  (ImageView) convertView.findViewById(R.id.arrow);

        int iconRes = getTranslatedIcon(containingActivity);

        if(iconRes>0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        // The sublabel is hidden when its resolved text is empty, so the row shows only the main
        // line.
        if(subLine.getText().length() == 0) {
            subLine.setVisibility(View.GONE);
        } else {
            subLine.setVisibility(View.VISIBLE);
        }

        // The notification view is touched only when the text is non-empty and FTSortimentXML
        // reports isShowNotification; otherwise the layout's own setting stays.
        String notification =  getNotification();
        if (notification.length() > 0) {
            FTSortimentXML sortiment = new FTSortimentXML(containingActivity);
            if (sortiment.isShowNotification()) {
                TextView tv = (TextView) convertView.findViewById(R.id.notification);
                tv.setVisibility(View.VISIBLE);
                tv.setText(notification);
            }
        }

        boolean clickable = TKTUtils.isExpressionTrue(getClickableTranslated(containingActivity));
        // A row counts as empty when the label text, the sublabel text and the icon are all
        // missing. Example: label and sublabel resolve to "" and icon is null, so iconRes is 0.
        // The row is then not clickable even if the clickable expression is true.
        boolean empty = mainLine.getText().length() == 0 && subLine.getText().length() == 0 && iconRes <=0;

        if(!empty && clickable) {
            convertView.setClickable(true);
            arrow.setVisibility(View.VISIBLE);

            convertView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)  {
                            if (containingActivity == null) {  // no activity available: restart the ticketing flow
                                TKTUtils.clearScreenHistoryAndRestart(mUpdatedContext);
                            } else {
                                // The progress dialog is shown before the variable is stored and
                                // the screen control is processed.
                                final GenericDialogFragment dialog = containingActivity.getScreenBuilder().getDialog(TKTScreenBuilder.DialogEnum.PROGRESS, containingActivity);
                                containingActivity.showDialog(dialog);
                                String variable = getVariable();
                                String value = getValue();
                                // This records the selection: the screen variable named by the
                                // item's variable receives its value before the screen control is
                                // processed below.
                                TKTVariables.addScreenVariable(variable, value);
                                v.setPressed(false);

                                // The click info falls back to the raw value when the resolved
                                // info is blank.
                                String info = getInfo(containingActivity);
                                String val = getValue();
                                if(!TKTUtils.isNotBlank(info)) {
                                    info = val;
                                }
                                Calnenix.registerTicketScreenClick(info,containingActivity);
                                // The fragment is notified first, and then the screen builder
                                // processes the screen control with true.
                                containerFragment.onProcessScreenControl();
                                containingActivity.getScreenBuilder().processScreenControl(true,containingActivity);
                            }

                        }
                    }
            );
        }else{
            // INVISIBLE rather than GONE keeps the arrow's space, so clickable and non-clickable
            // rows stay aligned.
            convertView.setClickable(false);
            arrow.setVisibility(View.INVISIBLE);
        }
        // Always returns a one-element, fixed-size list.
        List<View> viewList = Arrays.asList(convertView);

        return viewList;
    }

    @Override
    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(rendered,context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public void onResume(Context context) {
        mUpdatedContext = context;

    }

    @Override
    public void readUserInput() {
        // nothing to do here
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TKTDlgMenuitem> CREATOR = new Parcelable.Creator<TKTDlgMenuitem>() {
        @Override
        public TKTDlgMenuitem createFromParcel(Parcel source) {
            return new TKTDlgMenuitem(source);
        }

        @Override
        public TKTDlgMenuitem[] newArray(int size) {
            return new TKTDlgMenuitem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.variable);
        dest.writeString(this.value);
        dest.writeString(this.label);
        dest.writeString(this.sublabel);
        dest.writeString(this.icon);
        dest.writeString(this.sortAnpassAnzeige);
        dest.writeString(this.rendered);
        dest.writeString(this.clickable);
    }

    /**
     * Creates a new item in which all seven string fields have gone through StringUtil.replace
     * with the pattern and the iteration path. The new item's variable is set to var.
     * mUpdatedContext is not carried over.
     */
    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        String newValue =  StringUtil.replace(this.value, iterVarpattern , iterVar);
        String newLabel = StringUtil.replace(this.label , iterVarpattern , iterVar);
        String newSubLabel =  StringUtil.replace(this.sublabel ,iterVarpattern , iterVar);
        String newIcon =   StringUtil.replace(this.icon ,iterVarpattern , iterVar);
        String newSortPassAnzeige =  StringUtil.replace(this.sortAnpassAnzeige , iterVarpattern , iterVar);

        String newClickable =   StringUtil.replace(this.clickable , iterVarpattern , iterVar);
        String newRendered =   StringUtil.replace(this.rendered , iterVarpattern , iterVar);
        TKTDlgMenuitem newMenuItem = new TKTDlgMenuitem(newValue,newLabel,newSubLabel,newIcon,newSortPassAnzeige,newRendered,newClickable);
        newMenuItem.setVariable(var);
        return newMenuItem;
    }

    /**
     * Only the value field decides this; the pattern appearing in the label or other fields does
     * not count. A null value gives false.
     */
    @Override
    public boolean isIterationSupported(String iterVar) {
        return this.value != null && this.value.contains(iterVar);
    }

    /**
     * The variable is copied along with the constructor fields, but mUpdatedContext is not.
     */
    @Override
    public TKTDlgMenuitem clone(){
        TKTDlgMenuitem item = new TKTDlgMenuitem(value,label,sublabel,icon,sortAnpassAnzeige,rendered,clickable);
        item.setVariable(variable);
        return item;

    }

    /*
    * get the info string for calnenix
    */
    public String getInfo(Context context) {

        // Example: value "ticket1" is resolved as the expression "$(ticket1.info)". A null value
        // yields null, which the click handler treats as blank.
        String info;

        if(value!=null) {
            info = TKTVariables.getValue("$(" + value + ".info)", context);
        }else{
            info  = null;
        }

        return info;
    }

}
