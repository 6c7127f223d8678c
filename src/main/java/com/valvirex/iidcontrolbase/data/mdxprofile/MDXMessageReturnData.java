/*
 * Holds the single "value" string read from one return block; it is set once in the constructor
 * and never changed.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXMessageReturnData
{
    private final String value;

    public MDXMessageReturnData(GPMLFileBlock block)
    {
        value = block.getString("value");
    }

    public String getValue()
    {
        return value;
    }
}
