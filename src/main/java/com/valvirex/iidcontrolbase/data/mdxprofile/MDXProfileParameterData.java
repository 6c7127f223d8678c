/*
 * Reads a parameter block into its "parameter" string and a list of operation objects built from
 * its "subfield" children, so each subfield can carry its own locations and nested subfields.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileParameterData
{
    private final String parameter;
    private final ArrayList<MDXProfileOperationData> subfields;

    public MDXProfileParameterData(GPMLFileBlock block)
    {
        this.parameter = block.getString("parameter");

        this.subfields = new ArrayList<MDXProfileOperationData>();
        for (GPMLFileBlock B : block.getBlocks("subfield"))
        {
            subfields.add(new MDXProfileOperationData(B));
        }
    }
}
