package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * One text of a routine message, read from its GPML block: the reference of the text in the
 * message strings ("id", read with RoutineInfo.stringForRef).
 */
public class MDXMessageTextData
{
    private final int textId;

    public MDXMessageTextData(GPMLFileBlock block)
    {
        textId = block.getInt("id");
    }

    public int getTextId()
    {
        return textId;
    }
}
