package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.HashMap;

/**
 * The data identifiers of one ECU, read from its GPML block: every "did" child, keyed by its id.
 */
public class MDXEcuData
{
    private final HashMap<String, MDXEcuLVData> dids = new HashMap<String, MDXEcuLVData>();

    public MDXEcuData(GPMLFileBlock block)
    {
        if (block == null)
        {
            return;
        }
        for (GPMLFileBlock B : block.getBlocks("did"))
        {
            MDXEcuLVData did = new MDXEcuLVData(B);
            if (did.getId() != null)
            {
                dids.put(did.getId(), did);
            }
        }
    }

    public HashMap<String, MDXEcuLVData> getDids()
    {
        return dids;
    }
}
