/*
 * Holds one location read from a block as two strings, its type and its value; records and
 * operations each keep lists of these.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXProfileLocationData
{
    private final String type;
    private final String value;

    public MDXProfileLocationData(GPMLFileBlock block)
    {
        type = block.getString("type");
        value = block.getString("value");
    }

    public String getValue()
    {
        return value;
    }

    public String getType()
    {
        return type;
    }
}
