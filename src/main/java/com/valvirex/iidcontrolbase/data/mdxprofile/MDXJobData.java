/*
 * Turns one parsed job block into a record with its type, operation type, target and function
 * name, plus a list of expression objects and a list of branch objects built from the nested
 * "expression" and "branch" blocks. Each nested block becomes one list entry, in the order
 * getBlocks yields them.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXJobData
{
    private final String type;
    private final int operationType;
    private final int target;
    private final String funcName;
    private final ArrayList<MDXJobExpressionData> expressions;
    private final ArrayList<MDXJobBranchData> branches;

    public MDXJobData(GPMLFileBlock block)
    {
        type = block.getString("type");
        operationType = block.getInt("operation_type");
        target = block.getInt("target");
        funcName = block.getString("funcName");

        // Expressions are read before branches, but the two lists do not depend on each other, so
        // this order only decides when each child constructor runs.
        expressions = new ArrayList<MDXJobExpressionData>();
        for (GPMLFileBlock B : block.getBlocks("expression"))
        {
            expressions.add(new MDXJobExpressionData(B));
        }

        branches = new ArrayList<MDXJobBranchData>();
        for (GPMLFileBlock B : block.getBlocks("branch"))
        {
            branches.add(new MDXJobBranchData(B));
        }

    }

    public String getType()
    {
        return type;
    }

    public int getOperationType()
    {
        return operationType;
    }

    public int getTarget()
    {
        return target;
    }

    public String getFuncName()
    {
        return funcName;
    }

    /**
     * Returns the internal list, not a copy, so edits by the caller are visible through this
     * object.
     */
    public ArrayList<MDXJobExpressionData> getExpressions()
    {
        return expressions;
    }

    public ArrayList<MDXJobBranchData> getBranches()
    {
        return branches;
    }
}
