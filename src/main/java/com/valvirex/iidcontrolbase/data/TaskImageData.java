package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A named image of a task and the file it is read from.
 */
@Getter
@Setter
public class TaskImageData {
    private String name = "";
    private String fileName = "";
}
