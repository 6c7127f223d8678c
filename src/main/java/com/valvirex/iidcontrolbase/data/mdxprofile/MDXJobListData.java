/*
 * Wraps the "job" child blocks of one parsed block as a list of job objects, with one entry per
 * child, kept in the order getBlocks returns them.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXJobListData
{
    private final ArrayList<MDXJobData> jobs = new ArrayList<MDXJobData>();

    public MDXJobListData(GPMLFileBlock block)
    {
        for (GPMLFileBlock B : block.getBlocks("job"))
        {
            jobs.add(new MDXJobData(B));
        }
    }

    public ArrayList<MDXJobData> getJobs()
    {
        return jobs;
    }
}
