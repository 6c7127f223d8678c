/*
 * Parses an operation block into its type and id strings, a list of locations and a list of
 * subfields. Subfields are operation objects themselves, so the constructor recurses once per
 * "subfield" child and builds a tree whose depth matches the nesting in the parsed data.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileOperationData
{
    private final String type;
    private final String ID;
    private final ArrayList<MDXProfileLocationData> locations;
    private final ArrayList<MDXProfileOperationData> subfields;

    public MDXProfileOperationData(GPMLFileBlock block)
    {
        type = block.getString("type");
        ID = block.getString("id");
        locations = new ArrayList<MDXProfileLocationData>();
        for (GPMLFileBlock B : block.getBlocks("location"))
        {
            locations.add(new MDXProfileLocationData(B));
        }

        subfields = new ArrayList<MDXProfileOperationData>();
        // Recursion ends at a block with no subfield children, and each level of nesting adds one
        // constructor call to the stack.
        for (GPMLFileBlock B : block.getBlocks("subfield"))
        {
            subfields.add(new MDXProfileOperationData(B));
        }
    }

    public String getType()
    {
        return type;
    }

    public String getID()
    {
        return ID;
    }

    public ArrayList<MDXProfileLocationData> getLocations()
    {
        return locations;
    }

    public ArrayList<MDXProfileOperationData> getSubfields()
    {
        return subfields;
    }
}
