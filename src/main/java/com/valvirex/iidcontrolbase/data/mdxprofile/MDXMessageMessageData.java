/*
 * Collects the "text" child blocks of a message block into text objects, one per child and in
 * getBlocks order; the list is built once and getTexts returns it as is.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXMessageMessageData
{
    private final ArrayList<MDXMessageTextData> texts = new ArrayList<MDXMessageTextData>();

    public MDXMessageMessageData(GPMLFileBlock block)
    {
        for (GPMLFileBlock B : block.getBlocks("text"))
        {
            texts.add(new MDXMessageTextData(B));
        }
    }

    public ArrayList<MDXMessageTextData> getTexts()
    {
        return texts;
    }
}
