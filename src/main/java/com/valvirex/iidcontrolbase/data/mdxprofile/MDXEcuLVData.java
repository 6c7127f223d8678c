package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

/**
 * One data identifier of an ECU, read from its GPML block: its id ("id"), its identifier as an
 * operand ("pos", e.g. "0xF190"), its size in bytes ("size"), its type ("type": "packeted" or
 * "single_value") and, for a single value, its bit fields ("subdid" children).
 */
public class MDXEcuLVData
{
    private final String id;
    private final String pos;
    private final int size;
    private final String type;
    private final ArrayList<MDXEcuSubLVData> subdids = new ArrayList<MDXEcuSubLVData>();

    public MDXEcuLVData(GPMLFileBlock block)
    {
        id = block.getString("id");
        pos = block.getString("pos");
        size = block.getInt("size");
        String t = block.getString("type");
        type = t == null ? "" : t;
        for (GPMLFileBlock B : block.getBlocks("subdid"))
        {
            subdids.add(new MDXEcuSubLVData(B));
        }
    }

    public String getId()
    {
        return id;
    }

    public String getPos()
    {
        return pos;
    }

    public int getSize()
    {
        return size;
    }

    public String getType()
    {
        return type;
    }

    public ArrayList<MDXEcuSubLVData> getSubdids()
    {
        return subdids;
    }
}
