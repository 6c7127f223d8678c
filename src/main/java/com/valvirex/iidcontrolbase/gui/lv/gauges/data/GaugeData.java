package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * A gauge of the dashboard, as listed in the gauge list (R.raw.preloaded_gauges, the local
 * gauges.xml or the web service's list).
 * <p>
 * The object tree a gauge list parser builds, all through plain setters:
 * GaugeData (id, name, nameFr, tags, preloaded, loaded, thumbnail paths)
 * -> gaugeDefinitions: GaugeDefinitionData (version, highSpeed, aspectRatio)
 *    -> visuals: GaugeImageData, GaugeTextData, GaugeSliderData, GaugeJukeboxData,
 *       GaugeTimeData, GaugeGroupData (each a GaugeVisualData: id and x/y/width/height as
 *       fractions of the gauge)
 *    -> valueDefinition: GaugeValueDefinitionData (min, max, multiplier, minInterval,
 *       maxDecimals as GaugeExpressionData, defaultValueIndex)
 *    -> triggers: GaugeTriggerData (targetId, lowValue, highValue, changeColorEvents,
 *       colorGradientEvents)
 *    -> settings: GaugeSettingData by name; strings: GaugeStringData by id.
 * A gauge whose definitions are in the list is marked loaded (and preloaded when it ships with
 * the app); any other gauge is a pack, "id.zip", downloaded on request and read by load().
 */
@Getter
@Setter
public class GaugeData {
    private String id = "";
    private String name = "";
    private String nameFr = "";
    private ArrayList<String> tags = new ArrayList<>();
    private boolean preloaded = false;
    private boolean loaded = false;
    private boolean highSpeed = false;
    private String thumbnailPath;
    private String thumbnailPathLight;
    private ArrayList<GaugeDefinitionData> gaugeDefinitions = new ArrayList<>();
    /** Told GAUGE_PACK_LOADED (or REFRESH_NEEDED on failure) when a requested pack is ready. */
    private CarDataListener gaugePackListener;
    @Getter(lombok.AccessLevel.NONE)
    private SavedGaugeSettings defaultSettings;

    /**
     * The definition shown now: the high-speed one while highSpeed is set and one exists,
     * otherwise the first regular one; null for a pack not loaded yet.
     */
    public GaugeDefinitionData getCurrentDefinition() {
        GaugeDefinitionData regular = null;
        for (GaugeDefinitionData definition : gaugeDefinitions) {
            if (definition.isHighSpeed() == highSpeed) {
                return definition;
            }
            if (!definition.isHighSpeed() && regular == null) {
                regular = definition;
            }
        }
        if (regular == null && !gaugeDefinitions.isEmpty()) {
            regular = gaugeDefinitions.get(0);
        }
        return regular;
    }

    /**
     * Name of the file (saved gauges folder) that holds the user's settings for this gauge.
     */
    public String getSaveFileName() {
        return String.format(Locale.CANADA, "%s_settings.xml", id);
    }

    /**
     * Builds fresh default settings from the current definition: every setting at its default,
     * the definition's default value selected, and each group holding its default gauges.
     */
    public void setup() {
        defaultSettings = buildDefaultSettings();
    }

    /**
     * The settings built by the last setup, built now if setup never ran.
     */
    public SavedGaugeSettings getDefaultSettings() {
        if (defaultSettings == null) {
            setup();
        }
        return defaultSettings;
    }

    /**
     * A new default settings tree; each call returns new objects, so two views never share them.
     */
    public SavedGaugeSettings buildDefaultSettings() {
        SavedGaugeSettings settings = new SavedGaugeSettings();
        settings.setID(id);
        settings.setApiVersion(GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION());
        GaugeDefinitionData definition = getCurrentDefinition();
        if (definition == null) {
            return settings;
        }
        settings.setXmlVersion(definition.getVersion());

        for (GaugeSettingData setting : definition.getSettings().values()) {
            setting.setCurrentValue(setting.getDefaultValue());
            SavedGaugeSettingData saved = new SavedGaugeSettingData();
            saved.setId(setting.getName());
            saved.setRawValue(setting.getDefaultValue());
            saved.setBoundSetting(setting);
            settings.getSettings().put(setting.getName(), saved);
        }

        SavedGaugeValueSettingsData valueSettings = settings.valueSettings(id);
        int defaultIndex = definition.getValueDefinition() == null ? -1 : definition.getValueDefinition().getDefaultValueIndex();
        if (defaultIndex != -1) {
            SavedGaugeValueData value = new SavedGaugeValueData();
            value.setValueIndex(defaultIndex);
            valueSettings.setValue(value);
        }
        valueSettings.selectValue(defaultIndex);

        for (GaugeVisualData visual : definition.getVisuals()) {
            if (visual instanceof GaugeGroupData) {
                SavedGaugeGroupData group = new SavedGaugeGroupData();
                group.setId(visual.getId());
                for (String childId : ((GaugeGroupData) visual).getDefaultGaugeIds()) {
                    GaugeData child = com.valvirex.iidcontrolbase.model.CarDataModel.getSharedInstance().gaugeForID(childId);
                    if (child == null || child == this) {
                        continue;
                    }
                    SavedGaugeSettings childSettings = child.buildDefaultSettings();
                    childSettings.setParentGaugeSettings(settings);
                    group.getChildGaugeSettings().add(childSettings);
                }
                settings.getGroups().put(visual.getId(), group);
            }
        }
        return settings;
    }

    /**
     * Tells the pack listener that the gauge can be shown.
     */
    public void loadSucceeded() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Gauge pack ready: " + id);
        if (gaugePackListener != null) {
            gaugePackListener.notifyCar(CarEvent.GAUGE_PACK_LOADED);
        }
    }

    /**
     * Tells the pack listener that the pack could not be had.
     */
    public void failedLoad() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Gauge pack failed: " + id);
        if (gaugePackListener != null) {
            gaugePackListener.notifyCar(CarEvent.REFRESH_NEEDED);
        }
    }

    /**
     * Reads the downloaded pack "id.zip": its files are unpacked into the folder "Gauges/id", its
     * XML file is read with GaugeXMLParser and the definitions of this gauge are taken from it.
     * Image paths in the definitions are made relative to the unpacked folder.
     */
    public void load() {
        File pack = new ExtraFileData(id + ".zip").getFile();
        String folder = "Gauges/" + id;
        String xml = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pack))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = new File(entry.getName()).getName();
                byte[] bytes = readAll(zip);
                if (entryName.toLowerCase(Locale.CANADA).endsWith(".xml")) {
                    xml = new String(bytes, "UTF-8");
                } else {
                    File out = new ExtraFileData(entryName, folder).getFile();
                    if (out.getParentFile() != null) {
                        out.getParentFile().mkdirs();
                    }
                    GlobalFunctions.saveFileAsBytes(out, bytes);
                }
            }
        } catch (IOException e) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Gauge pack unreadable: " + e.getMessage());
            failedLoad();
            return;
        }

        GaugeData parsed = null;
        if (xml != null) {
            GaugeXMLParser parser = new GaugeXMLParser();
            parser.parseXML(xml);
            HashMap<String, GaugeData> gauges = parser.getGauges();
            parsed = gauges.get(id);
            if (parsed == null && gauges.size() == 1) {
                parsed = gauges.values().iterator().next();
            }
        }
        if (parsed == null || parsed.getGaugeDefinitions().isEmpty()) {
            failedLoad();
            return;
        }

        for (GaugeDefinitionData definition : parsed.getGaugeDefinitions()) {
            for (GaugeVisualData visual : definition.getVisuals()) {
                if (visual instanceof GaugeImageData) {
                    GaugeImageData image = (GaugeImageData) visual;
                    image.setImagePath(packPath(folder, image.getImagePath()));
                    image.setImagePathLight(packPath(folder, image.getImagePathLight()));
                }
            }
        }
        gaugeDefinitions = parsed.getGaugeDefinitions();
        if (parsed.getThumbnailPath() != null) {
            thumbnailPath = packPath(folder, parsed.getThumbnailPath());
        }
        if (parsed.getThumbnailPathLight() != null) {
            thumbnailPathLight = packPath(folder, parsed.getThumbnailPathLight());
        }
        loaded = true;
        defaultSettings = null;
        loadSucceeded();
    }

    /**
     * The gauge's preview image, or null when it has none.
     */
    public Drawable getThumbnail(Context context, boolean light) {
        String path = (light && thumbnailPathLight != null) ? thumbnailPathLight : thumbnailPath;
        if (path == null) {
            return null;
        }
        return Drawable.createFromPath(path);
    }

    /**
     * Turns a file name inside a pack into the path of the unpacked file; absolute paths and
     * null are kept.
     */
    private String packPath(String folder, String name) {
        if (name == null || name.startsWith("/")) {
            return name;
        }
        return new ExtraFileData(new File(name).getName(), folder).getFile().getAbsolutePath();
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
