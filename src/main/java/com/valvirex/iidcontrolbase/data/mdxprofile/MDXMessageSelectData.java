/*
 * Reads a select block into a list of text objects from its "text" children and a list of
 * return-value objects from its "return" children, each in getBlocks order. The parsing matches
 * the question class step for step, so a change to the block layout needs the same edit in both
 * classes.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageSelectData
{
    private final ArrayList<MDXMessageTextData> texts;
    private final ArrayList<MDXMessageReturnData> returns;

    public MDXMessageSelectData(GPMLFileBlock block)
    {
        texts = new ArrayList<MDXMessageTextData>();
        for (GPMLFileBlock B : block.getBlocks("text"))
        {
            texts.add(new MDXMessageTextData(B));
        }

        returns = new ArrayList<MDXMessageReturnData>();
        for (GPMLFileBlock B : block.getBlocks("return"))
        {
            returns.add(new MDXMessageReturnData(B));
        }
    }

    public ArrayList<MDXMessageTextData> getTexts()
    {
        return texts;
    }

    public ArrayList<MDXMessageReturnData> getReturns()
    {
        return returns;
    }
}
