/*
 * Builds a full-screen panel with two switchable pages: a settings page showing current, to-add,
 * to-delete and resulting sizes in MB beside coloured legend blocks, with download and clear-cache
 * buttons, and a download page with a per-file and a total progress bar. setVertical rebuilds
 * every child view for either orientation, and switchLayout then swaps which of the two pages is
 * attached. Callers report size changes through the add/remove methods, which keep the four
 * counters in step and refresh the labels, and report download progress through adjustProgress.
 * The download button's listener is stored in a field so it survives rebuilds.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

import java.io.File;

public class MapSettingsView extends LinearLayout{

    /**
     * Mode values cycle 0 → 1 → 0 in switchLayout; 0 attaches layout, 1 attaches downloadLayout.
     */
    private final int MODE_SETTING = 0;
    private final int MODE_DOWNLOAD = 1;

    /**
     * Reset to MODE_SETTING on every rebuild, matching the page the init methods attach.
     */
    private int currentMode;

    /**
     * Download page; built on every rebuild but attached only when switchLayout reaches
     * MODE_DOWNLOAD.
     */
    private LinearLayout downloadLayout;
    private LinearLayout subLayout1;
    /**
     * Settings page root, created in createSubLayout1 and attached directly by both init methods.
     */
    private LinearLayout layout;
    private Button downloadButton, clearCacheButton;

    /**
     * The mutators keep newSaved equal to currentSaved + toAdd − toDelete; e.g. current 10, add 5,
     * delete 3 gives new 12.
     */
    private double  newSavedMBValue, currentSavedMBValue, toAddMBValue, toDeleteMBValue;

    private ProgressBar currentFileProgressBar, totalProgressBar;

    private ImageView currentSavedImage, toAddImage, toDeleteImage;
    private TextView toAddTextView, currentSavedTextView, newSavedTextView, toDeleteTextView, currentFileTextView, totalTextView;

    /**
     * Held so each rebuild can reattach the listener to the freshly created download button.
     */
    private View.OnClickListener onClickListener;

    private final Context ctx;


    public MapSettingsView(Context context, boolean vertical) {
        super(context);
        ctx = context;

        setOrientation(LinearLayout.VERTICAL);
        // Returning true consumes touches that no child handled, so they don't fall through to
        // views behind the panel.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Builds the first page while onClickListener is still null, so the download button gets a
        // listener only once setOnClickListener is called.
        setVertical(vertical);
    }

    /**
     * Discards every child and rebuilds from scratch; counters are zeroed and the settings page
     * shows again, so callers must re-report sizes afterwards.
     */
    public void setVertical(boolean bool){
        removeAllViews();
        if(bool){
            initVertical();
        }else{
            initHorizontal();
        }
    }

    private void initVertical(){

        // Zeroed before the labels exist so the initial updateLabels in createLabels shows 0.00
        // MB.
        resetMBValues();

        currentMode = MODE_SETTING;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        downloadLayout = GlobalFunctions.createVerticalLayout(ctx);
        downloadLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        createSubLayout1(1);
        // Detaches both buttons from subLayout1: a view that already has a parent can't be added
        // elsewhere, and this page adds them straight to layout.
        subLayout1.removeAllViews();

        createLabels();

        // createLabel gives width-weighted params for horizontal rows; in this vertical parent
        // they are replaced so rows share height instead.
        currentSavedTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        toAddTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        toDeleteTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        newSavedTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Settings weights are 3 image rows + 4 labels at 1 plus 2 buttons at 1.5 = 10, so each
        // button takes 15% of the height.
        downloadButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0, 1.5f));
        clearCacheButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0, 1.5f));

        // One params object for all three images: fixed 35dp width, 15dp left margin, 10dp top and
        // bottom margins.
        LayoutParams layoutParams = new LayoutParams(GlobalFunctions.getDIP(ctx, 35), LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
        currentSavedImage.setLayoutParams(layoutParams);
        toAddImage.setLayoutParams(layoutParams);
        toDeleteImage.setLayoutParams(layoutParams);


        // Equal-weight fillers on both sides center the image in its row.
        LinearLayout imageLayout = GlobalFunctions.createHorizontalLayout(ctx);
        imageLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        imageLayout.addView(createFiller());
        imageLayout.addView(currentSavedImage);
        imageLayout.addView(createFiller());
        LinearLayout toAddImageLayout = GlobalFunctions.createHorizontalLayout(ctx);
        toAddImageLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        toAddImageLayout.addView(createFiller());
        toAddImageLayout.addView(toAddImage);
        toAddImageLayout.addView(createFiller());
        LinearLayout toDeleteImageLayout = GlobalFunctions.createHorizontalLayout(ctx);
        toDeleteImageLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0, 1f));
        toDeleteImageLayout.addView(createFiller());
        toDeleteImageLayout.addView(toDeleteImage);
        toDeleteImageLayout.addView(createFiller());


        currentFileTextView = createLabel("Current File", 1f);
        currentFileTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        currentFileProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        currentFileProgressBar.setProgressDrawable(GlobalFunctions.getDrawable(getContext(), R.drawable.progress_style));
        // Bars take a quarter of a label's height share with 50dp side insets; the download page
        // totals 1 + 0.25 + 1 + 0.25 = 2.5.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.25f);
        lp.setMargins(GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15));
        currentFileProgressBar.setLayoutParams(lp);

        totalTextView = createLabel("Total", 1f);
        totalTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        totalProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        totalProgressBar.setProgressDrawable(GlobalFunctions.getDrawable(getContext(), R.drawable.progress_style));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.25f);
        lp.setMargins(GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 15));
        totalProgressBar.setLayoutParams(lp);

        layout.addView(imageLayout);
        layout.addView(currentSavedTextView);

        layout.addView(toAddImageLayout);
        layout.addView(toAddTextView);

        layout.addView(toDeleteImageLayout);
        layout.addView(toDeleteTextView);

        layout.addView(newSavedTextView);

        layout.addView(downloadButton);
        layout.addView(clearCacheButton);

        downloadLayout.addView(currentFileTextView);
        downloadLayout.addView(currentFileProgressBar);
        downloadLayout.addView(totalTextView);
        downloadLayout.addView(totalProgressBar);

        // Only the settings page is attached; downloadLayout waits for switchLayout.
        addView(layout);

    }

    /**
     * Zero-width, weight-1 spacer for horizontal rows; equal spacers split the leftover width
     * evenly.
     */
    private View createFiller(){
        View filler = new View(ctx);
        filler.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return filler;
    }



    private void initHorizontal(){

        // Zeroed before the labels exist so their first text reads 0.00 MB.
        resetMBValues();

        currentMode = MODE_SETTING;

        LinearLayout imageAndTextLayout = GlobalFunctions.createHorizontalLayout(ctx);
        downloadLayout = GlobalFunctions.createVerticalLayout(ctx);
        
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        downloadLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageAndTextLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,0,1f));


        // The button row gets weight 2 against 1 for the size row, i.e. two thirds of the height.
        createSubLayout1(2);

        createLabels();

        // Fillers at both ends center the sequence; row weights are 2 fillers + 3 images × 1.5 + 4
        // labels × 7.5 = 36.5.
        imageAndTextLayout.addView(createFiller());

        imageAndTextLayout.addView(currentSavedImage);
        imageAndTextLayout.addView(currentSavedTextView);

        imageAndTextLayout.addView(toAddImage);
        imageAndTextLayout.addView(toAddTextView);

        imageAndTextLayout.addView(toDeleteImage);
        imageAndTextLayout.addView(toDeleteTextView);

        imageAndTextLayout.addView(newSavedTextView);

        imageAndTextLayout.addView(createFiller());

        // Download page weights are filler 3, label 3, bar 1, label 3, bar 1, filler 1 = 12; the
        // larger top filler places the block below centre.
        View filler1 = new View(ctx);
        filler1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f));
        View filler2 = new View(ctx);
        filler2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        currentFileTextView = createLabel(getResources().getString(R.string.current_file_string), 1f);
        currentFileTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f));
        currentFileProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        currentFileProgressBar.setProgressDrawable(GlobalFunctions.getDrawable(getContext(), R.drawable.progress_style));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        lp.setMargins(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15));
        currentFileProgressBar.setLayoutParams(lp);

        totalTextView = createLabel(getResources().getString(R.string.total_string), 1f);
        totalTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 3f));
        totalProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        totalProgressBar.setProgressDrawable(GlobalFunctions.getDrawable(getContext(), R.drawable.progress_style));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        lp.setMargins(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15), GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 15));
        totalProgressBar.setLayoutParams(lp);

        downloadLayout.addView(filler1);
        downloadLayout.addView(currentFileTextView);
        downloadLayout.addView(currentFileProgressBar);
        downloadLayout.addView(totalTextView);
        downloadLayout.addView(totalProgressBar);
        downloadLayout.addView(filler2);

        // Unlike the vertical page, the buttons stay inside subLayout1, above the size row.
        layout.addView(subLayout1);
        layout.addView(imageAndTextLayout);
        addView(layout);

    }

    /**
     * Labels must exist before updateLabels runs; the images are plain colour blocks acting as a
     * legend: warning for to-add, positive for current, negative for to-delete, none for new
     * saved.
     */
    private void createLabels(){

        toAddTextView = createLabel("", 7.5f);
        currentSavedTextView = createLabel("", 7.5f);
        newSavedTextView = createLabel("", 7.5f);
        toDeleteTextView = createLabel("", 7.5f);

        updateLabels(); // Init Texts

        toAddImage = createImage(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_text_warning), 1.5f);
        currentSavedImage = createImage(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_text_positive), 1.5f);
        toDeleteImage = createImage(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_text_negative), 1.5f);

    }

    /**
     * Creates layout, subLayout1 and both buttons anew on each rebuild, replacing the old
     * references; three equal fillers spread even space around the two buttons.
     */
    private void createSubLayout1(int weight){
        layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        subLayout1 = GlobalFunctions.createHorizontalLayout(ctx);
        subLayout1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight));

        View filler1 = new View(ctx);
        filler1.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
        downloadButton = GlobalFunctions.createButton(ctx, getResources().getString(R.string.start_download_string), ButtonStyle.TEXT_LARGE);
        downloadButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // May be null on the first build; setOnClickListener supplies it later.
        downloadButton.setOnClickListener(onClickListener);

        View filler2 = new View(ctx);
        filler2.setLayoutParams(new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
        clearCacheButton = GlobalFunctions.createButton(ctx, getResources().getString(R.string.clear_cache_string), ButtonStyle.TEXT_LARGE);
        clearCacheButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Clear cache is handled internally; it doesn't go through onClickListener.
        clearCacheButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        View filler3 = new View(ctx);
        filler3.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        subLayout1.addView(filler1);
        subLayout1.addView(downloadButton);
        subLayout1.addView(filler2);
        subLayout1.addView(clearCacheButton);
        subLayout1.addView(filler3);
    }

    /**
     * Each mutator moves its own counter and newSaved together, then refreshes the labels;
     * counters have no bounds, and updateLabels shows negatives as 0.00.
     */
    public void addToAddMBValue(double mbValue){
        toAddMBValue += mbValue;
        newSavedMBValue += mbValue;
        updateLabels();
    }

    public void addToDeleteMBValue(double mbValue){
        toDeleteMBValue += mbValue;
        newSavedMBValue -= mbValue;
        updateLabels();
    }
    public void removeToAddMBValue(double mbValue){
        toAddMBValue -= mbValue;
        newSavedMBValue -= mbValue;
        updateLabels();
    }

    public void removeToDeleteMBValue(double mbValue){
        toDeleteMBValue -= mbValue;
        newSavedMBValue += mbValue;
        updateLabels();
    }

    /**
     * Current data counts toward the new total too, so both rise by the same amount.
     */
    private void addCurrentSavedValue(double mbValue){
        currentSavedMBValue += mbValue;
        newSavedMBValue += mbValue;
        updateLabels();
    }

    public void removeCurrentSavedValue(double mbValue){
        currentSavedMBValue -= mbValue;
        newSavedMBValue -= mbValue;
        updateLabels();
    }



    /**
     * Only zeroes the counters; label text changes on the next updateLabels call.
     */
    public void resetMBValues(){
        toAddMBValue = 0;
        currentSavedMBValue = 0;
        newSavedMBValue = 0;
        toDeleteMBValue = 0;
    }

    private void updateLabels(){
        // Negatives display as zero, e.g. newSaved −3.5 shows "new Saved: 0.00 MB".
        updateLabel(newSavedTextView, "new Saved: ", newSavedMBValue < 0 ? 0 : newSavedMBValue);
        updateLabel(toAddTextView, "To add: ", toAddMBValue < 0 ? 0 : toAddMBValue);
        updateLabel(currentSavedTextView, "Current: ", currentSavedMBValue < 0 ? 0 : currentSavedMBValue);
        updateLabel(toDeleteTextView, "To delete: ", toDeleteMBValue < 0 ? 0 : toDeleteMBValue);
    }

    private void updateLabel(TextView view, String preString, double number){
        // Two decimals in the default locale, e.g. 3.5 gives "To add: 3.50 MB".
        String string = String.format("%s%.2f MB", preString, number);
        view.setText(string);
    }

    /**
     * Width 0 with a weight suits horizontal rows; the vertical page overrides these params.
     */
    private TextView createLabel(String text, float weight){
        TextView textView = GlobalFunctions.createLabel(ctx, text, LabelStyle.STANDARD_CENTERED);
        textView.setIncludeFontPadding(false);
        textView.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));

        return textView;
    }

    /**
     * Solid-colour block, inset 5dp top and bottom, sized by weight in a horizontal row.
     */
    private ImageView createImage(int color, float weight){
        ImageView view = new ImageView(ctx);
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, weight);
        lp.setMargins(0, GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 5));
        view.setLayoutParams(lp);

        view.setBackgroundColor(color);
        return view;
    }

    /**
     * Doesn't rebuild anything; it swaps between the pages made by the last setVertical, e.g. from
     * 1 it increments to 2, wraps to 0 and attaches the settings page.
     */
    public void switchLayout(){
        currentMode ++;
        if(currentMode >= 2){
            currentMode = MODE_SETTING;
        }
        removeAllViews();
        switch (currentMode){
            case MODE_SETTING:
                addView(layout);
                break;
            case MODE_DOWNLOAD:
                addView(downloadLayout);
                break;
        }

    }

    /**
     * No max is set here, so both bars keep ProgressBar's default of 100 and callers pass
     * percentages.
     */
    public void adjustProgress(int currentProgress, int totalProgress){
        currentFileProgressBar.setProgress(currentProgress);
        totalProgressBar.setProgress(totalProgress);
    }

    /**
     * Moves only the current-file bar; the total bar keeps its last value.
     */
    public void adjustProgress(int currentProgress){
        currentFileProgressBar.setProgress(currentProgress);
    }

    /**
     * Deletes the subdirectories named 0 through 17 under ExtraFileData's file; the MB counters
     * and labels are left unchanged.
     */
    private void clearCache(){
        int maxZoom = 18;
        for (int i = 0; i < maxZoom; i++) {
            ExtraFileData data = new ExtraFileData("", "Map", 0);
            // E.g. i = 3 gives "<base>/3".
            String path = String.format("%s/%s", data.getFile().getAbsolutePath(), String.format("%d",i));
            File file = new File(path);
            deleteRecursive(file);
        }
    }

    /**
     * Overridden so the listener goes to the download button rather than this panel, and is stored
     * for reattachment after rebuilds.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
        if(downloadButton != null){
            downloadButton.setOnClickListener(onClickListener);
        }
    }


    /**
     * Children go first because File.delete fails on a non-empty directory; a false return is
     * ignored, so a missing path is simply skipped.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
