/*
 * Holds one parameter read from a parsed block: a numeric name id and a mask string, both set once
 * in the constructor.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXCCFParam
{
    private final int nameId;
    private final String mask;

    public MDXCCFParam(GPMLFileBlock block)
    {
        nameId = block.getInt("name");
        mask = block.getString("mask");
    }

    public int getNameId()
    {
        return nameId;
    }

    public String getMask()
    {
        return mask;
    }
}
