package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Darstellungs-Typ in eTicketing Screen Layout zuständig für das Absenden des Forms
 * 
 */
public class TKTDlgForm implements Parcelable {

    /**
     * Kept only for parcelling and cloning; nothing shown here reads it.
     */
    private final String buttonvar;
    /**
     * Titel der Schaltfläche
     */
    private final String nexttext;
    /**
     * steht für ein Ausdruck, ob das Form angezeigt werden soll oder nicht
     */
    private final String rendered;
    /**
     * enthält Objekte fuers Anzeigen auf dem Bildschirm
     */
    private List<TKTIFDisplayItem> displayItems;

    /**
     * Standardkonstruktor für diese Klasse
     * 
     * @param buttonvar
     * @param nexttext
     * @param rendered
     */
    public TKTDlgForm(final String buttonvar, final String nexttext, final String rendered) {
        super();
        this.buttonvar = buttonvar;
        this.nexttext = nexttext;
        this.rendered = rendered;
    }

    /**
     * Methode um ein Element zum Formular hinzufügen
     * 
     * @param displayItem
     */
    public void addDisplayItem(final TKTIFDisplayItem displayItem) {
        // The list is created lazily, so every reader must handle null.
        if (displayItems == null) {
            displayItems = new ArrayList<TKTIFDisplayItem>();
        }

        displayItems.add(displayItem);
    }

    /**
     * Holt alle Elemente, bei denen der Rendered Ausdruck wahr ergibt
     * 
     * @param context
     * @return die angezeigten Elemente
     */
    public List<TKTIFDisplayItem> getDisplayItems(Context context) {
        final List<TKTIFDisplayItem> items = new ArrayList<TKTIFDisplayItem>();
        if (displayItems == null) {
            return items;
        }
        // Filtered on every call because rendered expressions depend on current variable values.
        for (TKTIFDisplayItem item : displayItems) {
            if (item.isRendered(context)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Methode um den Standard Text für den Weite Button anzuzeigen
     * 
     * @return Text Anzeige für den Weiter Knopf
     */
    public String getNexttext(Context context) {
        String nextTextResult = TKTVariables.getValue(nexttext, context);
        return nextTextResult;
    }

    /**
     * Überprüft, ob das Formular Buttons besitzt.
     * 
     * @return boolean TRUE wenn das dasForm mindestens einen Button besitzt. false, wenn es keine Buttons besitzt
     */
    public boolean hasButtons() {
        boolean returnBool = false;
        if (displayItems == null) {
            return returnBool;
        }
        for (TKTIFDisplayItem displayItem : displayItems) {
            // Only direct TKTDlgButton entries count, whether rendered or not.
            if (TKTDlgButton.class.isInstance(displayItem)) {
                returnBool = true;
                break;
            }
        }
        return returnBool;
    }

    /**
     * Method to determine whether the TKTDlgForm is currently displayed for the user to read.
     * 
     * @return True, when it should be displayed, false otherwise.
     */
    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(this.rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(buttonvar);
        dest.writeString(nexttext);
        dest.writeString(rendered);
        // An empty list is written instead of null so the reader can always call readList.
        if (displayItems != null) {
            dest.writeList(displayItems);
        } else {
            dest.writeList(new ArrayList<TKTIFDisplayItem>());
        }
    }

    TKTDlgForm(Parcel src) {
        buttonvar = src.readString();
        nexttext = src.readString();
        rendered = src.readString();

        // After unparcelling displayItems is never null, unlike a freshly constructed form.
        displayItems = new ArrayList<TKTIFDisplayItem>();
        src.readList(displayItems, TKTIFDisplayItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<TKTDlgForm> CREATOR = new Parcelable.Creator<TKTDlgForm>() {
        @Override
        public TKTDlgForm createFromParcel(Parcel source) {
            return new TKTDlgForm(source);
        }

        @Override
        public TKTDlgForm[] newArray(int size) {
            return new TKTDlgForm[size];
        }
    };

    /**
     * The clone method for TKTDlgForm. The cloned object contains clones of all children, so changing it won't affect
     * the original TKTDlgForm.
     * 
     * @return A clone of this TKTDlgForm.
     */
    public TKTDlgForm clone() {
        TKTDlgForm form = new TKTDlgForm(buttonvar, nexttext, rendered);
        if (displayItems == null) {
            return form;
        }
        // Deep cloning - creates and adds all clones of the children.
        for (TKTIFDisplayItem item : displayItems) {
            // Null children are skipped when cloning.
            if (item != null) {
                form.addDisplayItem(item.clone());
            }
        }

        return form;
    }
}
