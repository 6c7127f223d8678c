package com.valvirex.iidcontrolbase.gui.routine;

/**
 * Result of one routine job or operation run by RoutineJobExecutor: finished, failed, or waiting
 * for a tool reply or a user answer before it can go on.
 */
public enum JobState {
    Done,
    Fail,
    Waiting
}
