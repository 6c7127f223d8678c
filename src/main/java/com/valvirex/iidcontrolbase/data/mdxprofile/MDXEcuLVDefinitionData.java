package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * How a bit field is read, from its GPML block: its type ("type", e.g. "unsigned").
 */
public class MDXEcuLVDefinitionData
{
    private final String type;

    public MDXEcuLVDefinitionData(GPMLFileBlock block)
    {
        String t = block.getString("type");
        type = t == null ? "" : t;
    }

    public String getType()
    {
        return type;
    }
}
