package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

/**
 * One expression of an EVALUATE_EXPRESSION job, read from its GPML block: the operator
 * ("operator": EXECUTE, ASSIGN or COPY), its value ("value", e.g. "a + b"), the qualifier the
 * result is stored under ("stored_name") and the result type ("result_type": INT or HEX).
 */
public class MDXJobExpressionData
{
    private final String operator;
    private final String value;
    private final String storedName;
    private final String resultType;

    public MDXJobExpressionData(GPMLFileBlock block)
    {
        operator = block.getString("operator");
        value = block.getString("value");
        storedName = block.getString("stored_name");
        resultType = block.getString("result_type");
    }

    public String getOperator()
    {
        return operator;
    }

    public String getValue()
    {
        return value;
    }

    public String getStoredName()
    {
        return storedName;
    }

    public String getResultType()
    {
        return resultType;
    }
}
