package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * A warning the menu file defines: its number and its text in English and French.
 */
@Getter
@Setter
public class CustomWarningData {
    private int warningId;
    private String name = "";
    private String nameFr = "";
}
