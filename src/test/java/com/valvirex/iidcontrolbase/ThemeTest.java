/*
 * Builds each theme from the shared library's styles on a fresh Resources.Theme. Reflection over
 * R.attr then requires every attribute whose name starts with color_ to resolve to a colour value.
 * Text and background brightness are compared with a weighted luma, and the two backgrounds are
 * compared last, with index 0 the dark theme and 1 the light one.
 */
package com.valvirex.iidcontrolbase;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Both themes resolve every colour attribute the code reads, and keep the text readable.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void bothThemesResolveTheColourAttributes() throws Exception {
        int[] themes = {com.valnoren.bas2.R.style.BASAppThemeDark, com.valnoren.bas2.R.style.BASAppThemeLight};
        int[] luminance = new int[2];
        for (int t = 0; t < 2; t++) {
            Resources.Theme theme = RuntimeEnvironment.getApplication().getResources().newTheme();
            theme.applyStyle(themes[t], true);
            int count = 0;
            for (Field field : R.attr.class.getFields()) {
                if (field.getName().startsWith("color_")) {
                    TypedValue value = new TypedValue();
                    assertTrue(field.getName(), theme.resolveAttribute(field.getInt(null), value, true));
                    // The type range rejects attributes that resolve to something other than a
                    // colour, such as a reference or a dimension.
                    assertTrue(field.getName(), value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT);
                    count++;
                }
            }
            // Requiring more than 30 matches catches a filter that found little or nothing.
            assertTrue(count > 30);
            int text = color(theme, R.attr.color_text_idle);
            int background = color(theme, R.attr.color_background);
            // With white text on black, for example, 255 − 0 = 255 passes; the gap must exceed
            // 100.
            assertTrue("text must stand out from the background", Math.abs(luma(text) - luma(background)) > 100);
            luminance[t] = luma(background);
        }
        assertTrue("the dark theme is darker than the light one", luminance[0] < luminance[1]);
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        return value.data;
    }

    private static int luma(int color) {
        // The weights 299, 587 and 114 sum to 1000, so white gives 255 and black gives 0.
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }
}
