/*
 * Converts the live value and CCF favorite lists to and from a plist dictionary. Each favorite
 * writes itself with its own toDictionary, and each entry read back becomes a new FavoriteData
 * filled by its fromDictionary.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;

/**
 * The favorites of one platform, saved in Favorites/&lt;platform&gt;.plist: the live value
 * favorites and the CCF favorites.
 */
public class FavoriteFileData implements SerializableData {
    private ArrayList<FavoriteData> lvFavorites = new ArrayList<>();
    private ArrayList<FavoriteData> ccfFavorites = new ArrayList<>();

    /**
     * Returns the held list itself, not a copy, so anything a caller adds or removes is what
     * toDictionary later writes.
     */
    public ArrayList<FavoriteData> getLvFavorites() {
        return lvFavorites;
    }

    public ArrayList<FavoriteData> getCcfFavorites() {
        return ccfFavorites;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("lvFavorites", listToArray(lvFavorites));
        dict.put("ccfFavorites", listToArray(ccfFavorites));
        return dict;
    }

    /**
     * Each list present in the dictionary replaces the one held.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSArray a = (NSArray) dict.objectForKey("lvFavorites");
        if (a != null) {
            lvFavorites = arrayToList(a);
        }
        a = (NSArray) dict.objectForKey("ccfFavorites");
        if (a != null) {
            ccfFavorites = arrayToList(a);
        }
    }

    @Override
    public void postInit(SerializableData referenceData) {
    }

    /**
     * Keeps the list order, so favorites come back in the same order; an empty list gives an empty
     * array.
     */
    private static NSArray listToArray(ArrayList<FavoriteData> list) {
        NSDictionary[] items = new NSDictionary[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).toDictionary();
        }
        return new NSArray(items);
    }

    /**
     * Builds a new list with one new FavoriteData per entry, in array order, and casts each entry
     * to NSDictionary.
     */
    private static ArrayList<FavoriteData> arrayToList(NSArray array) {
        ArrayList<FavoriteData> list = new ArrayList<>();
        for (int i = 0; i < array.count(); i++) {
            FavoriteData favorite = new FavoriteData();
            favorite.fromDictionary((NSDictionary) array.objectAtIndex(i));
            list.add(favorite);
        }
        return list;
    }
}
