/*
 * Loads display texts into the shared CarDataModel. parseXML finds each top-level texts element,
 * and readTexts hands its text and routinetext children to readTextTag. readTextTag reads their id
 * and title children and stores the title under the id in the menu-text or routine-text table. An
 * entry missing either child throws IOException, which parseXML turns into false. Entries stored
 * before the failure remain, because nothing is cleared first.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//=============================================================================================
//
//	TextXMLParser
//
//
//=============================================================================================
public class TextXMLParser extends GapXMLParser {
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
				
				if (parser.getName().equals("texts") == true) {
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
		// Runs until the texts element's end tag; readTextTag returns only after its own end tag,
		// so the END_TAG that stops this loop is the container's.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = parser.getName();

			if (tagName.equals("text") == true) {
				readTextTag("text");
				continue;
			}
			
			if (tagName.equals("routinetext") == true) {
				readTextTag("routinetext");
				continue;
			}
			
			//anything else skip
			skip();
		}
	}

	/**
	 * entity selects the target table and is compared case-insensitively with text and
	 * routinetext; any other value reads the children but stores nothing.
	 */
	private void readTextTag(String entity) throws XmlPullParserException, IOException {
		String title = null;
		String id = null;
		String tagName;
		
		// id and title may come in either order; if one repeats, the later value is used.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			tagName = parser.getName();

			switch (tagName) {
				case "id": {
					id = readText();
					break;
				}
				
				case "title": {
					title = readText();
					break;
				}
				
				//skip anything else
				default: {
					skip();
				}
			}
		}
		
		//if we were unable to parse both a title and an id throw an IOException
		if ((title == null) || (id == null)) {
			throw new IOException();
		}
		
		//other wise we have both a text and an id
		if (entity.equalsIgnoreCase("text") == true) {
			// The title is stored under the id string exactly as readText() returned them.
			CarDataModel.getSharedInstance().getMenuTexts().put(id, title);
		} else if (entity.equalsIgnoreCase("routinetext") == true) {
			CarDataModel.getSharedInstance().getRoutineTexts().put(id, title);
		}
	}
}
