package com.valvirex.iidcontrolbase.data;

/**
 * One answer of the demo tool: the frame it sends, how many milliseconds after the question it is
 * sent (offset), and the time it falls due once the question is asked.
 */
public class DemoAnswerData {
    private final int offset;
    private final GapMessageData answer;
    private long time;

    public DemoAnswerData(int offset, GapMessageData answer) {
        this.offset = offset;
        this.answer = answer;
        this.time = 0;
    }

    public int getOffset() {
        return offset;
    }

    public GapMessageData getAnswer() {
        return answer;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
