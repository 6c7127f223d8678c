/*
 * Supplies fixed configuration for the BAS2 build through CustomSettingsInterface: identity
 * strings, feature flags, a tool identifier table, theme resources and background colours.
 * GapApplication hands an instance to GlobalFunctions at startup. Every method returns a constant,
 * except FULL_APP_NAME, which builds its text from VERSION so the two stay consistent.
 */
package com.valnoren.bas2;

import com.valvirex.iidcontrolbase.framework.CustomSettingsInterface;

public class CustomSettingsBAS2 implements CustomSettingsInterface{

    public int[] TOOLUIID() {
        // Sixteen signed values are returned in a new array on each call, so a caller that changes
        // its copy does not alter later results.
        return new int[] { 36, -48, -88, 86, 99, 91, -52, -72, 98, 64, -55, 70, 72, 52, -111, -2};
    }

    public String VERSION() {
        return "3.0.2 Build 48";
    }

    public int GAP_SAVED_GAUGE_API_VERSION() {
        return 0;
    }

    public boolean HAS_WEB_REGISTRATION() {
        return false;
    }

    public boolean HAS_WEB_AUTHENTICATION() {
        return false;
    }

    public boolean CAN_COMPARE_LOGS() {
        return true;
    }

    public String BLE_NAME() {
        return "BAS2";
    }

    public boolean HAS_MULTIPLE_ECUS() {
        return false;
    }

    public boolean HAS_LOCAL_GAUGES_ENABLED() {
        return false;
    }

    public boolean HAS_METRIC_UNITS() {
        return false;
    }

    public boolean HAS_LOST_CONNECTION() {
        return true;
    }

    public boolean HAS_TOP_RIBBON() {
        return true;
    }

    public String APP() {
        return "BAS2";
    }

    public String TOOLNAME_BT() {
        return "BAS2";
    }

    public String TOOLNAME() {
        return "BAS2";
    }

    public String FULL_APP_NAME() {
        // With VERSION returning "3.0.2 Build 48", this yields "BAS2 3.0.2 Build 48 Android", and
        // any change to VERSION shows up here as well.
        return "BAS2 " + VERSION() + " Android";
    }

    public String DEFAULT_EMAIL() {
        return "support@company.example";
    }

    public boolean PAIR_ON_CONNECTION() {
        return true;
    }

    public String FONT() {
        return "fonts/OpenSans-Regular.ttf";
    }

    public String APP_TAG() {
        return "BAS2";
    }

    public boolean HAS_CCF_DATA() {
        return false;
    }

    public int APP_USERSET() {
        return 0;
    }

    public int TOOL_MINIMUM_API_SUPPORTED() {
        return 1;
    }

    public boolean HAS_GLOBAL_GAUGES_ENABLED() {
        return false;
    }

    public boolean COMPILE_DEMO() {
        return false;
    }

    public boolean ENFORCES_TOOL_VALIDATION() {
        return false;
    }

    public int THEME_DARK() {
        // Returns Android style resource IDs from the generated R class, not style objects. The
        // dark and light methods point at the matching theme variants.
        return R.style.BASAppThemeDark;
    }

    public int THEME_LIGHT() {
        return R.style.BASAppThemeLight;
    }

    public int BGCOLOR_BLACK() {
        return 0xff6e000a;
    }

    public int BGCOLOR_WHITE() {
        return 0xffcdcdcd;
    }
}
