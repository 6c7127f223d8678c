package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Where one element (field, label, button or image, by name) of a task sits in a layout: its
 * position and size in layout units.
 */
@Getter
@Setter
public class FieldLayoutData {
    private String name = "";
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
}
