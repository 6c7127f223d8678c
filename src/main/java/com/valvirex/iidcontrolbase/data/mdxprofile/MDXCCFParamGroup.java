/*
 * Builds a group of parameters from one parsed block by reading its min and max integers and
 * turning each nested "parameter" block into a parameter object, kept in the order getBlocks
 * returns them.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXCCFParamGroup
{
    private final int min;
    private final int max;
    private final ArrayList<MDXCCFParam> params;

    public MDXCCFParamGroup(GPMLFileBlock block)
    {
        min = block.getInt("min");
        max = block.getInt("max");

        params = new ArrayList<MDXCCFParam>();
        for (GPMLFileBlock B : block.getBlocks("parameter"))
        {
            params.add(new MDXCCFParam(B));
        }
    }

    /**
     * Returns the internal list itself rather than a copy, so a caller that changes it changes
     * this group.
     */
    public ArrayList<MDXCCFParam> getParams()
    {
        return params;
    }

    public int getMin()
    {
        return min;
    }

    public int getMax()
    {
        return max;
    }
}
