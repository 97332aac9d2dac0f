/*
 * A base class for element handlers, with empty hooks for element start, finish and child
 * completion that subclasses override as needed. Text passed to characters is added to a buffer
 * created on first use, and getReadCharacters reads it back.
 */
package ch.sbb.mobile.android.lib.com;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimpleHandler
{

	public void startElement(String localName, Attributes attributes) throws SAXException
	{
		// Empty
	}

	public void finished() throws SAXException
	{
		// Empty
	}

	public void childHandlerFinished(String id, SimpleHandler childHandler) throws SAXException
	{
		// Empty
	}

	private StringBuffer mReadCharacters;

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (mReadCharacters == null)
		{
			mReadCharacters = new StringBuffer();
		}
		mReadCharacters.append(ch, start, length);
	}

	public String getReadCharacters()
	{
		// This returns null, not an empty string, until characters has been called at least once.
		return mReadCharacters == null ? null : mReadCharacters.toString();
	}

}
