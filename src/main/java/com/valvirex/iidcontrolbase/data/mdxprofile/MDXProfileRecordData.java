/*
 * Builds one record from an option or result block, with a list of locations from its "location"
 * children and a list of parameters from its "parameter" children, each in getBlocks order. Both
 * lists are created and filled only in the constructor.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileRecordData
{
    private final ArrayList<MDXProfileLocationData> locations;
    private final ArrayList<MDXProfileParameterData> parameters;

    public MDXProfileRecordData(GPMLFileBlock block)
    {
        this.locations = new ArrayList<MDXProfileLocationData>();
        for (GPMLFileBlock B : block.getBlocks("location"))
        {
            locations.add(new MDXProfileLocationData(B));
        }

        this.parameters = new ArrayList<MDXProfileParameterData>();
        for (GPMLFileBlock B : block.getBlocks("parameter"))
        {
            parameters.add(new MDXProfileParameterData(B));
        }
    }
}
