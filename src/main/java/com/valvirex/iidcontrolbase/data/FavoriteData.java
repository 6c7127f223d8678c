/*
 * Holds one named favorites list. The list is an ordered set of FavoriteSaveData entries, each
 * pairing a value's permanent identifier with a category (2 for a full value, 1 otherwise), plus
 * per-entry custom names and custom numbers. Every value-based method finds its entry the same
 * way, by identifier and by a category that matches ValueData.isFullValue(). The custom maps are
 * keyed by that entry's string() form. toDictionary and fromDictionary carry the name, both maps
 * and the entry strings through a property-list dictionary.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteData implements SerializableData {

	private String name = "";
	private HashMap<String, String> customNames = new HashMap<String, String>();
	private HashMap<String, Number> customData = new HashMap<String, Number>();
	/**
	 * Order here is the order reported by getPermaIdentifiers and written by toDictionary.
	 */
	private ArrayList<FavoriteSaveData> favorites = new ArrayList<FavoriteSaveData>();

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only the numeric custom data is cleared; custom names and favorite entries stay.
	 */
	public void clearCustom() {
		this.customData.clear();
	}

	/**
	 * Does nothing when the value is not in this favorite.
	 */
	public void clearCustomName(ValueData valData) {

		FavoriteSaveData fsd = this.favoriteForValue(valData);
		if (fsd == null) {
			return;
		}

		this.customNames.remove(fsd.string());
	}

	/**
	 * Returns the live list, so a caller's changes alter this favorite directly.
	 */
	public ArrayList<FavoriteSaveData> getFavorites() {
		return this.favorites;
	}

	/**
	 * The permanent identifiers of the favorite's values, in favorite order (a new list).
	 */
	public ArrayList<PermaValueData> getPermaIdentifiers() {
		ArrayList<PermaValueData> identifiers = new ArrayList<PermaValueData>(this.favorites.size());
		for (FavoriteSaveData fsd : this.favorites) {
			identifiers.add(fsd.getPerma());
		}
		return identifiers;
	}

	/**
	 * Sets the category from isFullValue (2 full, 1 otherwise), then moves the custom number and
	 * name from the base-64 form of the permanent identifier to the favSaveData.string() key. The
	 * old keys are removed even when nothing was stored under them, and an absent entry puts
	 * nothing under the new key.
	 */
	public void upgradeValueForFavorite(ValueData valData,
			FavoriteSaveData favSaveData) {

		favSaveData.setCategory(valData.isFullValue() ? 2 : 1);

		Number customNumber = this.customData.get(valData.getPermanentIdentifier().generateBase64ID());
		this.customData.remove(valData.getPermanentIdentifier().generateBase64ID());
		if (customNumber != null) {
			this.customData.put(favSaveData.string(), customNumber);
		}

		String customString = this.customNames.get(valData.getPermanentIdentifier().generateBase64ID());
		this.customNames.remove(valData.getPermanentIdentifier().generateBase64ID());
		if (customString != null) {
			this.customNames.put(favSaveData.string(), customString);
		}
	}

	/**
	 * Returns null both when the value is not a favorite and when it has no custom name.
	 */
	public String customNameForValue(ValueData valData) {

		FavoriteSaveData relevantFavorite = this.favoriteForValue(valData);
		if (relevantFavorite == null) {
			return null;
		}

		return this.customNames.get(relevantFavorite.string());
	}

	/**
	 * Names attach only to values already added; for any other value the call is ignored.
	 */
	public void setCustomName(ValueData valData, String customName) {

		FavoriteSaveData relevantFavorite = this.favoriteForValue(valData);
		if (relevantFavorite == null) {
			return;
		}

		this.customNames.put(relevantFavorite.string(), customName);
	}

	public Number customDataForValue(ValueData valData) {

		FavoriteSaveData relevantFavorite = this.favoriteForValue(valData);
		if (relevantFavorite == null) {
			return null;
		}

		return this.customData.get(relevantFavorite.string());
	}

	public void setCustomData(ValueData valData, Number customData) {
		
		FavoriteSaveData relevantFavorite = this.favoriteForValue(valData);
		if (relevantFavorite == null) {
			return;
		}
		
		this.customData.put(relevantFavorite.string(), customData);
	}
	
	/**
	 * A full value matches only category 2 and any other only category 1, so one identifier can be
	 * present once in each category.
	 */
	public boolean containsValue(ValueData valData) {
		
		for (FavoriteSaveData fsd : this.favorites) {
			if (fsd.hasPerma(valData.getPermanentIdentifier())) {
				if (fsd.getCategory() == 1 && !valData.isFullValue()) {
					return true;
				}
				if (fsd.getCategory() == 2 && valData.isFullValue()) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Appends an entry only if none matches by identifier and category, so repeated adds leave one
	 * entry.
	 */
	public void addValue(ValueData valData) {

		boolean contains = false;
		for (FavoriteSaveData fsd : this.favorites) {
			if (fsd.hasPerma(valData.getPermanentIdentifier())) {
				if (fsd.getCategory() == 1 && !valData.isFullValue()) {
					contains = true;
				}
				if (fsd.getCategory() == 2 && valData.isFullValue()) {
					contains = true;
				}
			}
		}

		if (contains == false) {
			FavoriteSaveData fsd = new FavoriteSaveData(valData.getPermanentIdentifier(), valData.isFullValue() ? 2 : 1);
			this.favorites.add(fsd);
		}

	}

	/**
	 * The scan keeps overwriting removeThis, so the last matching entry is removed; names and data
	 * keyed by it stay in their maps.
	 */
	public void removeValue(ValueData valData) {

		FavoriteSaveData removeThis = null;
		for (FavoriteSaveData fsd : this.favorites) {
			if (fsd.hasPerma(valData.getPermanentIdentifier())) {
				if (fsd.getCategory() == 1 && !valData.isFullValue()) {
					removeThis = fsd;
				}
				if (fsd.getCategory() == 2 && valData.isFullValue()) {
					removeThis = fsd;
				}
			}
		}

		if (removeThis != null) {
			this.favorites.remove(removeThis);
		}

	}

	/**
	 * Returns the first entry matching by identifier and category, or null for a null value or no
	 * match; all custom-name and custom-data accessors go through here.
	 */
	private FavoriteSaveData favoriteForValue(ValueData valData) {

		if (valData == null) {
			return null;
		}

		for (FavoriteSaveData fsd : this.favorites) {
			if (fsd.hasPerma(valData.getPermanentIdentifier())) {
				if (fsd.getCategory() == 1 && !valData.isFullValue()) {
					return fsd;
				}
				if (fsd.getCategory() == 2 && valData.isFullValue()) {
					return fsd;
				}
			}
		}

		return null;
	}

	/**
	 * Favorites are written as their string() forms under permaIdentifiers, which fromDictionary
	 * turns back into entries.
	 */
	@Override
	public NSDictionary toDictionary() {

		NSDictionary dict = new NSDictionary();

		dict.put("name", new NSString(this.name));
		dict.put("customNames", NSObject.fromJavaObject(this.customNames));
		dict.put("customData", NSObject.fromJavaObject(this.customData));
		ArrayList<String> favoritesToSerialize = new ArrayList<String>(this.favorites.size());		
		for (FavoriteSaveData fsd : this.favorites) {
			favoritesToSerialize.add(fsd.string());
		}
		dict.put("permaIdentifiers", favoritesToSerialize);
	
		return dict;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {

		// Each field is reset before reading, so a missing key yields an empty name, map or list
		// rather than earlier contents.
		this.name = "";
		NSString nameString = (NSString) dict.objectForKey("name");
		if (nameString != null) {
			this.name = nameString.getContent();
		}
		
		NSDictionary dictNames = (NSDictionary) dict.objectForKey("customNames");
		this.customNames = new HashMap<String, String>();
		if (dictNames != null) {
			for (String key : dictNames.allKeys()) {
				String value = ((NSString)dictNames.get(key)).getContent();
				this.customNames.put(key, value);
			}
		}
		
		NSDictionary dictCustom = (NSDictionary) dict.objectForKey("customData");
		this.customData = new HashMap<String, Number>();
		if (dictCustom != null) {
			for (String key : dictCustom.allKeys()) {
				// Numbers come back through intValue, so 2.7 is read back as 2.
				Number value = ((NSNumber)dictCustom.get(key)).intValue();
				this.customData.put(key, value);
			}
		}
		
		this.favorites = new ArrayList<FavoriteSaveData>();
		NSArray favoritesSerialized = (NSArray) dict.objectForKey("permaIdentifiers");
		
		if (favoritesSerialized != null) {
			for (int i=0; i<favoritesSerialized.count(); i++) {
				FavoriteSaveData fsd = new FavoriteSaveData(((NSString) favoritesSerialized.objectAtIndex(i)).getContent());
				this.favorites.add(fsd);
			}
		}
	}

	/**
	 * Resets the name and both custom maps but keeps the favorites list.
	 */
	@Override
	public void postInit(SerializableData parent) {
		this.name = "";
		this.customNames = new HashMap<String, String>();
		this.customData = new HashMap<String, Number>();
	}

}
