/*
 * Walks an XML document and steps through the children of each top-level int element. A mew child
 * has its id and name attributes looked up and its own child elements passed to skip(); any other
 * child is passed to skip() directly. parseXML returns false on any exception and true otherwise.
 */
package com.valvirex.iidcontrolbase.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestParser extends GapXMLParser {
	@Override
	public boolean parseXML(String xml) {
		try {
			StringReader stringReader = new StringReader(xml);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stringReader);
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				if (parser.getName().equals("int")) {
					readTexts();
					continue;
				}
				
				skip();
			}
		} catch (Exception exception) {
			return false;
		}
		
		return true;
	}
	
	//=========================================================================================
	//
	//		Private Functions
	//
	//=========================================================================================
	
	private void readTexts() throws XmlPullParserException, IOException {
		// Stops at the first END_TAG and takes it as the int element's close; a mew child's inner
		// loop consumes that child's own end tag first.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();
			if (tagName.equals("mew") == true) {
				if (parser.getAttributeValue(null, "id") != null) {
					parser.getAttributeValue(null, "id");
				}
				
				if (parser.getAttributeValue(null, "name") != null) {
					parser.getAttributeValue(null, "name");
				}
				
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					
					skip();
				}
			} else {
				skip();
			}
		}
	}
}
