/*
 * Reads a sequence block into three strings (session, disconnect session and security level) and a
 * list of operations from its "operation" children, in getBlocks order. Each operation parses its
 * own locations and subfields, so building one sequence builds the whole operation tree below it.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileSequenceData
{
    private final String session;
    private final String disconnectSession;
    private final String securityLevel;
    private final ArrayList<MDXProfileOperationData> operations;

    public MDXProfileSequenceData(GPMLFileBlock block)
    {
        session = block.getString("session");
        disconnectSession = block.getString("disconnect_session");
        securityLevel = block.getString("sec_level");

        operations = new ArrayList<MDXProfileOperationData>();
        for (GPMLFileBlock B : block.getBlocks("operation"))
        {
            operations.add(new MDXProfileOperationData(B));
        }
    }

    public String getSession()
    {
        return session;
    }

    public String getDisconnectSession()
    {
        return disconnectSession;
    }

    public ArrayList<MDXProfileOperationData> getOperations()
    {
        return operations;
    }
}
