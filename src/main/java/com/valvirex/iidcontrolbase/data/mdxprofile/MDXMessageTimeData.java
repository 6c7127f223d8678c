package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * The time part of a routine message, read from its GPML block: how many seconds the message
 * stays ("value").
 */
public class MDXMessageTimeData
{
    private final int time;

    public MDXMessageTimeData(GPMLFileBlock block)
    {
        time = block.getInt("value");
    }

    public int getTime()
    {
        return time;
    }
}
