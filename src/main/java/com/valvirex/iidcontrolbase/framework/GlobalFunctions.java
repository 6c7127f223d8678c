package com.valvirex.iidcontrolbase.framework;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButton;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioButtonType;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * App-wide helpers: the app context and settings, the view factories that give every screen the
 * same look (colours from the theme attributes, the app font), the user's preferences, the readers
 * of the tool's little-endian frames, and the file helpers for the app's own files (property
 * lists, text and bytes under the app's files folder, bundled assets).
 */
public final class GlobalFunctions {

    /** Layout size that fills the parent. */
    public static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;

    /** The application context, set by initWithContext. */
    public static Context appContext;
    /** The settings of the app variant, set by initWithContext. */
    public static CustomSettingsInterface customSettings;
    /** The user settings the variant offers, one bit each (see SettingsMainFragment). */
    public static int settingsOptions;

    private static final String THEME_PREFERENCES = "theme_preferences";
    private static final String PRIVACY_PREFERENCES = "privacy_preferences";
    private static final String MAIL_PREFERENCES = "mail";
    private static final String FAULT_PREFERENCES = "fault_preferences";
    private static final String NOTIFICATION_CHANNEL = "tool_notifications";
    /** The status bits a fault scan looks for until the user saves a choice: bit 3, as in demo mode. */
    private static final int DEFAULT_STATUS_BITS = 8;
    /** The value tryParseInt gives for a text that is no integer. */
    private static final int NOT_A_NUMBER = -123456;

    private static BaseActivity topActivity;
    private static FileMode fileMode = FileMode.CAR_DATA;
    private static int settingsFromWhere;
    private static boolean addBitInMail;
    private static AppConfig appConfig;
    private static Typeface mainFont;
    private static BitmapDrawable tunerLogo;
    private static BitmapDrawable tunerLogoLight;
    private static final Object LOG_LOCK = new Object();

    private GlobalFunctions() {
    }

    // ---------------------------------------------------------------------------------------------
    // region Set-up, app state
    // ---------------------------------------------------------------------------------------------

    /**
     * Sets the application context and the variant's settings. Called once by the application.
     *
     * @param context  The application
     * @param settings The settings of the app variant
     */
    public static void initWithContext(Context context, CustomSettingsInterface settings) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        customSettings = settings;
        mainFont = null;
        appConfig = null;
        addBitInMail = SavedAddBitInMail();
    }

    /**
     * Returns whether the variant offers a user setting.
     *
     * @param option The bit of the setting in settingsOptions
     */
    public static boolean hasOption(int option) {
        return (settingsOptions & option) != 0;
    }

    public static BaseActivity getTopActivity() {
        return topActivity;
    }

    /**
     * Records the activity on top, the one dialogs and permission requests are shown on.
     */
    public static void setTopActivity(BaseActivity activity) {
        topActivity = activity;
    }

    public static FileMode getFileMode() {
        return fileMode;
    }

    /**
     * Sets which kind of file the data being read or written belongs to.
     */
    public static void setFileMode(FileMode mode) {
        fileMode = mode;
    }

    /**
     * Returns where the settings screen was opened from (1 the settings button of a screen, 2 the
     * dashboard, 3 the dashboard connection screen).
     */
    public static int getSettingsFromWhere() {
        return settingsFromWhere;
    }

    public static void setSettingsFromWhere(int from) {
        settingsFromWhere = from;
    }

    /**
     * Returns the app's own settings (the last tool paired, the IO warning), read from their file
     * the first time.
     */
    public static AppConfig getAppConfig() {
        if (appConfig == null) {
            SerializableData loaded = openFileAsSerializableData(appConfigFile(), new AppConfig());
            appConfig = loaded instanceof AppConfig ? (AppConfig) loaded : new AppConfig();
        }
        return appConfig;
    }

    /**
     * Writes the app's own settings to their file.
     */
    public static void saveConfigFile() {
        saveFileAsSerializableData(appConfigFile(), getAppConfig());
    }

    private static File appConfigFile() {
        return new ExtraFileData("appConfig.plist", ExtraFileData.FILE_TYPE_APP_CONFIGS).getFile();
    }

    /**
     * Returns whether the vehicle's ECU information comes from the bundled sample instead of the
     * tool: only with the demo tool of a build that includes the demo.
     */
    public static boolean usesFakeEcuInfo() {
        return customSettings != null && customSettings.COMPILE_DEMO()
                && BluetoothControlModel.getSharedInstance().isUsingDemoMode();
    }

    /**
     * Runs an action once a condition is false. While it is true the activity shows its progress
     * indicator and the condition is checked again every 100 ms.
     *
     * @param activity  The activity that shows the progress while waiting
     * @param action    The action to run, on the main thread
     * @param condition The condition to wait on
     */
    public static void executeWhenFalse(final BaseActivity activity, final Runnable action, final BooleanSupplier condition) {
        if (!condition.getAsBoolean()) {
            action.run();
            return;
        }
        if (activity != null) {
            activity.showGlobalProgress();
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (condition.getAsBoolean()) {
                    handler.postDelayed(this, 100);
                    return;
                }
                if (activity != null) {
                    activity.hideGlobalProgress();
                }
                action.run();
            }
        }, 100);
    }

    /**
     * Shows that the web service could not be reached.
     */
    public static void warningInternetFailure(BaseActivity activity) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "No Internet warning");
        CustomDialog dialog = new CustomDialog(activity, activity.getResources().getString(R.string.warning_string),
                activity.getResources().getString(R.string.warning_no_internet), null, DialogButtons.CONTINUE);
        dialog.setPositiveButton(activity.getResources().getString(R.string.ok_string),
                view -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
        dialog.create();
    }

    /**
     * Shows a notification the tool sent, in the system's notification bar.
     *
     * @param activity The activity the app runs in
     * @param type     The notification type the tool gave
     * @param code     The notification code the tool gave
     */
    public static void sendNotification(BaseActivity activity, int type, int code) {
        Context context = activity != null ? activity : appContext;
        if (context == null) {
            return;
        }
        String tool = customSettings != null ? customSettings.TOOLNAME() : "";
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.CANADA, "Tool notification %d %d", type, code));

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL,
                NotificationManager.IMPORTANCE_DEFAULT).setName(tool).build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(tool)
                .setContentText(String.format(Locale.CANADA, "%s %d-%d", tool, type, code))
                .setAutoCancel(true);
        try {
            manager.notify(type * 256 + code, builder.build());
        } catch (SecurityException e) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Notifications are not allowed");
        }
    }

    /**
     * Returns whether the device can vibrate.
     */
    public static boolean canVibrate() {
        if (appContext == null) {
            return false;
        }
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region User preferences
    // ---------------------------------------------------------------------------------------------

    private static boolean preference(String file, String key, boolean defaultValue) {
        if (appContext == null) {
            return defaultValue;
        }
        return appContext.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * Returns whether the user chose the light display.
     */
    public static boolean useLightDisplayMode() {
        return preference(THEME_PREFERENCES, "light_display", false);
    }

    /**
     * Returns whether the user chose to hide the VIN.
     */
    public static boolean userWantsVINHidden() {
        return preference(PRIVACY_PREFERENCES, "vin_hidden", false);
    }

    /**
     * Returns whether the user chose to show the VIN partly masked.
     */
    public static boolean userWantsVINObfuscated() {
        return preference(PRIVACY_PREFERENCES, "vin_obfuscated", false);
    }

    /**
     * Returns whether buzzers may play a sound (on unless the user turned it off).
     */
    public static boolean userWantsSound() {
        return preference(PRIVACY_PREFERENCES, "sound_on", true);
    }

    /**
     * Returns whether buzzers may vibrate (on unless the user turned it off).
     */
    public static boolean userWantsVibration() {
        return preference(PRIVACY_PREFERENCES, "vibration_on", true);
    }

    /**
     * Returns whether the app opens on the dashboard. Only variants that offer the setting (option
     * 1024) do; there it is on unless the user turned it off.
     */
    public static boolean userWantsStartInDashboard() {
        return hasOption(1024) && preference(PRIVACY_PREFERENCES, "start_in_dashboard", true);
    }

    /**
     * Returns whether the dashboard logs by itself. Only variants that offer the setting (option
     * 512) do; there it is on unless the user turned it off.
     */
    public static boolean userWantsLogAutomatically() {
        return hasOption(512) && preference(PRIVACY_PREFERENCES, "log_automatically", true);
    }

    /**
     * Returns the e-mail addresses exports are sent to: the ones the user entered in the settings,
     * separated by commas and without empty entries, or the variant's address while the user entered none.
     */
    public static String[] getDefaultEmail(Context context) {
        Context ctx = context != null ? context : appContext;
        String fallback = customSettings != null ? customSettings.DEFAULT_EMAIL() : "";
        String stored = ctx.getApplicationContext().getSharedPreferences(MAIL_PREFERENCES, Context.MODE_PRIVATE)
                .getString("defaultAddress", fallback);
        ArrayList<String> addresses = new ArrayList<>();
        for (String address : stored.split(",")) {
            if (!address.trim().isEmpty()) {
                addresses.add(address.trim());
            }
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * Returns whether fault e-mails list the status bits of each fault in this session.
     */
    public static boolean AddBitInMail() {
        return addBitInMail;
    }

    public static void setAddBitInMail(boolean add) {
        addBitInMail = add;
    }

    /**
     * Returns the saved choice of listing the status bits in fault e-mails.
     */
    public static boolean SavedAddBitInMail() {
        return preference(FAULT_PREFERENCES, "add_bit_in_mail", false);
    }

    public static void saveAddBitInMail(boolean add) {
        if (appContext != null) {
            appContext.getSharedPreferences(FAULT_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean("add_bit_in_mail", add).apply();
        }
    }

    /**
     * Returns the saved status bits a fault scan looks for.
     */
    public static int getWantedStatusBit() {
        if (appContext == null) {
            return DEFAULT_STATUS_BITS;
        }
        return appContext.getSharedPreferences(FAULT_PREFERENCES, Context.MODE_PRIVATE)
                .getInt("wanted_status_bit", DEFAULT_STATUS_BITS);
    }

    public static void setWantedStatusBit(int bits) {
        if (appContext != null) {
            appContext.getSharedPreferences(FAULT_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt("wanted_status_bit", bits).apply();
        }
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Resources, colours, fonts
    // ---------------------------------------------------------------------------------------------

    /**
     * Converts a size in dp to pixels.
     */
    public static int getDIP(Context context, int dp) {
        Context ctx = context != null ? context : appContext;
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the colour a theme attribute of the context gives, or transparent when the theme has
     * no such attribute.
     */
    public static int colorForAttribute(Context context, int attribute) {
        Context ctx = context != null ? context : appContext;
        TypedValue value = new TypedValue();
        if (ctx == null || !ctx.getTheme().resolveAttribute(attribute, value, true)) {
            return Color.TRANSPARENT;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(ctx, value.resourceId);
        }
        return value.data;
    }

    private static Context themedContext() {
        return topActivity != null ? topActivity : appContext;
    }

    /**
     * Returns the text colour of the current theme.
     */
    public static int colorForText() {
        return colorForAttribute(themedContext(), R.attr.color_text_idle);
    }

    /**
     * Returns the background colour of the current theme.
     */
    public static int colorForBackground() {
        return colorForAttribute(themedContext(), R.attr.color_background);
    }

    private static String colorCode(int color) {
        return String.format(Locale.CANADA, "#%06X", color & 0xFFFFFF);
    }

    /** Returns the positive colour as an HTML colour code, for example "#00FF00". */
    public static String colorCodeForPositive(Context context) {
        return colorCode(colorForAttribute(context, R.attr.color_text_positive));
    }

    /** Returns the negative colour as an HTML colour code. */
    public static String colorCodeForNegative(Context context) {
        return colorCode(colorForAttribute(context, R.attr.color_text_negative));
    }

    /** Returns the warning colour as an HTML colour code. */
    public static String colorCodeForWarning(Context context) {
        return colorCode(colorForAttribute(context, R.attr.color_text_warning));
    }

    /** Returns the text colour as an HTML colour code. */
    public static String colorCodeForText(Context context) {
        return colorCode(colorForAttribute(context, R.attr.color_text_idle));
    }

    /**
     * Returns the colour of disabled text, halfway between the text and the background colours, as
     * an HTML colour code.
     */
    public static String colorCodeForDisabled(Context context) {
        int text = colorForAttribute(context, R.attr.color_text_idle);
        int background = colorForAttribute(context, R.attr.color_background);
        int mixed = Color.rgb((Color.red(text) + Color.red(background)) / 2,
                (Color.green(text) + Color.green(background)) / 2,
                (Color.blue(text) + Color.blue(background)) / 2);
        return colorCode(mixed);
    }

    /**
     * Returns a drawable resource, or null when there is none with this id (for example id 0).
     */
    public static Drawable getDrawable(Context context, int id) {
        if (id == 0) {
            return null;
        }
        try {
            return ContextCompat.getDrawable(context, id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Returns a string resource of the app.
     */
    public static String getStringRessource(int id) {
        return appContext.getString(id);
    }

    /**
     * Returns the app font, the variant's FONT asset (loaded once).
     */
    public static Typeface getMainFont(Context context) {
        if (mainFont == null) {
            Context ctx = context != null ? context : appContext;
            try {
                mainFont = Typeface.createFromAsset(ctx.getAssets(), customSettings.FONT());
            } catch (RuntimeException e) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Font not found: " + customSettings.FONT());
                mainFont = Typeface.DEFAULT;
            }
        }
        return mainFont;
    }

    /**
     * Returns the system's Roboto (sans-serif) font in a style.
     *
     * @param style Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC
     */
    public static Typeface getRobotoFont(Context context, int style) {
        return Typeface.create(Typeface.SANS_SERIF, style);
    }

    /**
     * Keeps the tuner's logo for the dark display.
     */
    public static void setTunerLogo(BitmapDrawable logo) {
        tunerLogo = logo;
    }

    /**
     * Keeps the tuner's logo for the light display.
     */
    public static void setTunerLogoLight(BitmapDrawable logo) {
        tunerLogoLight = logo;
    }

    /**
     * Returns the tuner's logo for the current display, or null when the tool has none. Without a
     * light logo the dark one is used in the light display too.
     */
    public static Drawable customTunerLogo(Context context) {
        if (useLightDisplayMode() && tunerLogoLight != null) {
            return tunerLogoLight;
        }
        return tunerLogo;
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region View factories
    // ---------------------------------------------------------------------------------------------

    private static float textSizeFor(LabelStyle style) {
        switch (style) {
            case SMALL:
            case SMALL_CENTERED:
            case SMALL_RIGHT:
            case ERROR:
                return 12;
            case TABLE_HEADER:
                return 14;
            case LARGE:
            case LARGE_CENTERED:
                return 20;
            case TITLE:
                return 18;
            case TITLE_LARGE:
                return 24;
            default:
                return 16;
        }
    }

    private static int gravityFor(LabelStyle style) {
        switch (style) {
            case SMALL_CENTERED:
            case STANDARD_CENTERED:
            case LARGE_CENTERED:
            case TITLE:
            case TITLE_LARGE:
                return Gravity.CENTER;
            case SMALL_RIGHT:
            case STANDARD_RIGHT:
                return Gravity.END | Gravity.CENTER_VERTICAL;
            default:
                return Gravity.START | Gravity.CENTER_VERTICAL;
        }
    }

    private static boolean isBold(LabelStyle style) {
        return style == LabelStyle.TITLE || style == LabelStyle.TITLE_LARGE || style == LabelStyle.TABLE_HEADER;
    }

    private static int colorFor(Context context, LabelColor color) {
        switch (color) {
            case POSITIVE:
                return colorForAttribute(context, R.attr.color_text_positive);
            case NEGATIVE:
                return colorForAttribute(context, R.attr.color_text_negative);
            case WARNING:
                return colorForAttribute(context, R.attr.color_text_warning);
            case SECONDARY:
                // The text colour at 60 % opacity.
                int text = colorForAttribute(context, R.attr.color_text_idle);
                return (text & 0x00FFFFFF) | (0x99 << 24);
            default:
                return colorForAttribute(context, R.attr.color_text_idle);
        }
    }

    /**
     * Gives a label a text colour.
     */
    public static void setLabelColor(TextView label, LabelColor color) {
        label.setTextColor(colorFor(label.getContext(), color));
    }

    /**
     * Gives a label the size, weight and alignment of a style and a text colour.
     */
    public static void setLabelStyleAndColor(TextView label, LabelStyle style, LabelColor color) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(style));
        label.setGravity(gravityFor(style));
        label.setTypeface(getMainFont(label.getContext()), isBold(style) ? Typeface.BOLD : Typeface.NORMAL);
        setLabelColor(label, color);
    }

    /**
     * Creates a label in a style, in the standard colour (the negative colour for ERROR).
     */
    public static CheckedTextView createLabel(Context context, CharSequence text, LabelStyle style) {
        return createLabel(context, text, style, style == LabelStyle.ERROR ? LabelColor.NEGATIVE : LabelColor.STANDARD);
    }

    /**
     * Creates a label in a style and a colour.
     */
    public static CheckedTextView createLabel(Context context, CharSequence text, LabelStyle style, LabelColor color) {
        CheckedTextView label = new AppCompatCheckedTextView(context);
        label.setText(text);
        label.setBackgroundColor(Color.TRANSPARENT);
        setLabelStyleAndColor(label, style, color);
        return label;
    }

    /**
     * Creates a label in the app font and text colour with a given size and alignment.
     *
     * @param textSize The text size, in sp
     * @param gravity  The alignment of the text (a Gravity value)
     */
    public static CheckedTextView createLabel(Context context, int textSize, int gravity, String text) {
        CheckedTextView label = new AppCompatCheckedTextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        label.setGravity(gravity);
        label.setTypeface(getMainFont(context));
        label.setTextColor(colorForAttribute(context, R.attr.color_text_idle));
        return label;
    }

    /**
     * Creates a label whose text shrinks to fit its size, with the alignment and weight of a style.
     */
    public static AutoFitTextView createAutoFitLabel(Context context, String text, LabelStyle style) {
        AutoFitTextView label = new AutoFitTextView(context);
        label.setText(text);
        label.setGravity(gravityFor(style));
        label.setTypeface(getMainFont(context), isBold(style) ? Typeface.BOLD : Typeface.NORMAL);
        label.setTextColor(colorFor(context, style == LabelStyle.ERROR ? LabelColor.NEGATIVE : LabelColor.STANDARD));
        return label;
    }

    /**
     * Creates a button in a style.
     */
    public static PaddedButton createButton(Context context, String text, ButtonStyle style) {
        PaddedButton button = new PaddedButton(context);
        clearButtonDefaults(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(getMainFont(context));
        setButtonStyle(button, style);
        return button;
    }

    /**
     * Creates a button that shows an image, drawn inside the button's image padding.
     *
     * @param imageId The drawable resource of the image
     */
    public static PaddedButton createButtonWithImage(Context context, int imageId) {
        PaddedButton button = new PaddedButton(context);
        clearButtonDefaults(button);
        setButtonStyle(button, ButtonStyle.IMAGE);
        button.setBackgroundResource(imageId);
        return button;
    }

    /**
     * Drops the platform button's minimum size and press elevation, so the button takes exactly the
     * room its layout gives it.
     */
    private static void clearButtonDefaults(Button button) {
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
    }

    /**
     * Gives a button the look of a style: text buttons get the text colour of the style (the
     * selected colour while pressed) and a regular or large text size; IMAGE keeps the button's
     * image; IMAGE_POSITIVE, IMAGE_NEGATIVE and IMAGE_PRESSED fill the button with the positive,
     * negative or selected colour.
     */
    public static void setButtonStyle(Button button, ButtonStyle style) {
        Context context = button.getContext();
        if (button instanceof PaddedButton) {
            ((PaddedButton) button).setButtonStyle(style);
        }
        int pressed = colorForAttribute(context, R.attr.color_text_selected);
        switch (style) {
            case TEXT:
            case TEXT_LARGE:
            case TEXT_POSITIVE:
            case TEXT_POSITIVE_LARGE:
            case TEXT_NEGATIVE:
            case TEXT_NEGATIVE_LARGE: {
                int color;
                if (style == ButtonStyle.TEXT_POSITIVE || style == ButtonStyle.TEXT_POSITIVE_LARGE) {
                    color = colorForAttribute(context, R.attr.color_text_positive);
                } else if (style == ButtonStyle.TEXT_NEGATIVE || style == ButtonStyle.TEXT_NEGATIVE_LARGE) {
                    color = colorForAttribute(context, R.attr.color_text_negative);
                } else {
                    color = colorForAttribute(context, R.attr.color_text_idle);
                }
                boolean large = style == ButtonStyle.TEXT_LARGE || style == ButtonStyle.TEXT_POSITIVE_LARGE
                        || style == ButtonStyle.TEXT_NEGATIVE_LARGE;
                button.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_enabled}, new int[]{}},
                        new int[]{pressed, (color & 0x00FFFFFF) | (0x66 << 24), color}));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 20 : 16);
                button.setBackground(new ColorDrawable(Color.TRANSPARENT));
                break;
            }
            case IMAGE_POSITIVE:
                button.setBackground(roundedBox(context, colorForAttribute(context, R.attr.color_button_positive_idle)));
                break;
            case IMAGE_NEGATIVE:
                button.setBackground(roundedBox(context, colorForAttribute(context, R.attr.color_text_negative)));
                break;
            case IMAGE_PRESSED:
                button.setBackground(roundedBox(context, pressed));
                break;
            default:
                // IMAGE: the image set on the button stays its background.
                break;
        }
    }

    private static GradientDrawable roundedBox(Context context, int color) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(getDIP(context, 6));
        return box;
    }

    /**
     * Creates a one-line text field in a style: without background, on a rounded field, or as the
     * bordered field of a dialog. Back, Enter and Done close its keyboard.
     *
     * @param hint The text shown while the field is empty
     */
    public static CustomEditText createEditText(Context context, String hint, EditTextStyle style) {
        CustomEditText field = new CustomEditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTypeface(getMainFont(context));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int text = colorForAttribute(context, R.attr.color_text_idle);
        field.setTextColor(text);
        field.setHintTextColor((text & 0x00FFFFFF) | (0x80 << 24));
        int padding = getDIP(context, 8);
        switch (style) {
            case WITH_BACKGROUND: {
                GradientDrawable background = new GradientDrawable();
                background.setColor(colorForAttribute(context, R.attr.color_search_background));
                background.setCornerRadius(getDIP(context, 6));
                field.setBackground(background);
                field.setPadding(padding, padding, padding, padding);
                break;
            }
            case Dialog: {
                GradientDrawable background = new GradientDrawable();
                background.setColor(colorForAttribute(context, R.attr.color_cell_background_idle));
                background.setStroke(getDIP(context, 1), colorForAttribute(context, R.attr.color_segmented_border));
                background.setCornerRadius(getDIP(context, 4));
                field.setBackground(background);
                field.setPadding(padding, padding, padding, padding);
                break;
            }
            default:
                field.setBackground(null);
                break;
        }
        return field;
    }

    /**
     * Creates a check box with a text.
     */
    public static CheckBox createCheckbox(Context context, String text) {
        CheckBox box = new CheckBox(context);
        styleCompoundButton(box, text);
        return box;
    }

    /**
     * Creates a radio button with a text.
     *
     * @param enabled Whether the button can be pressed
     */
    public static RadioButton createRadioButton(Context context, String text, boolean enabled) {
        RadioButton button = new RadioButton(context);
        styleCompoundButton(button, text);
        button.setEnabled(enabled);
        return button;
    }

    private static void styleCompoundButton(android.widget.CompoundButton button, String text) {
        Context context = button.getContext();
        button.setText(text);
        button.setTypeface(getMainFont(context));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int idle = colorForAttribute(context, R.attr.color_text_idle);
        button.setTextColor(idle);
        button.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{colorForAttribute(context, R.attr.color_text_positive), idle}));
    }

    /**
     * Creates an empty segmented control.
     */
    public static SegmentedRadioGroup createSegmentedGroup(Context context) {
        return new SegmentedRadioGroup(context);
    }

    /**
     * Creates one segment of a segmented control.
     *
     * @param type Where the segment sits: first, middle or last
     */
    public static SegmentedRadioButton createSegmentedButton(Context context, String text, SegmentedRadioButtonType type) {
        SegmentedRadioButton button = new SegmentedRadioButton(context, type);
        button.setText(text);
        button.setTypeface(getMainFont(context));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return button;
    }

    /**
     * Creates a wheel picker, on the cell background on a screen or on the dialog background.
     */
    public static WheelView createWheelView(Context context, WheelViewStyle style) {
        WheelView wheel = new WheelView(context);
        wheel.setBackgroundColor(colorForAttribute(context,
                style == WheelViewStyle.DIALOG ? R.attr.color_dialog_background : R.attr.color_cell_background_idle));
        return wheel;
    }

    /**
     * Creates an empty vertical layout.
     */
    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Creates an empty horizontal layout.
     */
    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Creates a plain view: the screen background, an invisible filler, a separator line or the
     * dark overlay shown over a screen.
     */
    public static View createView(Context context, ViewStyle style) {
        View view = new View(context);
        switch (style) {
            case BACKGROUND:
                view.setBackgroundColor(colorForAttribute(context, R.attr.color_background));
                break;
            case LINE:
                view.setBackgroundColor(colorForAttribute(context, R.attr.color_segmented_border));
                break;
            case OVERLAY:
                view.setBackgroundColor(colorForAttribute(context, R.attr.color_overlay));
                break;
            default:
                view.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        return view;
    }

    /**
     * Creates a list for a screen: no dividers (the cells draw their own lines).
     */
    public static ListView createListView(Context context) {
        ListView list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setBackgroundColor(Color.TRANSPARENT);
        return list;
    }

    /**
     * Creates a list in a style: DIALOG puts it on the dialog background.
     */
    public static ListView createListView(Context context, ListViewStyle style) {
        ListView list = createListView(context);
        if (style == ListViewStyle.DIALOG) {
            list.setBackgroundColor(colorForAttribute(context, R.attr.color_dialog_background));
        }
        return list;
    }

    /**
     * Creates an expandable list for a screen: no dividers, every group open.
     */
    public static CustomExpandableListView createExpandableListView(Context context) {
        CustomExpandableListView list = new CustomExpandableListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setBackgroundColor(Color.TRANSPARENT);
        return list;
    }

    /**
     * Creates a bottom tool bar on the bar colour.
     */
    public static ToolBarView createToolBarView(Context context) {
        ToolBarView bar = new ToolBarView(context);
        bar.setBackgroundColor(colorForAttribute(context, R.attr.color_ribbon_background));
        return bar;
    }

    /**
     * Creates the 44dp title bar of a screen: child 0 holds the left button, child 1 is the title
     * and child 2 holds the right button.
     */
    public static LinearLayout createTitleBar(Context context, String title) {
        LinearLayout bar = createHorizontalLayout(context);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDIP(context, 44)));
        bar.setBackgroundColor(colorForAttribute(context, R.attr.color_ribbon_background));
        int margin = getDIP(context, 4);
        bar.setPadding(margin, 0, margin, 0);

        LinearLayout left = createHorizontalLayout(context);
        left.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleLabel = createLabel(context, title == null ? "" : title, LabelStyle.TITLE);
        titleLabel.setSingleLine(true);
        LinearLayout right = createHorizontalLayout(context);
        right.setGravity(Gravity.CENTER_VERTICAL);

        bar.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return bar;
    }

    /**
     * Creates a layout covering its parent with a busy indicator in the middle, over the overlay
     * colour; it takes the touches while it shows.
     */
    public static FrameLayout createLoadingView(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(colorForAttribute(context, R.attr.color_overlay));
        layout.setClickable(true);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        int size = getDIP(context, 50);
        layout.addView(progress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return layout;
    }

    /**
     * Wraps a view so it is centred vertically and horizontally in the room it is given.
     */
    public static LinearLayout createCenteredView(Context context, View view) {
        LinearLayout layout = createVerticalLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(view);
        return layout;
    }

    /**
     * Wraps the content of a table row between a top line (child 0) and a bottom line (child 2),
     * on the cell background. updateLineDecorator sets the lines for the row's place.
     */
    public static LinearLayout createTableDecorator(Context context, View content) {
        LinearLayout decorator = createVerticalLayout(context);
        decorator.setBackgroundColor(colorForAttribute(context, R.attr.color_cell_background_idle));
        int line = Math.max(1, getDIP(context, 1) / 2);
        decorator.addView(createView(context, ViewStyle.LINE), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, line));
        decorator.addView(content);
        decorator.addView(createView(context, ViewStyle.LINE), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, line));
        return decorator;
    }

    /**
     * Sets the lines of a row made by createTableDecorator: the first row shows its top line, the
     * last row's bottom line runs the full width and the other rows' bottom lines start 15dp in.
     *
     * @param row   The position of the row in its table or section
     * @param count The number of rows there
     */
    public static void updateLineDecorator(Context context, LinearLayout decorator, int row, int count) {
        View top = decorator.getChildAt(0);
        View bottom = decorator.getChildAt(decorator.getChildCount() - 1);
        top.setVisibility(row == 0 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottom.getLayoutParams();
        params.leftMargin = row >= count - 1 ? 0 : getDIP(context, 15);
        bottom.setLayoutParams(params);
    }

    /**
     * Creates a filled shape with rounded corners.
     *
     * @param color   The fill colour
     * @param radiusX The horizontal radius of the corners, in dp
     * @param radiusY The vertical radius of the corners, in dp
     */
    public static Drawable createBorderRadius(Context context, int color, int radiusX, int radiusY) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        float rx = getDIP(context, radiusX);
        float ry = getDIP(context, radiusY);
        shape.setCornerRadii(new float[]{rx, ry, rx, ry, rx, ry, rx, ry});
        return shape;
    }

    /**
     * Draws a title as an image, in the app font, 16sp and the text colour.
     */
    public static Drawable createImageForTitle(Context context, String title) {
        return createImageForTitle(context, title, 16, colorForAttribute(context, R.attr.color_text_idle));
    }

    /**
     * Draws a title as an image just large enough for the text.
     *
     * @param textSize The text size, in sp
     * @param color    The text colour
     */
    public static Drawable createImageForTitle(Context context, String title, int textSize, int color) {
        String text = title == null ? "" : title;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(getMainFont(context));
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Text
    // ---------------------------------------------------------------------------------------------

    /**
     * Parses a whole number, or gives -123456 when the text is none.
     */
    public static int tryParseInt(String text) {
        if (text == null) {
            return NOT_A_NUMBER;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return NOT_A_NUMBER;
        }
    }

    /**
     * Formats a duration in seconds as hours, minutes and seconds, for example 3725 as "01:02:05".
     */
    public static String timeAsString(int seconds) {
        int total = Math.abs(seconds);
        return String.format(Locale.CANADA, "%s%02d:%02d:%02d", seconds < 0 ? "-" : "",
                total / 3600, (total / 60) % 60, total % 60);
    }

    /**
     * Formats a graph axis label with as many decimals as the step between labels needs.
     *
     * @param value The value at the tick
     * @param step  The value between two ticks
     * @param mode  1 for a time axis in seconds (shown as minutes:seconds), 0 for a value axis
     */
    public static String labelForValue(float value, float step, int mode) {
        int decimals = 0;
        float absStep = Math.abs(step);
        while (absStep > 0 && decimals < 6 && (absStep < 1 || Math.abs(absStep - Math.round(absStep)) >= 0.001f)) {
            absStep *= 10;
            decimals++;
        }
        if (mode == 1) {
            float total = Math.abs(value);
            int minutes = (int) (total / 60);
            float secs = total - minutes * 60;
            String sign = value < 0 ? "-" : "";
            if (decimals == 0) {
                return String.format(Locale.CANADA, "%s%d:%02d", sign, minutes, Math.round(secs) % 60);
            }
            return String.format(Locale.CANADA, "%s%d:%0" + (3 + decimals) + "." + decimals + "f", sign, minutes, secs);
        }
        return String.format(Locale.CANADA, "%." + decimals + "f", value);
    }

    /**
     * Returns the name of a bit of a fault's status byte (0 to 7), or for 8 the choice of listing
     * these bits in fault e-mails.
     */
    public static String getStatusByteString(int bit, Context context) {
        int[] names = {R.string.fault_status_bit_0, R.string.fault_status_bit_1, R.string.fault_status_bit_2,
                R.string.fault_status_bit_3, R.string.fault_status_bit_4, R.string.fault_status_bit_5,
                R.string.fault_status_bit_6, R.string.fault_status_bit_7, R.string.fault_status_in_mail};
        if (bit < 0 || bit >= names.length) {
            return "";
        }
        return context.getResources().getString(names[bit]);
    }

    /**
     * Returns the text of a CCF value: its name, then its current state, then, when a change is
     * waiting to be written, an arrow and the new state in the positive colour.
     */
    public static CharSequence getSpannableForCCF(ValueData value, Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(value.getName());
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int current = ((Number) value.getCurrentValue().get(0)).intValue();
        text.append("\n").append(value.valueAsString(current));

        int wanted = ((Number) value.getWantedValue().get(0)).intValue();
        if (wanted != NOT_A_NUMBER) {
            text.append(" \u2192 ");
            int start = text.length();
            text.append(value.valueAsString(wanted));
            text.setSpan(new ForegroundColorSpan(colorForAttribute(context, R.attr.color_text_positive)),
                    start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Returns the printable part of a text from the tool: it ends at the first NUL, control
     * characters are dropped and the ends are trimmed.
     */
    public static String sanitizedString(char[] characters) {
        StringBuilder builder = new StringBuilder();
        for (char c : characters) {
            if (c == 0) {
                break;
            }
            if (c >= 0x20 && c != 0x7F) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Frame readers: little-endian values at an absolute index of the buffer
    // ---------------------------------------------------------------------------------------------

    public static int unsignedByteFromBuffer(ByteBuffer buffer, int index) {
        return buffer.get(index) & 0xFF;
    }

    public static int signedByteFromBuffer(ByteBuffer buffer, int index) {
        return buffer.get(index);
    }

    public static int unsignedShortFromBuffer(ByteBuffer buffer, int index) {
        return (buffer.get(index) & 0xFF) | ((buffer.get(index + 1) & 0xFF) << 8);
    }

    public static int signedShortFromBuffer(ByteBuffer buffer, int index) {
        return (short) unsignedShortFromBuffer(buffer, index);
    }

    public static int signedIntFromBuffer(ByteBuffer buffer, int index) {
        return (buffer.get(index) & 0xFF) | ((buffer.get(index + 1) & 0xFF) << 8)
                | ((buffer.get(index + 2) & 0xFF) << 16) | ((buffer.get(index + 3) & 0xFF) << 24);
    }

    public static int signedIntFromBuffer(byte[] bytes, int index) {
        return signedIntFromBuffer(ByteBuffer.wrap(bytes), index);
    }

    public static long unsignedIntFromBuffer(ByteBuffer buffer, int index) {
        return signedIntFromBuffer(buffer, index) & 0xFFFFFFFFL;
    }

    /**
     * Reads a text of up to length bytes (one character per byte, ISO-8859-1). It ends at the
     * first NUL byte or at the end of the buffer.
     */
    public static String stringFromBuffer(ByteBuffer buffer, int index, int length) {
        int end = Math.min(index + Math.max(length, 0), buffer.limit());
        StringBuilder builder = new StringBuilder();
        for (int i = index; i < end; i++) {
            int b = buffer.get(i) & 0xFF;
            if (b == 0) {
                break;
            }
            builder.append((char) b);
        }
        return builder.toString();
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Files
    // ---------------------------------------------------------------------------------------------

    /**
     * Returns the app's files folder, ending with a separator.
     */
    public static String getMainDir() {
        return appContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * Returns the folder shared files go to (logs, crash reports, exports): the app's external
     * files folder, or its files folder when there is no external storage.
     */
    public static String getExternalStorageDirectory() {
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns a file of the app's files folder.
     */
    public static File getFile(String name) {
        return new File(getMainDir() + name);
    }

    /**
     * Returns a file in a sub-folder of the app's files folder, making the sub-folder if needed.
     */
    public static File getFile(String path, String name) {
        File dir = new File(getMainDir() + path);
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot make folder " + dir);
        }
        return new File(dir, name);
    }

    /**
     * Lets other apps (an e-mail app) read a file.
     */
    public static void makeFileWorldReadable(File file) {
        if (!file.setReadable(true, false)) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Cannot make readable " + file);
        }
    }

    /**
     * Deletes a file of the app's files folder.
     *
     * @return <code>true</code> when the file was deleted
     */
    public static boolean deleteFile(String name) {
        return getFile(name).delete();
    }

    /**
     * Copies a file.
     *
     * @return <code>true</code> when the copy was written
     */
    public static boolean copyFile(File source, File destination) {
        byte[] bytes = openFileAsBytes(source);
        return bytes != null && saveFileAsBytes(destination, bytes);
    }

    /**
     * Reads a whole file, or gives null when it is missing or unreadable.
     */
    public static byte[] openFileAsBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes a whole file, making its folder if needed.
     *
     * @return <code>true</code> when the file was written
     */
    public static boolean saveFileAsBytes(File file, byte[] bytes) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot make folder " + parent);
        }
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot write " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads a UTF-8 text file, or gives "" when it is missing or unreadable.
     */
    public static String openFileAsString(File file) {
        byte[] bytes = openFileAsBytes(file);
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes a text as a UTF-8 file.
     */
    public static boolean saveFileAsString(File file, String text) {
        return saveFileAsBytes(file, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a file bundled with the app (in its assets) as UTF-8 text, or gives "" when there is
     * none.
     */
    public static String getFileAsString(String name) {
        try (InputStream in = appContext.getAssets().open(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "No bundled file " + name);
            return "";
        }
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it, or gives "" when it cannot be read.
     */
    public static String getStringFromInputStream(InputStream stream) {
        try (InputStream in = stream) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot read stream: " + e.getMessage());
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Reads a text file of "key=value" lines, or gives an empty map when it is missing.
     */
    public static HashMap<String, String> openFileAsStringDictionary(File file) {
        HashMap<String, String> map = new HashMap<>();
        for (String line : openFileAsString(file).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                map.put(line.substring(0, equals), line.substring(equals + 1).replace("\r", ""));
            }
        }
        return map;
    }

    /**
     * Writes a map as a text file of "key=value" lines.
     */
    public static boolean saveFileAsStringDictionary(File file, Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return saveFileAsString(file, builder.toString());
    }

    /**
     * Writes a license file: its version byte, then the license.
     */
    public static boolean saveLicenseFile(byte[] license, ExtraFileData file, int version) {
        byte[] bytes = new byte[license.length + 1];
        bytes[0] = (byte) version;
        System.arraycopy(license, 0, bytes, 1, license.length);
        return saveFileAsBytes(file.getFile(), bytes);
    }

    /**
     * Unpacks a zip archive into a folder.
     */
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        String root = targetDirectory.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(targetDirectory, entry.getName());
                // Entries may not leave the target folder.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot make folder " + target);
                    }
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot make folder " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Property list files
    // ---------------------------------------------------------------------------------------------

    private static NSObject openPropertyList(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return PropertyListParser.parse(file);
        } catch (Exception e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean savePropertyList(File file, NSObject root, boolean asXML) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot make folder " + parent);
        }
        try {
            if (asXML) {
                PropertyListParser.saveAsXML(root, file);
            } else {
                PropertyListParser.saveAsBinary(root, file);
            }
            return true;
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot write " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes an object of the prototype's class from a dictionary: a new instance reads the
     * dictionary, then postInit gets the prototype.
     */
    private static SerializableData fromDictionary(NSDictionary dictionary, SerializableData prototype) {
        try {
            java.lang.reflect.Constructor<? extends SerializableData> constructor = prototype.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            SerializableData data = constructor.newInstance();
            data.fromDictionary(dictionary);
            data.postInit(prototype);
            return data;
        } catch (ReflectiveOperationException e) {
            AppLogging.log(AppLogging.LOG_LOADING, 1, "Cannot make " + prototype.getClass().getSimpleName() + ": " + e);
            return null;
        }
    }

    /**
     * Reads a property list file holding an array of dictionaries into objects of the prototype's
     * class, or gives null when the file is missing or holds no array.
     */
    public static ArrayList<SerializableData> openFileAsSerializableArray(File file, SerializableData prototype) {
        NSObject root = openPropertyList(file);
        if (!(root instanceof NSArray)) {
            return null;
        }
        ArrayList<SerializableData> list = new ArrayList<>();
        for (NSObject item : ((NSArray) root).getArray()) {
            if (item instanceof NSDictionary) {
                SerializableData data = fromDictionary((NSDictionary) item, prototype);
                if (data != null) {
                    list.add(data);
                }
            }
        }
        return list;
    }

    /**
     * Writes objects as a property list file holding an array of their dictionaries.
     */
    public static boolean saveFileAsSerializableArray(File file, List<? extends SerializableData> list) {
        NSArray array = new NSArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            array.setValue(i, list.get(i).toDictionary());
        }
        return savePropertyList(file, array, false);
    }

    /**
     * Reads a property list file holding one dictionary into an object of the prototype's class,
     * or gives null when the file is missing or holds no dictionary.
     */
    public static SerializableData openFileAsSerializableData(File file, SerializableData prototype) {
        NSObject root = openPropertyList(file);
        if (!(root instanceof NSDictionary)) {
            return null;
        }
        return fromDictionary((NSDictionary) root, prototype);
    }

    /**
     * Writes an object as a property list file holding its dictionary.
     */
    public static boolean saveFileAsSerializableData(File file, SerializableData data) {
        return savePropertyList(file, data.toDictionary(), false);
    }

    /**
     * Reads a property list file holding a dictionary, or gives null when there is none.
     */
    public static NSDictionary openFileAsDictionary(ExtraFileData fileData) {
        NSObject root = openPropertyList(fileData.getFile());
        return root instanceof NSDictionary ? (NSDictionary) root : null;
    }

    /**
     * Writes a dictionary as a property list file.
     */
    public static boolean saveFileAsDictionary(ExtraFileData fileData, NSDictionary dictionary) {
        return savePropertyList(fileData.getFile(), dictionary, false);
    }

    /**
     * Reads a property list file holding a dictionary of dictionaries into objects of the
     * prototype's class, by key, or gives null when there is none.
     */
    public static HashMap<String, SerializableData> openFileAsSerializableDictionary(ExtraFileData fileData, SerializableData prototype) {
        NSDictionary root = openFileAsDictionary(fileData);
        if (root == null) {
            return null;
        }
        HashMap<String, SerializableData> map = new HashMap<>();
        for (String key : root.allKeys()) {
            NSObject item = root.objectForKey(key);
            if (item instanceof NSDictionary) {
                SerializableData data = fromDictionary((NSDictionary) item, prototype);
                if (data != null) {
                    map.put(key, data);
                }
            }
        }
        return map;
    }

    /**
     * Writes a map as a binary property list dictionary. Values that are SerializableData become
     * their dictionaries and maps become nested dictionaries.
     */
    public static boolean saveFileAtPath(ExtraFileData fileData, Map<String, ?> map) {
        return saveFileAtPath(fileData, map, 1);
    }

    /**
     * Writes a map as a property list dictionary in a format.
     *
     * @param format 0 for an XML property list, any other value for a binary one
     */
    public static boolean saveFileAtPath(ExtraFileData fileData, Map<String, ?> map, int format) {
        return savePropertyList(fileData.getFile(), toPropertyList(map), format == 0);
    }

    private static NSObject toPropertyList(Object value) {
        if (value instanceof SerializableData) {
            return ((SerializableData) value).toDictionary();
        }
        if (value instanceof Map) {
            NSDictionary dictionary = new NSDictionary();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    dictionary.put(String.valueOf(entry.getKey()), toPropertyList(entry.getValue()));
                }
            }
            return dictionary;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            NSArray array = new NSArray(list.size());
            for (int i = 0; i < list.size(); i++) {
                array.setValue(i, toPropertyList(list.get(i)));
            }
            return array;
        }
        return NSObject.fromJavaObject(value);
    }

    // endregion

    // ---------------------------------------------------------------------------------------------
    // region Logs
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds a line, with the time, to bluetooth.txt, the log attached to bug reports.
     */
    public static void logBluetooth(String message) {
        if (appContext == null) {
            return;
        }
        appendLine("bluetooth.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA).format(new Date())
                + " " + message);
    }

    /**
     * Adds a recorded answer of the tool to demoLog.xml, in the form of the demo files. When the
     * answer ends the exchange of a message, a comment with that message's number follows it.
     *
     * @param answer      The answer element
     * @param lastMessage The number of the message this answer ends, or -1
     */
    public static void logDemo(String answer, int lastMessage) {
        if (appContext == null) {
            return;
        }
        appendLine("demoLog.xml", answer);
        if (lastMessage != -1) {
            appendLine("demoLog.xml", String.format(Locale.CANADA, "\t\t<!-- end of message %d -->", lastMessage));
        }
    }

    private static void appendLine(String fileName, String line) {
        synchronized (LOG_LOCK) {
            try (FileWriter writer = new FileWriter(new File(getExternalStorageDirectory(), fileName), true)) {
                writer.write(line);
                writer.write('\n');
            } catch (IOException e) {
                // A log that cannot be written is left out; logging must not fail the app.
            }
        }
    }

    // endregion

    /**
     * The app's own settings, kept in a property list file: the address of the tool to connect to
     * again, and whether the IO warning was seen.
     */
    public static class AppConfig implements SerializableData {
        private String savedMac = "";
        private boolean wasIOWarningSeen;

        public String getSavedMac() {
            return savedMac;
        }

        public void setSavedMac(String savedMac) {
            this.savedMac = savedMac == null ? "" : savedMac;
        }

        public boolean isWasIOWarningSeen() {
            return wasIOWarningSeen;
        }

        public void setWasIOWarningSeen(boolean seen) {
            this.wasIOWarningSeen = seen;
        }

        @Override
        public NSDictionary toDictionary() {
            NSDictionary dictionary = new NSDictionary();
            dictionary.put("savedMac", savedMac);
            dictionary.put("wasIOWarningSeen", wasIOWarningSeen);
            return dictionary;
        }

        @Override
        public void fromDictionary(NSDictionary dictionary) {
            NSObject mac = dictionary.objectForKey("savedMac");
            if (mac instanceof NSString) {
                savedMac = ((NSString) mac).getContent();
            }
            NSObject seen = dictionary.objectForKey("wasIOWarningSeen");
            if (seen instanceof NSNumber) {
                wasIOWarningSeen = ((NSNumber) seen).boolValue();
            }
        }

        @Override
        public void postInit(SerializableData referenceData) {
        }
    }
}
