package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.text.Html;

/**
 * One line of a CellTableView: a title and its value. A title or value given as a String is read
 * as HTML text (callers colour parts of it with font tags); other text is kept as it is.
 */
public class CellTableViewRow {

    private final CharSequence title;
    private final CharSequence value;

    public CellTableViewRow(CharSequence title, CharSequence value) {
        this.title = fromHtml(title);
        this.value = fromHtml(value);
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getValue() {
        return value;
    }

    private static CharSequence fromHtml(CharSequence text) {
        if (text instanceof String) {
            return Html.fromHtml((String) text, Html.FROM_HTML_MODE_LEGACY);
        }
        return text == null ? "" : text;
    }
}
