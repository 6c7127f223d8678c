/*
 * Reads a question block into two independent lists: text objects from the "text" children and
 * return-value objects from the "return" children. Nothing in this code links a text entry to a
 * return entry by position, and each list keeps its own getBlocks order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageQuestionData
{
    private final ArrayList<MDXMessageTextData> texts;
    private final ArrayList<MDXMessageReturnData> returns;

    public MDXMessageQuestionData(GPMLFileBlock block)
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
