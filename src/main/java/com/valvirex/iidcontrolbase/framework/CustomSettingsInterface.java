package com.valvirex.iidcontrolbase.framework;

/**
 * Specifies the list of parameters that should be set by the programmer that will customize the
 * framework for the specific tool and IID
 */
@SuppressWarnings("unused")
public interface CustomSettingsInterface {
    /**
     * Every member takes no arguments and returns one setting for the tool and IID, so an
     * implementation is a set of fixed values that the framework reads.
     */
    String APP_TAG();
    String TOOLNAME();
    String TOOLNAME_BT();
    boolean HAS_TOP_RIBBON();
    int[] TOOLUIID();
    boolean HAS_GLOBAL_GAUGES_ENABLED();
    boolean HAS_LOCAL_GAUGES_ENABLED();
    boolean PAIR_ON_CONNECTION();
    boolean HAS_CCF_DATA();
    boolean HAS_METRIC_UNITS();
    int GAP_SAVED_GAUGE_API_VERSION();
    boolean HAS_LOST_CONNECTION();
    boolean HAS_MULTIPLE_ECUS();
    int TOOL_MINIMUM_API_SUPPORTED();
    String APP();
    String VERSION();
    String FULL_APP_NAME();
    String BLE_NAME();
    String DEFAULT_EMAIL();
    boolean CAN_COMPARE_LOGS();
    String FONT();
    boolean COMPILE_DEMO();
    boolean HAS_WEB_AUTHENTICATION();
    boolean HAS_WEB_REGISTRATION();
    int APP_USERSET();
    int THEME_DARK();
    int THEME_LIGHT();
    int BGCOLOR_WHITE();
    int BGCOLOR_BLACK();
    boolean ENFORCES_TOOL_VALIDATION();

    /**
     * The colour of selected rows and values: the selected-text colour of the current theme.
     */
    default int TEXT_SELECTED() {
        return GlobalFunctions.colorForAttribute(GlobalFunctions.getTopActivity(), com.valvirex.iidcontrolbase.R.attr.color_text_selected);
    }
}
