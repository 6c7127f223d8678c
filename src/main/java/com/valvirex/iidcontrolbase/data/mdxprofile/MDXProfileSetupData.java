/*
 * Parses a setup block into integer and string settings plus an optional sequence. The definition,
 * time, two text values and completion delay are read with getInt, and the module, session,
 * disconnect session and routine with getString. Only the first "sequence" child is used; without
 * one the sequence field stays null, so getSequence can return null.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXProfileSetupData
{
    private final int definition;
    private final String module;
    private final String session;
    private final String disconnectSession;
    private final String routine;
    private final int time;
    private final int textPre;
    private final int textMid;
    private final int completionDelay;
    /**
     * Not final because it is assigned only when a sequence block is found.
     */
    private MDXProfileSequenceData sequence;

    public MDXProfileSetupData(GPMLFileBlock block)
    {
        this.definition = block.getInt("definition");
        this.module = block.getString("module");
        this.session = block.getString("session");
        this.disconnectSession = block.getString("disconnect_session");
        this.routine = block.getString("routine");
        this.time = block.getInt("time");
        this.textPre = block.getInt("text_pre");
        this.textMid = block.getInt("text_mid");
        this.completionDelay = block.getInt("completion_delay");

        GPMLFileBlock seq_block = block.getFirstBlock("sequence");
        if (seq_block != null)
        {
            this.sequence = new MDXProfileSequenceData(seq_block);
        }
    }

    public String getModule()
    {
        return module;
    }

    public int getDefinition()
    {
        return definition;
    }

    public MDXProfileSequenceData getSequence()
    {
        return sequence;
    }

    public String getSession()
    {
        return session;
    }
}
