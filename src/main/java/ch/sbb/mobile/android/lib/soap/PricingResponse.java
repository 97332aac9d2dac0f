/*
 * Wraps a package-visible list of connection responses, returned as is, possibly null.
 */
package ch.sbb.mobile.android.lib.soap;

import java.util.ArrayList;

public class PricingResponse {

    ArrayList<VerbindungResponse> verbindungen;

    public ArrayList<VerbindungResponse> getVerbindungen() {
        return verbindungen;
    }
}
