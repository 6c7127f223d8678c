package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * One branch of a job, read from its GPML block: the job to go to ("goto", counted from 1, -1 to
 * end), and when it applies: when the last result equals "result", or when the qualifier
 * "stored_name" compares with "value" by "operator" (EQ, NE, GT, GE, LT, LE). A branch with
 * neither always applies.
 */
public class MDXJobBranchData
{
    private final int gotoInt;
    private final String result;
    private final String storedName;
    private final String operator;
    private final String value;

    public MDXJobBranchData(GPMLFileBlock block)
    {
        gotoInt = block.getInt("goto");
        result = block.getString("result");
        storedName = block.getString("stored_name");
        operator = block.getString("operator");
        value = block.getString("value");
    }

    public int getGotoInt()
    {
        return gotoInt;
    }

    public String getResult()
    {
        return result;
    }

    public String getStoredName()
    {
        return storedName;
    }

    public String getOperator()
    {
        return operator;
    }

    public String getValue()
    {
        return value;
    }
}
