package com.valvirex.iidcontrolbase.framework;

import android.util.Log;

/**
 * Class used for logging at different levels and of different types, to make it easier to logging in specific areas of the app.
 */
public class AppLogging {
  // Types of logs that can be shown
  public static final int LOG_BLUETOOTH = 0x01;
  /**
   * Types are single bits so they can be OR-ed together into activated_log_types.
   */
  public static final int LOG_SCREEN_SWITCH = 0x02;
  public static final int LOG_LOADING = 0x4;
  public static final int LOG_GRAPH = 0x8;
  public static final int LOG_GUI = 0x10;
  
  // What the app should log, and whether it should save debug to a file
  private static final int activated_log_types = LOG_BLUETOOTH | LOG_SCREEN_SWITCH | LOG_LOADING | LOG_GRAPH | LOG_GUI;
  /**
   * Levels are tested as bits too: 15 lets levels 1, 2, 4 and 8 through, while level 16 gives 16 &
   * 15 = 0 and is dropped.
   */
  private static final int activated_levels = 15;
  private static final boolean log_debug_to_file = true;
  
  /**
   * Logs to the logcat system (and possibly a file) a message of a certain level to a certain area of the app.
   * Messages whose type or level is not activated are not shown, unless both the type and the level are 0.
   *
   * @param type    The type of log to be shown.
   * @param level   The level of the log.
   * @param message The message to be written to the logs.
   */
  public static void log(int type, int level, String message){
    
    // Ignore the log if its type or level is not activated
    if((type & activated_log_types) <= 0 && !(type == 0 && level == 0)) return;
    if((level & activated_levels) <= 0 && !(type == 0 && level == 0)) return;
    
    Log.d(stringForType(type), message);
    
    //If asked to store debug to a file as well, do that
    if(log_debug_to_file) GlobalFunctions.logBluetooth(stringForType(type) + ": " + message);
  }
  
  /**
   * Get the string for the log type, for when to show the string for it to the logs.
   * @param type The type to get the string for.
   * @return     The string for the type of the log.
   */
  private static String stringForType(int type){
    // Only exact single flags have tags. LOG_GRAPH or a combination such as 0x11 falls back to
    // "LOG".
    switch(type){
      case LOG_BLUETOOTH:
        return "BLUETOOTH";
      case LOG_LOADING:
        return "LOADING";
      case LOG_GUI:
        return "GUI";
      case LOG_SCREEN_SWITCH:
        return "SWITCH";
      default:
        return "LOG";
    }
  }
}
