package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;

/**
 * An object that is saved to and loaded from a property list. toDictionary writes the object as
 * one dictionary; the loader (GlobalFunctions) makes a fresh instance with the no-argument
 * constructor, reads the dictionary into it with fromDictionary and then calls postInit with the
 * prototype it was given, so the new object can take over what is not saved (e.g. a delegate).
 */
public interface SerializableData {

    /**
     * Writes this object as a property list dictionary.
     */
    NSDictionary toDictionary();

    /**
     * Reads the fields of this object from a dictionary made by toDictionary.
     */
    void fromDictionary(NSDictionary dictionary);

    /**
     * Finishes the set-up after a load; referenceData is the prototype the load was made with.
     */
    void postInit(SerializableData referenceData);
}
