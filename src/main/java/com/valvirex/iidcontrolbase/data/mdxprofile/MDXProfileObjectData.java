/*
 * Parses one profile object block into its description and title ids, a specification string, an
 * optional setup and three record lists. The setup comes from the first "setup" child only and
 * stays null when there is none. The record lists are flattened from two levels of nesting: every
 * "option" under every "start_record" or "stop_record" child becomes one record, and so does every
 * "result" under every "results_record" child.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileObjectData
{
    private final int desc;
    private final int title;
    private final String specification;
    private MDXProfileSetupData setup;
    private final ArrayList<MDXProfileRecordData> startRecords;
    private final ArrayList<MDXProfileRecordData> stopRecords;
    private final ArrayList<MDXProfileRecordData> resultRecords;

    public MDXProfileObjectData(GPMLFileBlock block)
    {
        this.desc = block.getInt("description");
        this.title = block.getInt("title");
        this.specification = block.getString("specification");

        GPMLFileBlock setup_block = block.getFirstBlock("setup");
        if (setup_block != null)
        {
            setup = new MDXProfileSetupData(setup_block);
        }

        // Example: two start_record blocks with two and one option children give three start
        // records, in that order, while a start_record with no option children adds nothing.
        startRecords = new ArrayList<MDXProfileRecordData>();
        for (GPMLFileBlock B : block.getBlocks("start_record"))
        {
            for (GPMLFileBlock D : B.getBlocks("option"))
            {
                startRecords.add(new MDXProfileRecordData(D));
            }
        }

        stopRecords = new ArrayList<MDXProfileRecordData>();
        for (GPMLFileBlock B : block.getBlocks("stop_record"))
        {
            for (GPMLFileBlock D : B.getBlocks("option"))
            {
                stopRecords.add(new MDXProfileRecordData(D));
            }
        }

        resultRecords = new ArrayList<MDXProfileRecordData>();
        for (GPMLFileBlock B : block.getBlocks("results_record"))
        {
            for (GPMLFileBlock D : B.getBlocks("result"))
            {
                resultRecords.add(new MDXProfileRecordData(D));
            }
        }
    }

    public int getTitle()
    {
        return title;
    }

    public int getDesc()
    {
        return desc;
    }

    public MDXProfileSetupData getSetup()
    {
        return setup;
    }
}
