package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.view.DatePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * entspricht dem Dateinput-Element im Screen Layout Enthält Auswahlmöglichkeiten für einen Calendar Dialog: Labelname,
 * den zugehörigen Variablennamen, Plausibilität
 * 
 */
public class TKTDlgDateinput implements TKTIFDisplayItem {

    /**
     * Labelname für den Dialog
     */
    private final String label;
    /**
     * zugehörige Variable, welche das Ergebnis des Dialogs speichert
     */
    private final String variable;
    /**
     * frühestes Datum, das ausgewählt werden kann
     */
    private final String earliest;
    /**
     * neustes Datum, das ausgewählt werden kann
     */
    private final String latest;
    /**
     * Default zum default Datum
     */
    private String preset;
    /**
     * Datumsformat Muster
     */
    private final String format;
    /**
     * Ausdruck um zu beurteilen, ob das Item angezeigt wird
     */
    private final String rendered;

    /**
     * reference on the text view of the button displaying the selected date.
     */
    private TextView mButtonDate;

    /**
     * Standard Konstruktor
     * 
     * @param label
     *            Labelname für den Dialog
     * @param variable
     *            zugehörige Variable, welche das Ergebnis des Dialogs speichert
     * @param earliest
     *            frühestes Datum, das ausgewählt werden kann
     * @param latest
     *            neustes Datum, das ausgewählt werden kann
     * @param preset
     *            Datumsdefault
     * @param format
     *            Datumsformat Muster
     * @param rendered
     *            Ausdruck um zu beurteilen, ob das Item angezeigt wird
     */
    public TKTDlgDateinput(final String label, final String variable, final String earliest, final String latest,
            final String preset, final String format, final String rendered) {
        super();
        this.label = label;
        this.variable = variable;
        this.earliest = earliest;
        this.latest = latest;
        this.preset = preset;
        this.format = format;
        this.rendered = rendered;
    }

    /**
     * Methode um den Labelname für das TKTDlgDateinput Objekt zu holen
     * 
     * @return der Labelname für den Dialog
     */
    public String getLabel() {
        return label;
    }

    /**
     * Methode um das Datumsformat für das TKTDlgDateinput zu holen
     * 
     * @return das Datumsformat
     */
    public String getFormat() {
        // Without an explicit format, dates are read and written as ISO, for example 2024-03-05.
        return ((format == null) ? "yyyy-MM-dd" : format);
    }

    /**
     * Methode um den übersetzten Labelname für TKTDlgDateinput zu holen (für das aktuelle Ticketing)
     * 
     * @return den übersetzten Labelname für TKTDlgDateinput zu holen
     */
    public String getTranslatedLabel(final Context context) {
        String translatedLabel = TKTVariables.getValue(label, context);
        return translatedLabel;
    }

    /**
     * Gibt für das TKTDlgDateinput das ausgewählte, die Preset Variable selbst, oder das Standard-Preset zurück
     * 
     * @return Datumdefault
     */
    public String getPreset(final Context context) {
        String presetResult = TKTVariables.getValue(preset, context);
        return presetResult;
    }

    /**
     * Setzt für das TKTDlgDateinput-Objekt das Default-Datum
     * 
     * @param preset
     *            das neue Datumsdefault
     */
    public void setPreset(final String preset) {
        this.preset = preset;
    }

    /**
     * Gibt die Variable für das Dateinput zurück
     * 
     * @return Variable des Dateinputs
     */
    public String getVariable() {
        return variable;
    }

    /**
     * Gibt das Datum zurück, das als frühestes auswählbar ist
     * 
     * @return das Datum als String, das als frühestes auswählbar ist
     */
    public String getEarliest(final Context context) {
        String earliestResult = TKTVariables.getValue(earliest, context);
        return earliestResult;
    }

    /**
     * Gibt das Datum zurück, das als neustes auswählbar ist
     * 
     * @return das Datum, das als neustes auswählbar ist
     */
    public String getLatest(final Context context) {
        String latestResult = TKTVariables.getValue(latest, context);
        return latestResult;
    }

    /**
     * getView-Methode für das Dateiinput. (Override voin IFScreenElement um die Darstellung festzulegen)
     */
    public List<View> getView(final LayoutInflater inflater, final TicketingFragment containerFragment) {
        final AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();
        View convertView = inflater.inflate(R.layout.ticketing_item_dateinput, null);

        // Text im Dateinput setzen (Zusatzinformation für was der Button ist)
        final TextView twDate = (TextView) convertView.findViewById(R.id.dateText);
        twDate.setText(getTranslatedLabel(containingActivity));

        // Variablen setzen für Korrektheits-Prüfungen und für das Preset
        String presetDateString = DateFormatUtil.validateAndFormatDateString(getPreset(containingActivity), getFormat());
        String earliestDateString = getEarliest(containingActivity);
        String latestDateString = getLatest(containingActivity);
        GregorianCalendar presetDateGregCal = DateFormatUtil.parseDate(getPreset(containingActivity), getFormat());

        // Prüfen, ob das Preset Datum in den vorgegebenen Grenzen liegt
        if ((earliestDateString.length() > 0)) {
            GregorianCalendar earliestDateGregCal = DateFormatUtil.parseDate(earliestDateString, "yyyy-MM-dd");
            // A preset before the earliest date is clamped to it and stored, so later reads of the
            // preset see the clamped value.
            if (presetDateGregCal.before(earliestDateGregCal)) {
                presetDateString = DateFormatUtil.formatDate(earliestDateGregCal, getFormat());
                presetDateGregCal = earliestDateGregCal;

                setPreset(presetDateString);
            }
        }
        if ((latestDateString.length() > 0)) {
            GregorianCalendar latestDateGregCal = DateFormatUtil.parseDate(latestDateString, "yyyy-MM-dd");
            // Checked after the earliest clamp, so if the bounds cross the latest date wins.
            if (presetDateGregCal.after(latestDateGregCal)) {
                presetDateString = DateFormatUtil.formatDate(latestDateGregCal, getFormat());
                presetDateGregCal = latestDateGregCal;

                setPreset(presetDateString);
            }
        }

        // Die Variable auf das Preset-Datum setzen
        String keyDate = getVariable();
        // The screen variable receives the clamped preset even if the user never opens the dialog.
        TKTVariables.addScreenVariable(keyDate, presetDateString);

        // Button mit dem entsprechenden Datum als Beschriftung darstellen
        mButtonDate = (TextView) convertView.findViewById(R.id.dateButton);
        mButtonDate.setText(DateFormatUtil.formatDateWithWeekday(presetDateGregCal, containingActivity));

        // Bildet onClick Verhalten ab
        convertView.setOnClickListener(new View.OnClickListener() {
            // The click handler builds a fresh dialog each time so it starts from the current
            // preset.
            public void onClick(final View v) {

                // Gedrückt-Zustand des Buttons zurücksetzen
                v.setPressed(false);

                GenericDialogFragment dialog = getDateDialog(containingActivity, v);
                containingActivity.showDialog(dialog);

            }
        });
        List<View> viewList = Arrays.asList(new View[] {convertView});
        return viewList;
    }

    /**
     * Creates the date picker dialog for the given activity. Also defines the behavior when a date has been
     * selected.
     * 
     * @param containingActivity
     *            The activity where the dialog should be displayed.
     * @param clickedView
     *            The {@link View} which started the dateinput dialog.
     * @return The newly created date picker dialog.
     */
    GenericDialogFragment getDateDialog(final AbstractTicketingFragmentActivity containingActivity,
            final View clickedView) {
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d("TKTScreenBuilder.DIALOG_DATEINPUT_ID", "PRE onTimeSet");
        }

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            /**
             * function that is called as soon as the user has clicked "OK".
             * 
             * @param view
             *            The internal Android date picker
             * @param year
             *            The user selected year
             * @param monthOfYear
             *            The user selected month of the year
             * @param dayOfMonth
             *            The user selected day of the month.
             */
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

                // Get the selected date, and format it right
                GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d("TKTScreenBuilder.OnTimeSetListener", "onTimeSet: " + year + "-" + monthOfYear + "-"
                            + dayOfMonth);
                }

                String key = getVariable();
                // The chosen date is stored in the item format, and the same string becomes the
                // new preset so reopening the dialog starts on it.
                String dateString = DateFormatUtil.formatDate(date, getFormat());
                TKTVariables.addScreenVariable(key, dateString);

                setPreset(dateString);

                // The button is looked up in the clicked row rather than using mButtonDate, so the
                // row that opened the dialog is updated.
                TextView buttonDate = (TextView) clickedView.findViewById(R.id.dateButton);

                // Print the display at the button with set day and corresponding weekday
                setPresetOnUi(buttonDate, containingActivity);
            }
        };

        String presetDate = getPreset(containingActivity);
        String earliestDate = getEarliest(containingActivity);
        String latestDate = getLatest(containingActivity);
        String format = getFormat();

        GregorianCalendar presetDateGregCal = DateFormatUtil.parseDate(presetDate, format);
        DatePickerDialog dpd = new DatePickerDialog(containingActivity, dateListener, presetDateGregCal.get(Calendar.YEAR),
                presetDateGregCal.get(Calendar.MONTH), presetDateGregCal.get(Calendar.DAY_OF_MONTH));

        // set max and min dates
        if ((earliestDate.length() > 0)) {
            // Here the bounds are parsed as yyyy-MM-dd, as in getView, independent of the item
            // format.
            Calendar earliestDateGregCal = DateFormatUtil.parseDate(earliestDate, "yyyy-MM-dd");
            dpd.setMinDate(earliestDateGregCal);
        }
        if ((latestDate.length() > 0)) {
            Calendar latestDateGregCal = DateFormatUtil.parseDate(latestDate, "yyyy-MM-dd");
            dpd.setMaxDate(latestDateGregCal);
        }

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setDialog(dpd);

        return dialogFragment;
    }

    /**
     * Druckt das Richtige Datum, mit dem entsprechenen Wochentag in dem das TextView-Objekt, welches als Parameter
     * übergeben wird
     * 
     * @param button
     *            Das TextView-Objekt welches das ausgewählte Datum widerspiegeln soll
     * @param context
     *            Context für die Formatierung des Datums
     */
    void setPresetOnUi(final TextView button, final Context context) {
        // Validates the preset date of the dateinput
        String presetDate = DateFormatUtil.validateAndFormatDateString(getPreset(context), getFormat());
        GregorianCalendar presetGregCal = DateFormatUtil.parseDate(presetDate, getFormat());

        // Corresponding date is then placed on the button (in form of the displayed String)
        if (button != null) {
            button.setText(DateFormatUtil.formatDateWithWeekday(presetGregCal, context));
        }
    }

    /**
     * Aktualisiert das Preset und die Beschriftung des Buttons, falls die Variable im neusten Screen gesetzt ist.
     */
    public void onResume(Context context) {
        // Prüft, ob die Variable im neusten Screen gesetzt wurde
        String latestVar = TKTVariables.getVariableOfNewestScreen(getVariable());
        if (latestVar != null) {
            // Das Preset auf die Variable setzen, um dem Button eine Beschriftung zu geben
            if (mButtonDate != null) {
                // The preset becomes a reference to the variable itself, so later reads resolve to
                // whatever value the newest screen set.
                setPreset("$(" + getVariable() + ")");
                this.setPresetOnUi(mButtonDate, context);
            }
        }
    }

    /**
     * Method to determine whether the TKTDlgDateinput is currently displayed for the user to read.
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
        dest.writeString(label);
        dest.writeString(variable);
        dest.writeString(earliest);
        dest.writeString(latest);
        // The current preset is written, including any clamp or user choice; mButtonDate is not
        // parcelled and is null after restore.
        dest.writeString(preset);
        dest.writeString(format);
        dest.writeString(rendered);
    }

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        // Nothing to do here
        return null;
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        return false;
    }

    TKTDlgDateinput(Parcel src) {
        label = src.readString();
        variable = src.readString();
        earliest = src.readString();
        latest = src.readString();
        preset = src.readString();
        format = src.readString();
        rendered = src.readString();
    }

    @Override
    public void setVariable(String var) {
        // Not supported at the moment
    }

    @Override
    public void readUserInput() {
        // Nothing to do here - as a dateinput is always displayed in a dialog allowing the complete interaction.
    }

    public static final Parcelable.Creator<TKTDlgDateinput> CREATOR = new Parcelable.Creator<TKTDlgDateinput>() {
        @Override
        public TKTDlgDateinput createFromParcel(Parcel source) {
            return new TKTDlgDateinput(source);
        }

        @Override
        public TKTDlgDateinput[] newArray(int size) {
            return new TKTDlgDateinput[size];
        }
    };

    /**
     * The clone method for TKTDlgDateinput.
     * 
     * @return A clone of this TKTDlgDateinput.
     */
    public TKTDlgDateinput clone() {
        // mButtonDate is not copied, so onResume on the clone does nothing until its view is
        // built.
        return new TKTDlgDateinput(label, variable, earliest, latest, preset, format, rendered);
    }
}
