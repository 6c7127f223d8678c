package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

/**
 * Pairs one demo question with its possible answers.
 */
public class DemoMessageData {
    //DESC: Data of the messages used in the demo

    //DESC: The question to be asked
    private GapMessageData question;
    public GapMessageData getQuestion() {
        return question;
    }
    public void setQuestion(GapMessageData question) {
        this.question = question;
    }

    //DESC: Array full of possible answers
    private final ArrayList<DemoAnswerData> answerData;
    public ArrayList<DemoAnswerData> getAnswerData() {
        return answerData;
    }

    /**
     * The answer list is stored without being copied, so any later changes by the caller show
     * through getAnswerData.
     */
    public DemoMessageData(GapMessageData question, ArrayList<DemoAnswerData> answers) {
        this.question = question;
        this.answerData = answers;
    }
}
