/*
 * Copies ticket purchase parameters from an incoming intent into TKTVariables screen variables. It
 * returns null when every extra it checks is accepted, and a short message string at the first
 * rejected one; variables stored before that point stay stored. Intents carrying xmlhandle take a
 * reservation path, and all others take a path that maps trip options to fixed codes.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Intent;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;

public class InAppUtil
{
	public static String handleIntentBuyInApp(Intent getIntent, boolean isDesiro)
	{

		// When isDesiro is set, an accessid extra is required and is stored before any other extra
		// is looked at.
		if (isDesiro)
		{
			if (!getIntent.hasExtra("accessid"))
			{
				return "accessid nicht gueltig";
			}
			TKTVariables.addSafeScreenVariable("_inapp.iddata.accessid",
					getIntent.getStringExtra("accessid"));
		}
		if (getIntent.hasExtra("xmlhandle"))
		{
			String s = "xmlid nicht gueltig";
			// Any exception while reading or storing the handle returns the message below instead
			// of continuing.
			try
			{
				
				String xmlId = getIntent.getStringExtra("xmlhandle");
				
				TKTVariables.addSafeScreenVariable("_con.xmlurl", xmlId);

			}
			catch (Exception e)
			{
				return s;
			}

			// InAppReservation
			if (getIntent.hasExtra("isVelo"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.isVeloreservation",
						getIntent.getStringExtra("isVelo"));

				if (getIntent.hasExtra("from"))
				{
					TKTVariables.addSafeScreenVariable("_inapp.von", getIntent.getStringExtra("from"));
				}
				if (getIntent.hasExtra("to"))
				{
					TKTVariables.addSafeScreenVariable("_inapp.nach", getIntent.getStringExtra("to"));
				}
			}
		}
		else
		// Inapp
		{

			if (getIntent.hasExtra("artikel"))
			{
				String zvvAtikel = getIntent.getStringExtra("artikel");
				// An empty article id is skipped rather than stored.
				if (!"".equals(zvvAtikel))
				{
					TKTVariables.addSafeScreenVariable("_inapp.artikelId", zvvAtikel);
				}
			}
			if (getIntent.hasExtra("resiedatum"))
			{
				String datum = getIntent.getStringExtra("resiedatum");
				// Date and time are checked with DateFormatUtil, and an invalid value returns a
				// message before anything is stored for it.
				if (!DateFormatUtil.isDateValid(datum))
				{
					return "datum nicht gueltig";
				}
				TKTVariables.addSafeScreenVariable("_inapp.reisedatum", datum);
			}
			if (getIntent.hasExtra("reisezeit"))
			{
				String zeit = getIntent.getStringExtra("reisezeit");
				if (!DateFormatUtil.isTimeValid(zeit))
				{
					return "zeit nicht gueltig";
				}
				TKTVariables.addSafeScreenVariable("_inapp.reisezeit", zeit);
			}
			if (getIntent.hasExtra("journeytype"))
			{

				// A present but null value returns UNDEFINIERT as the message. Otherwise the
				// trimmed value is matched ignoring case, so " Single " maps to EINFACH, return
				// maps to RETOUR and anything else to UNDEFINIERT.
				if (getIntent.getStringExtra("journeytype") == null)
				{
					return "UNDEFINIERT";
				}

				String inAppFahrart = getIntent.getStringExtra("journeytype").trim();

				String dlgFahrart;

				if ("single".equalsIgnoreCase(inAppFahrart))
				{
					dlgFahrart = "EINFACH";
				}
				else if ("return".equalsIgnoreCase(inAppFahrart))
				{
					dlgFahrart = "RETOUR";
				}
				else
				{
					dlgFahrart = "UNDEFINIERT";
				}

				TKTVariables.addSafeScreenVariable("_inapp.fahrart", dlgFahrart);

			}
			if (getIntent.hasExtra("reduced"))
			{

				if (getIntent.getStringExtra("reduced") == null)
				{
					return "UNDEFINIERT";
				}

				String inAppErmaessigung = getIntent.getStringExtra("reduced").trim();

				String dlgErmaessigung;

				// Same scheme: n, y_hta and y_child16 map to NEIN, JA_HTA and JA_KIND16, and
				// anything else to UNDEFINIERT.
				if ("n".equalsIgnoreCase(inAppErmaessigung))
				{
					dlgErmaessigung = "NEIN";
				}
				else if ("y_hta".equalsIgnoreCase(inAppErmaessigung))
				{
					dlgErmaessigung = "JA_HTA";
				}
				else if ("y_child16".equalsIgnoreCase(inAppErmaessigung))
				{
					dlgErmaessigung = "JA_KIND16";
				}
				else
				{
					dlgErmaessigung = "UNDEFINIERT";
				}

				TKTVariables.addSafeScreenVariable("_inapp.ermaessigt", dlgErmaessigung);

			}
			if (getIntent.hasExtra("class"))
			{

				if (getIntent.getStringExtra("class") == null)
				{
					return "UNDEFINIERT";
				}

				// Unlike the two options above, the class value is not trimmed, so " 1" falls
				// through to UNDEFINIERT.
				String inAppKlasse = getIntent.getStringExtra("class");

				String dlgKlasse;

				if ("1".equalsIgnoreCase(inAppKlasse))
				{
					dlgKlasse = "ERSTE";
				}
				else if ("2".equalsIgnoreCase(inAppKlasse))
				{
					dlgKlasse = "ZWEITE";
				}
				else
				{
					dlgKlasse = "UNDEFINIERT";
				}

				TKTVariables.addSafeScreenVariable("_inapp.klasse", dlgKlasse);

			}
			// The remaining extras are passed through as given, without checks.
			if (getIntent.hasExtra("from"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.von", getIntent.getStringExtra("from"));
			}
			if (getIntent.hasExtra("to"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.nach", getIntent.getStringExtra("to"));
			}
			if (getIntent.hasExtra("via"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.via", getIntent.getStringExtra("via"));
			}

			if (getIntent.hasExtra("zones"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.zonenlevel", getIntent.getStringExtra("zones"));
			}
			if (getIntent.hasExtra("fromcode"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.vonCode", getIntent.getStringExtra("fromcode"));
			}
			if (getIntent.hasExtra("tocode"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.nachCode", getIntent.getStringExtra("tocode"));
			}
			if (getIntent.hasExtra("via0code"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.viaCode", getIntent.getStringExtra("via0code"));
			}
			if (getIntent.hasExtra("callingid"))
			{
				TKTVariables.addSafeScreenVariable("_inapp.iddata.appid",
						getIntent.getStringExtra("callingid"));
			}
		}
		return null;
	}
}
