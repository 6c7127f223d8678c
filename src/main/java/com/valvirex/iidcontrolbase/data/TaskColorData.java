package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A named colour of a task (ARGB).
 */
@Getter
@Setter
public class TaskColorData {
    private String name = "";
    private int color = 0xFF000000;
}
