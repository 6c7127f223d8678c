/*
 * Holds one named integer result with an optional ConverterData, and reads and writes it as a
 * property-list NSDictionary through SerializableData. toDictionary writes name, value and a
 * nested converter entry, and fromDictionary reads them back, keeping current values for keys that
 * are absent.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;

public class ResultData implements SerializableData {

    private String 			name    = "";	// result name
    private int 			value   = 0;    // result value
    private ConverterData	convert = null; // how to convert the result

    public ResultData() {
        name    = "";
        value   = 0;
        convert = null;
    }

    /**
     * The copy gets the same ConverterData object as the source, so a change through either result
     * shows in both.
     */
    public ResultData(ResultData copy) {
        name    = copy.getName();
        value   = copy.getValue();
        convert = copy.getConvert();
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public ConverterData getConvert() {
        return convert;
    }

    public void setConvert(ConverterData convert) {
        this.convert = convert;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("name",      this.name);
        dict.put("value",     this.value);
        // The "converter" entry is omitted when convert is null.
        if (this.convert != null) dict.put("converter", this.convert.toDictionary());

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A missing key leaves the current value as it is; a key holding a different plist type
        // makes the cast throw.
        NSString s = ((NSString)dict.objectForKey("name"));
        if (s != null) this.name = s.getContent();

        NSNumber n = ((NSNumber)dict.objectForKey("value"));
        if (n != null) this.value = n.intValue();

        // A ConverterData is created even when the dictionary has no converter entry, so after
        // reading, convert is never null and toDictionary always writes a converter.
        if (convert == null) convert = new ConverterData();
        NSDictionary d = ((NSDictionary)dict.objectForKey("converter"));
        if (d != null) convert.fromDictionary(d);
    }

    @Override
    public void postInit(SerializableData data) {}

}
