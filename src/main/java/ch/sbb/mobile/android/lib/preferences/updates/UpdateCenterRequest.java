/*
 * Builds the SOAP request body that asks the server which updates apply to this device, and
 * returns it as one XML string. createNotificationRequest writes a fixed
 * Envelope/Header/Body/checkUpdates/request skeleton. It puts the app version, the OS name and a
 * 0/1 B2B flag on the request element, then lets the request type decide which children fill it.
 * For MOBILEWORLD, addMobileWorld appends one update element per stored item. Any serializer
 * failure reaches the caller as an unchecked exception.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class UpdateCenterRequest {

	private static final String NS_NONE = "";
	private static final String NS_SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS_SER = "http://mcs.sbb.ch/fasttrack/v1-0/applikationsverwalten/service";

	/**
	 * Selects which child elements createNotificationRequest writes inside request; a new constant
	 * needs its own case in the switch, or its request is sent with the attributes only.
	 */
	public enum RequestType {
		MOBILEWORLD
	}

	public static String createNotificationRequest(RequestType requestType, Context context, List<UpdateElementFT> updateElements) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startTag(NS_SOAPENV, "Envelope");
			{
				serializer.startTag(NS_SOAPENV, "Header");
				serializer.endTag(NS_SOAPENV, "Header");
				serializer.startTag(NS_SOAPENV, "Body");
				{
					serializer.startTag(NS_SER, "checkUpdates");
					{
						serializer.startTag(NS_NONE, "request");
						{
							// Attributes must be written before any child tag is started, because
							// the serializer only accepts attributes on the tag opened last; that
							// is why they come before the switch.
							serializer.attribute(NS_NONE, "appVersion", EnvironmentUtil.getVersionName(context));
							serializer.attribute(NS_NONE, "osName", "ANDROID");
							serializer.attribute(NS_NONE, "isB2B", EnvironmentUtil.isB2B(context) ? "1" : "0");
							switch (requestType) {
							case MOBILEWORLD:
								addMobileWorld(updateElements, serializer);
								break;
							}
						}
						serializer.endTag(NS_NONE, "request");
					}
					serializer.endTag(NS_SER, "checkUpdates");
				}
				serializer.endTag(NS_SOAPENV, "Body");
			}
			serializer.endTag(NS_SOAPENV, "Envelope");
			// endDocument closes any open tags and flushes pending output into the writer, so the
			// string read below holds the complete document.
			serializer.endDocument();

			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d("UpdateCenterRequest", writer.toString());
			}

			return writer.toString();
		} catch (Exception e) {
			// Wraps the checked IOException and the serializer's state errors so the method
			// signature stays unchecked; the service caller does not catch this.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each item becomes an empty update element carrying id, an applied flag of 1 or 0, and
	 * version; an empty list yields a request element with no children.
	 */
	private static void addMobileWorld(List<UpdateElementFT> updateInfos, XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		for (UpdateElementFT updateElement : updateInfos) {
			serializer.startTag(NS_NONE, "update");
			serializer.attribute(NS_NONE, "id", updateElement.getId());
			serializer.attribute(NS_NONE, "applied", updateElement.isApplied() ? "1" : "0");
			serializer.attribute(NS_NONE, "version", updateElement.getVersion());
			serializer.endTag(NS_NONE, "update");

		}
	}
}
