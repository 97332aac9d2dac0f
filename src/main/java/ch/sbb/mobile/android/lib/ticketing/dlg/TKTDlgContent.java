/*
 * Display item that shows text resolved through TKTVariables as HTML in one row, which opens a
 * resolved URL when tapped. getView resolves and trims the content and rewrites it so that comment
 * markers stay visible and line breaks become <br/>. It then returns one view, or no view when the
 * text is empty. isRendered decides visibility from the rendered expression. The item reads no
 * input, supports no iteration, and copies its fields when parcelled or cloned.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TKTDlgContent implements TKTIFDisplayItem {
    /**
     * Not a constructor argument; it is set afterwards through setContent, which clone also relies
     * on.
     */
    private String content;
    private final String okOption;
    private String url;
    private final String rendered;

    public TKTDlgContent(String okOption, String url, String rendered) {
        this.okOption = okOption;
        this.url = url;
        this.rendered = rendered;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOkOption() {
        return okOption;
    }

    /**
     * Content binds no variable, so it reports the empty string.
     */
    public String getVariable() {
        return "";
    }

    /**
     * Trimming means whitespace-only content counts as empty in getView.
     */
    public String getContent(Context context) {
        String resultString = TKTVariables.getValue(content, context);
        return resultString.trim();
    }

    /**
     * Resolved when called; getView calls it only at click time, so the URL reflects the variables
     * at that moment.
     */
    public String getTranslatedUrl(Context context) {
        String resultString = TKTVariables.getValue(url, context);
        return resultString;
    }

    public String toString() {
        return "(Content: " + content + ")";
    }

    public void readUserInput() {
    }

    @Override
    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {
        AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();

        View convertView = inflater.inflate(R.layout.ticketing_item_content, null);
        TextView tw = (TextView) convertView.findViewById(R.id.text);
        List<View> viewList;
        String content = getContent(containingActivity);

        // Empty content yields an empty list, so the item adds no row.
        if (content.length() > 0) {
            // escape comment markers and normalise line breaks (including
            // whitespace around <br> tags) before Html.fromHtml()
            content = content.replaceAll("<--", "&lt;--").replaceAll("-->", "--&gt;")
                    .replaceAll("[\\s]*<[\\s]*br[^>]*>[\\s]*", "<br/>")
                    .replaceAll("\n", "<br/>");
            // For example, "a \n <br > b\nc" has become "a<br/>b<br/>c" by this point.
            tw.setText(Html.fromHtml(content));
            // open the translated URL on click
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the link only if this view was clicked
                    String url = getTranslatedUrl(containingActivity);
                    // The click does not open a link when the resolved URL is null.
                    if (url != null) {
                        TKTUtils.openURL(url, containingActivity);
                    }

                    // Clears the pressed highlight after handling the click.
                    v.setPressed(false);
                }
            });

            // The content description uses the same rendered HTML, so accessibility services read
            // the shown text.
            tw.setContentDescription(Html.fromHtml(content));
            // Arrays.asList gives a fixed-size one-element list; callers must copy it before
            // adding views.
            viewList = Arrays.asList(convertView);
        } else {
            viewList = new ArrayList<View>();
        }
        return viewList;
    }

    public void onResume(Context context) {
    }

    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order content, okOption, url, rendered must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(okOption);
        dest.writeString(url);
        dest.writeString(rendered);
    }

    public TKTDlgContent(Parcel src) {
        content = src.readString();
        okOption = src.readString();
        url = src.readString();
        rendered = src.readString();
    }

    public static final Parcelable.Creator<TKTDlgContent> CREATOR = new Parcelable.Creator<TKTDlgContent>() {
        public TKTDlgContent createFromParcel(Parcel source) {
            return new TKTDlgContent(source);
        }

        public TKTDlgContent[] newArray(int size) {
            return new TKTDlgContent[size];
        }
    };

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        return null;
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        return false;
    }

    @Override
    public void setVariable(String var) {
        // nothing to do here
    }

    @Override
    public TKTDlgContent clone() {
        // The content is copied through the setter because the constructor does not take it.
        TKTDlgContent content = new TKTDlgContent(okOption, url, rendered);
        content.setContent(this.content);
        return content;
    }
}
