package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * One bit field of a data identifier, read from its GPML block: its id ("id"), its lowest and
 * highest bit ("lsb", "msb", counted from the least significant bit of the last byte) and how to
 * read it ("definition" child).
 */
public class MDXEcuSubLVData
{
    private final String id;
    private final int lsb;
    private final int msb;
    private final MDXEcuLVDefinitionData definition;

    public MDXEcuSubLVData(GPMLFileBlock block)
    {
        String i = block.getString("id");
        id = i == null ? "" : i;
        lsb = block.getInt("lsb");
        msb = block.getInt("msb");
        GPMLFileBlock definitionBlock = block.getFirstBlock("definition");
        definition = definitionBlock == null ? null : new MDXEcuLVDefinitionData(definitionBlock);
    }

    public String getId()
    {
        return id;
    }

    public int getLsb()
    {
        return lsb;
    }

    public int getMsb()
    {
        return msb;
    }

    public MDXEcuLVDefinitionData getDefinition()
    {
        return definition;
    }
}
