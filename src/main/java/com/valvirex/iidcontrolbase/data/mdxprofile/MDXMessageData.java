/*
 * Reads a message definition from a parsed block: a numeric title id and up to four optional
 * parts, named select, message, question and time. For each part only the first child block with
 * that name is used, and later blocks of the same name are ignored. A part whose block is absent
 * leaves its field null, so callers must null-check the result of each getter before using it.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

public class MDXMessageData
{
    private final int titleId;
    /**
     * These four fields are not final because each is assigned only when its block exists;
     * otherwise they keep Java's default of null.
     */
    private MDXMessageSelectData selectData;
    private MDXMessageMessageData messageData;
    private MDXMessageQuestionData questionData;
    private MDXMessageTimeData timeData;

    public MDXMessageData(GPMLFileBlock block)
    {
        titleId = block.getInt("title");

        GPMLFileBlock select_block = block.getFirstBlock("select");
        if (select_block != null)
        {
            selectData = new MDXMessageSelectData(select_block);
        }

        GPMLFileBlock message_block = block.getFirstBlock("message");
        if (message_block != null)
        {
            messageData = new MDXMessageMessageData(message_block);
        }

        GPMLFileBlock question_block = block.getFirstBlock("question");
        if (question_block != null)
        {
            questionData = new MDXMessageQuestionData(question_block);
        }

        GPMLFileBlock time_block = block.getFirstBlock("time");
        if (time_block != null)
        {
            timeData = new MDXMessageTimeData(time_block);
        }
    }

    public int getTitleId()
    {
        return titleId;
    }

    public MDXMessageSelectData getSelectData()
    {
        return selectData;
    }

    public MDXMessageMessageData getMessageData()
    {
        return messageData;
    }

    public MDXMessageQuestionData getQuestionData()
    {
        return questionData;
    }

    public MDXMessageTimeData getTimeData()
    {
        return timeData;
    }
 }
