/*
 * Loads a menu XML document into the shared CarDataModel. parseXML first empties the stored menu
 * and custom warnings, then hands each top-level menu element to readMenu. readMenu sends every
 * child tag to a reader that records one kind of entry: menu elements, routines and overrides,
 * custom warnings, the routine offset, or extra and reflash files to fetch. Each reader is
 * expected to return with its own end tag consumed, so readMenu's loop resumes at the next
 * sibling. Any exception, including a NumberFormatException from an integer attribute, stops the
 * parse, and parseXML returns false.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.MenuEditableType;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.RoutineDataCategory;
import com.valvirex.iidcontrolbase.data.RoutineDataType;
import com.valvirex.iidcontrolbase.data.RoutineOverrideData;
import com.valvirex.iidcontrolbase.data.mdxprofile.RoutineDataRestriction;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//=============================================================================================
//
//	MenuFileXMLParser
//
//
//=============================================================================================
public class MenuFileXMLParser extends GapXMLParser {
	
	@Override
	public boolean parseXML(String xml) {
		// Cleared before parsing rather than after success, so a document that fails part-way
		// leaves the model holding only the entries read before the failure.
		CarDataModel.getSharedInstance().removeMenu();
		CarDataModel.getSharedInstance().getCustomWarnings().clear();
		
		try {
			StringReader stringReader = new StringReader(xml);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stringReader);
			
			// Only top-level menu elements are read; any other start tag at this level is passed
			// to skip().
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				if (parser.getName().equals("menu")) {
					readMenu();
					continue;
				}
				
				skip();
			}
		} catch (Exception exception) {
			// Any exception ends the parse here with false, for example Integer.parseInt on a
			// missing or non-numeric attribute in one of the readers.
			return false;
		}
		
		return true;
	}
	
	//=========================================================================================
	//
	//		Private Functions
	//
	//=========================================================================================
	
	private void readMenu() throws XmlPullParserException, IOException {
		// Returns at the first END_TAG and takes it as menu's own closing tag. This works because
		// each reader called from the switch returns after consuming its element's end tag; a
		// reader that returned early would end the menu at the wrong place.
		while (true) {
			int event = parser.next();
			
			if (event == XmlPullParser.END_TAG) {
				return;
			}
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			// Tag names are matched exactly and case-sensitively; unrecognised ones go to skip().
			switch (parser.getName()) {
			case "element" : {
				readElement();
				break;
			}
			
			case "db" : {
				readDB();
				break;
			}
			
			case "rinfo" : {
				readRInfo();
				break;
			}
			
			case "rbase" : {
				readRBase();
				break;
			}
			
			case "routineOffset" : {
				readRoutineOffset();
				break;
			}
			
			case "routineData" : {
				readRoutineData();
				break;
			}
			
			case "tasks" : {
				readTasks();
				break;
			}
			
			case "warning" : {
				readWarning();
				break;
			}
			
			default : {
				skip();
			}
			}
		}
	}
	
	/**
	 * Reads routine and routineOverride children, in any order and number, until the routineData
	 * end tag.
	 */
	private void readRoutineData() throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			switch (parser.getName()) {
			case "routine" : {
				readRoutine();
				break;
			}
			
			case "routineOverride" : {
				readRoutineOverride();
				break;
			}
			
			default : {
				skip();
			}
			}
		}
	}
	
	private void readRoutineOffset() throws XmlPullParserException, IOException {
		// The val attribute must be present and a decimal integer, otherwise Integer.parseInt
		// throws and parseXML returns false.
		String routineOffset = parser.getAttributeValue(null, "val");
		CarDataModel.getSharedInstance().setRoutineOffset(Integer.parseInt(routineOffset));
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	/**
	 * Builds one RoutineData from the routine tag's attributes, each of them optional. It then
	 * appends the RoutineData to the model's list for its routineId, so several routines sharing
	 * an id collect in one list.
	 */
	private void readRoutine() throws XmlPullParserException, IOException {
		RoutineData routineData = new RoutineData();
		
		if (parser.getAttributeValue(null, "type") != null) {
			String typeStr = parser.getAttributeValue(null, "type");
			
			// Type names compare case-insensitively; an unrecognised value leaves whatever type
			// RoutineData starts with.
			if (typeStr.equalsIgnoreCase("simple") == true) {
				routineData.setType(RoutineDataType.SIMPLE);
			}
			
			if (typeStr.equalsIgnoreCase("complex_call") == true) {
				routineData.setType(RoutineDataType.COMPLEX_CALL);
			}
			
			if (typeStr.equalsIgnoreCase("complex_task") == true) {
				routineData.setType(RoutineDataType.COMPLEX_TASK);
			}
		}
		
		// Kept as the raw attribute text because it is also the key into getRoutines(), while the
		// object receives the parsed number.
		String routineID = "";
		if (parser.getAttributeValue(null, "routineId") != null) {
			routineID = parser.getAttributeValue(null, "routineId");
			routineData.setRoutineID(Integer.parseInt(routineID));
		}
		
		if (parser.getAttributeValue(null, "category") != null) {
			String test = parser.getAttributeValue(null, "category");
			
			// Test maps to SERVICE and Calib to CALIBRATION, case-insensitively; any other value
			// is ignored.
			if (test.equalsIgnoreCase("Test") == true) {
				routineData.setCategory(RoutineDataCategory.SERVICE);
			}
			
			if (test.equalsIgnoreCase("Calib") == true) {
				routineData.setCategory(RoutineDataCategory.CALIBRATION);
			}
		}
		
		if (parser.getAttributeValue(null, "routineToolId") != null) {
			String routineToolID = parser.getAttributeValue(null, "routineToolId");
			routineData.setRoutineToolID(Integer.parseInt(routineToolID));
		}
		
		if (parser.getAttributeValue(null, "securityType") != null) {
			String securityType = parser.getAttributeValue(null, "securityType");
			routineData.setSecurityType(Integer.parseInt(securityType));
		}
		
		if (parser.getAttributeValue(null, "sessionLevel") != null) {
			String sessionLevel = parser.getAttributeValue(null, "sessionLevel");
			routineData.setSessionLevel(Integer.parseInt(sessionLevel));
		}
		
		if (parser.getAttributeValue(null, "routineCallId") != null) {
			String routineCallID = parser.getAttributeValue(null, "routineCallId");
			routineData.setRoutineCallID(Integer.parseInt(routineCallID));
		}
		
		if (parser.getAttributeValue(null, "param") != null) {
			String param = parser.getAttributeValue(null, "param");
			routineData.setParam(Integer.parseInt(param));
		}
		
		if (parser.getAttributeValue(null, "unlocks") != null) {
			String unlockStr = parser.getAttributeValue(null, "unlocks");
			routineData.setUnlocks(unlockStr);
		}
		
		if (parser.getAttributeValue(null, "ecuOverride") != null) {
			String ecuOverride = parser.getAttributeValue(null, "ecuOverride");
			routineData.setEcuOverride(ecuOverride);
		}
		
		if (parser.getAttributeValue(null, "overrideId") != null) {
			String overrideID = parser.getAttributeValue(null, "overrideId");
			routineData.setOverrideID(Integer.parseInt(overrideID));
			
			// Runs after the type attribute is applied, so overrideId -1 wins over it. For
			// example, type=simple with overrideId=-1 ends up as PARENT_ELEMENT.
			if (routineData.getOverrideID() == -1) {
				routineData.setType(RoutineDataType.PARENT_ELEMENT);
			}
		}
		
		if (parser.getAttributeValue(null, "restriction") != null) {
			String test = parser.getAttributeValue(null, "restriction");
			
			if (test.equalsIgnoreCase("Activated") == true) {
				routineData.setRestriction(RoutineDataRestriction.Activated);
			}
			
			if (test.equalsIgnoreCase("None") == true) {
				routineData.setRestriction(RoutineDataRestriction.None);
			}
		}
		
		// The per-id list is created on the first routine with that id; later routines with the
		// same id are added to it in document order.
		ArrayList<RoutineData> data = CarDataModel.getSharedInstance().getRoutines().get(routineID);
		
		if (data == null) {
			data = new ArrayList<>();
			CarDataModel.getSharedInstance().getRoutines().put(routineID, data);
		}
		
		data.add(routineData);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	/**
	 * Fills a RoutineOverrideData from the optional routineId, overrideId and title attributes. It
	 * stores the object under getOverrideKey(), which is read only after all three attributes are
	 * set.
	 */
	private void readRoutineOverride() throws XmlPullParserException, IOException {
		RoutineOverrideData data = new RoutineOverrideData();
		
		if (parser.getAttributeValue(null, "routineId") != null) {
			String routineID = parser.getAttributeValue(null, "routineId");
			data.setRoutineID(Integer.parseInt(routineID));
		}
		
		if (parser.getAttributeValue(null, "overrideId") != null) {
			String overrideID = parser.getAttributeValue(null, "overrideId");
			data.setOverrideID(Integer.parseInt(overrideID));
		}
		
		if (parser.getAttributeValue(null, "title") != null) {
			String title = parser.getAttributeValue(null, "title");
			data.setTitle(title);
		}
		
		CarDataModel.getSharedInstance().getRoutineOverrides().put(data.getOverrideKey(), data);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	private void readTasks() throws XmlPullParserException, IOException {
		String fileIDStr = parser.getAttributeValue(null, "fileId");
		String buildIDStr = parser.getAttributeValue(null, "buildId");
		
		// If either fileId or buildId is missing, both fall back to fixed defaults; a tag carrying
		// only fileId therefore still uses the default file id too.
		if ((fileIDStr == null) || (buildIDStr == null)) {
			fileIDStr = "106";
			buildIDStr = "4";
		}
		
		// Each tasks tag adds one task-type ExtraFileData to the model's extra files.
		ExtraFileData extraData = new ExtraFileData(Integer.parseInt(fileIDStr), Integer.parseInt(buildIDStr), ExtraFileData.FILE_TYPE_TASK);
		CarDataModel.getSharedInstance().getExtraFiles().add(extraData);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	/**
	 * Collects one element's child tags into a MenuElementData, reading numeric fields with
	 * readInt() and text fields with readText(). It registers the result under its element id once
	 * the element closes. Children may come in any order, and a child that is absent leaves its
	 * field untouched by this method.
	 */
	private void readElement() throws XmlPullParserException, IOException {
		MenuElementData data = new MenuElementData();
		
		while (true) {
			int event = parser.next();
			
			// The first END_TAG here is the element's own close; this relies on readInt(),
			// readText() and skip() each consuming their child's end tag.
			if (event == XmlPullParser.END_TAG) {
				break;
			}
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			switch (parser.getName()) {
			case "id" : {
				data.setElementID(readInt());
				break;
			}
			
			case "title" : {
				data.setElementTitle(readText());
				break;
			}
			
			case "order" : {
				data.setElementOrder(readInt());
				break;
			}
			
			case "type" : {
				data.setElementType(readInt());
				break;
			}
			
			case "param" : {
				data.setElementParam(readInt());
				break;
			}
			
			case "aparam" : {
				data.setElementAppParam(readInt());
				break;
			}
			
			case "parent" : {
				data.setElementParent(readInt());
				break;
			}
			
			case "child" : {
				data.setElementChild(readInt());
				break;
			}
			
			case "ctype" : {
				data.setElementChildType(readInt());
				break;
			}
			
			case "ecucode" : {
				data.setElementEcu(readText());
				break;
			}
			
			case "menuedit" : {
				// menuedit is read as an integer and converted through MenuEditableType.create.
				data.setElementEditableType(MenuEditableType.create(readInt()));
				break;
			}
			
			default : {
				skip();
			}
			}
		}
		
		// Stored only after the end tag, so the key is the last id child seen, even when it came
		// after the other fields.
		CarDataModel.getSharedInstance().setMenuElement(data, data.getElementID());
	}
	
	/**
	 * Looks up the local build for the version attribute, compares it with the build recorded in
	 * the model's dbVersions, and queues a DB-type ExtraFileData when the condition below holds.
	 */
	private void readDB() throws XmlPullParserException, IOException {
		String fileIDStr = "";
		
		if (parser.getAttributeValue(null, "version") != null) {
			fileIDStr = parser.getAttributeValue(null, "version");
		}
		
		SQLDataModel.closeDatabase();
		// A missing or non-numeric version attribute makes Integer.parseInt throw, which ends the
		// parse with false.
		int version = SQLDataModel.getBuildForVersion(GlobalFunctions.appContext, Integer.parseInt(fileIDStr));
		
		// dbVersions is keyed by the attribute text rather than the parsed number, so "07" and "7"
		// are different keys.
		Integer storedDBData = CarDataModel.getSharedInstance().getDbVersions().get(fileIDStr);
		
		// request the database when none is installed or the installed build is older
		if ((version == 0) || ((storedDBData != null) && (version < storedDBData.intValue()))) {
			// Example: a local build of 3 against a stored 5 queues an entry with the version and
			// build 3. A local build of 5 against a stored 5, or a non-zero build with nothing
			// stored, queues nothing.
			ExtraFileData extraData = new ExtraFileData(Integer.parseInt(fileIDStr), version, ExtraFileData.FILE_TYPE_DB);
			CarDataModel.getSharedInstance().getExtraFiles().add(extraData);
		}
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	/**
	 * Turns plat, fileId and buildId into a reflash info file name, adds it to the model's main
	 * reflash files, and notifies listeners with REFLASH_UPDATE once per tag.
	 */
	private void readRInfo() throws XmlPullParserException, IOException {
		String fileIDStr = "";
		String buildIDStr = "";
		String platStr = "";
		
		if (parser.getAttributeValue(null, "fileId") != null) {
			fileIDStr = parser.getAttributeValue(null, "fileId");
		}
		
		if (parser.getAttributeValue(null, "buildId") != null) {
			buildIDStr = parser.getAttributeValue(null, "buildId");
		}
		
		if (parser.getAttributeValue(null, "plat") != null) {
			platStr = parser.getAttributeValue(null, "plat");
		}
		
		// Example: plat=A, fileId=12 and buildId=3 give Reflash_Info_A_12_3.XML; a missing
		// attribute leaves its segment out, as in Reflash_Info__12_3.XML.
		String fileName = String.format("Reflash_Info_%s_%s_%s.XML", platStr, fileIDStr, buildIDStr);
		ExtraFileData extraData = new ExtraFileData(fileName, ExtraFileData.FILE_TYPE_ASSEMBLY);
		
		CarDataModel.getSharedInstance().getMainReflashFiles().add(extraData);
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
	
	private void readRBase() throws XmlPullParserException, IOException {
		String fileIDStr = "";
		String buildIDStr = "";
		String rBaseStr = "";
		int type = 0;
		
		if (parser.getAttributeValue(null, "fileId") != null) {
			fileIDStr = parser.getAttributeValue(null, "fileId");
		}
		
		if (parser.getAttributeValue(null, "buildId") != null) {
			buildIDStr = parser.getAttributeValue(null, "buildId");
		}
		
		if (parser.getAttributeValue(null, "type") != null) {
			String typeStr = parser.getAttributeValue(null, "type");
			// type is parsed as an integer and used directly as the ExtraFileData file type;
			// without the attribute it stays 0.
			type = Integer.parseInt(typeStr);
		}
		
		// Example: fileId=12 and buildId=3 give 12_3.xml. Both values are kept as text, so they
		// are not checked as numbers.
		rBaseStr = String.format("%s_%s.xml", fileIDStr, buildIDStr);
		
		int fileType = type;
		
		ExtraFileData extraData = new ExtraFileData(rBaseStr, fileType);
		CarDataModel.getSharedInstance().getMainReflashFiles().add(extraData);
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}

	/**
	 * Reads one custom warning from the id, name and name_fr attributes. It stores the warning in
	 * the model's custom warnings, which parseXML emptied at the start.
	 */
	private void readWarning() throws XmlPullParserException, IOException {
		String warningId = "";
		String warningName = "";
		String warningNameFr = "";

		if (parser.getAttributeValue(null, "id") != null) {
			warningId = parser.getAttributeValue(null, "id");
		}

		if (parser.getAttributeValue(null, "name") != null) {
			warningName = parser.getAttributeValue(null, "name");
		}

		if (parser.getAttributeValue(null, "name_fr") != null) {
			warningNameFr = parser.getAttributeValue(null, "name_fr");
		}

		// A missing or empty name_fr falls back to name, so the French name is empty only when
		// name is too.
		if (warningNameFr.isEmpty() == true) {
			warningNameFr = warningName;
		}

		CustomWarningData warnData = new CustomWarningData();
		// id must be a decimal integer, otherwise parseInt throws before the warning is stored and
		// the parse returns false.
		warnData.setWarningId(Integer.parseInt(warningId));
		warnData.setName(warningName);
		warnData.setNameFr(warningNameFr);
		// Keyed by the id text while the object holds the parsed number, so "07" and "7" land
		// under separate keys with the same warning id.
		CarDataModel.getSharedInstance().getCustomWarnings().put(warningId, warnData);

		while (parser.next() != XmlPullParser.END_TAG) {
			skip();
		}
	}
}
