package com.valvirex.iidcontrolbase.data;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a task's string table, in English, French and German. A language without a text
 * stays null.
 */
@Getter
@Setter
public class LanguageString {
    private String en;
    private String fr;
    private String de;
}
