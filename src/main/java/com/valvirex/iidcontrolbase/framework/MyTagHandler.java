package com.valvirex.iidcontrolbase.framework;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Html.TagHandler for the HTML of the e-mails the app writes (fault lists, debug reports): list
 * tags that Html does not handle itself become plain text, one bullet line per item, so the list
 * reads the same in a plain-text e-mail.
 */
public class MyTagHandler implements Html.TagHandler {

    /**
     * Writes a line break and a bullet where an item opens, and a line break where a list closes.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                startNewLine(output);
                output.append("\u2022 ");
            }
        } else if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (!opening) {
                startNewLine(output);
            }
        }
    }

    private void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
