/*
 * Holds one pack of LiveTunes: its owner, id, name, tune list, current and default tune, and a
 * download state that decides which image represents the pack. dynamicImageForCurrentTune checks
 * the download state first and draws a text image for loading or failure. Otherwise it uses the
 * current tune's thumbnail, falls back to its full image, or returns null when no tune is
 * selected.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

/**
 * The class used to track a pack of LiveTunes
 */

public class LiveTunePack {

    /**
     * Values for downloadState; only DOWNLOADING and FAILED change what dynamicImageForCurrentTune
     * returns.
     */
    public static final int AVAILABLE = 0;

    public static final int DOWNLOADING = 1;

    public static final int FAILED = 2;

    private int owner;
    private int packID;
    private String packName;
    /**
     * Final and returned by reference from getPackTunes, so callers fill and edit this same list.
     */
    private final ArrayList<LiveTune> packTunes = new ArrayList<>();

    // The current LiveTune
    private LiveTune currentTune;

    /**
     * Starts at 0, which equals AVAILABLE, so a new pack shows its tune image until a setter
     * changes the state.
     */
    private int downloadState;

    /**
     * The default tune, index and config are set independently; nothing here keeps them consistent
     * with packTunes or with each other.
     */
    private LiveTune defaultTune;
    private int defaultIndex;
    private int defaultConfig;

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getPackID() {
        return packID;
    }

    public void setPackID(int packID) {
        this.packID = packID;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public ArrayList<LiveTune> getPackTunes() {
        return packTunes;
    }

    public LiveTune getCurrentTune() {
        return currentTune;
    }

    public void setCurrentTune(LiveTune currentTune) {
        this.currentTune = currentTune;
    }

    public LiveTune getDefaultTune() {
        return defaultTune;
    }

    public void setDefaultTune(LiveTune defaultTune) {
        this.defaultTune = defaultTune;
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public void setDefaultIndex(int defaultIndex) {
        this.defaultIndex = defaultIndex;
    }

    public int getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(int defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    /**
     * Returns the current tune image
     */
    public Drawable dynamicImageForCurrentTune(Context context) {
        // The state is checked before currentTune, so a downloading or failed pack shows its
        // status text even when a tune is set.
        if (downloadState == DOWNLOADING) {
            return GlobalFunctions.createImageForTitle(context,
                    context.getResources().getString(R.string.live_tune_pack_loading),
                    16,
                    GlobalFunctions.colorForAttribute(context, R.attr.color_text_idle));
        }
        if (downloadState == FAILED) {
            return GlobalFunctions.createImageForTitle(context,
                    context.getResources().getString(R.string.live_tune_pack_failed),
                    16,
                    GlobalFunctions.colorForAttribute(context, R.attr.color_text_idle));
        }
        // Reached only when the state is neither DOWNLOADING nor FAILED.
        if (currentTune == null) {
            return null;
        }
        else if (currentTune.getThumbImage(GlobalFunctions.appContext) != null) {
            return currentTune.getThumbImage(GlobalFunctions.appContext);
        }
        else {
            return currentTune.getImage(GlobalFunctions.appContext, false);
        }
    }
}
