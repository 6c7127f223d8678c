/*
 * Stores an ordered list of task commands and runs them in turn, letting a command jump to a named
 * label instead of advancing.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskViewInterface;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hold a list of task commands
 */

public class TaskActionData {
    private String id;
    private int tick;
    private final ArrayList<TaskCommandData> commandList;
    private final HashMap<String, Integer> jumpList;

    public TaskActionData(){
        this.id = "";
        this.tick = 1;
        this.commandList = new ArrayList<>();
        this.jumpList = new HashMap<>();
    }

    /**
     * A label's index is the list size before it is added, which is its own position, so a jump
     * resumes at the label command itself. The label's first argument is the key, and a repeated
     * label name overwrites the earlier position.
     */
    public void addCommand(TaskCommandData command){
        if (command.getType().equalsIgnoreCase("label")) //keep track of label position for jump command
            jumpList.put(command.getArgs()[0], commandList.size());

        commandList.add(command);
    }

    public ArrayList<TaskCommandData> getCommandList(){
        return this.commandList;
    }

    public int getTick() {
        return tick;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public void execute(TaskViewInterface tvi, GapProtocolListener gpl) {
        String nextCommand;
        int i = 0;
        while ( i < commandList.size()){
            // a command returns "next", "end" or the label to jump to
            nextCommand = commandList.get(i).execute(tvi,gpl);
            if(nextCommand.equalsIgnoreCase("next")){
                i++;
            }else if (nextCommand.equalsIgnoreCase("end")){
                i = commandList.size(); //force to break
            }else {
                // A name missing from jumpList gives null, and unboxing it throws
                // NullPointerException. A command that always jumps back to an earlier label keeps
                // the loop running.
                i = jumpList.get(nextCommand);
            }
        }
    }
}
