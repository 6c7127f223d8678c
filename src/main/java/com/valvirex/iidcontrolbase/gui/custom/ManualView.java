/*
 * Shows a PDF file one page per ViewPager2 item, each page rendered into its own zoomable image.
 * The adapter opens a PdfRenderer on the file from ExtraFileData and is installed 10 ms after
 * construction; binding a holder renders that page to a new bitmap and records its image view in
 * createdZoomViews. A runnable repeating every 50 ms reads the scale of those image views and
 * disables swiping while any of them is zoomed, and it stops once the view has no parent. On
 * detach the renderer is closed and the current page remembered, and on the next attach a new
 * adapter reopens the file at that page.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.ManualData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.ZoomableImageView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays the pages of the manual in a ViewPager2, one zoomable page per item.
 */

public class ManualView extends ViewGroup {
    BaseActivity activity;
    /**
     * Start page; read only by the delayed setup in the constructor.
     */
    int pageNumber;
    ManualData manual;
    ViewPager2 view;

    /**
     * Every image view bound so far; entries are removed only by the clear on detach, and
     * updateDisplay checks all of them.
     */
    ArrayList<ZoomableImageView> createdZoomViews = new ArrayList<ZoomableImageView>();

    // Page shown when the renderer was released on detach, or -1 while nothing was released
    private int releasedPage = -1;

    // Keeps paging enabled only while no page is zoomed, until the view is detached
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateDisplay();
            // getThis() is needed because inside the anonymous Runnable, this is the runnable
            // itself; the 50 ms chain goes on only while the view has a parent.
            if (getThis().getParent() != null) {
                postDelayed(this, 50);
            } else {
                Log.d("TESTO", "BYE TIMER");
            }
        }
    };

    /**
     * Creates a new view similar to a PDF view meant to show the manual on different
     * pages.
     * @param context The context used to dispatch the creation of higher echelons view
     * @param manual The ManualData bundle
     * @param pageNumber The page the file should open at
     */
    public ManualView(Context context, ManualData manual, int pageNumber, BaseActivity activity) {
        super(context);

        this.manual = manual;
        this.pageNumber = pageNumber;
        this.activity = activity;

        view = new ViewPager2(context);

        addView(view);

        setBackgroundColor(GlobalFunctions.colorForBackground());

        // Adapter setup is posted 10 ms later; if opening the file throws, the error is only
        // printed and the pager has no adapter, so updateDisplay and the detach code do nothing.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ExtraFileData fileData = new ExtraFileData(manual.getFileName(), "XML", 18);
                    PDFAdapter adapter = new PDFAdapter(fileData);
                    view.setAdapter(adapter);
                    // false jumps straight to the requested page without a smooth-scroll
                    // animation.
                    view.setCurrentItem(pageNumber, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }, 10);

        postDelayed(runnable, 50);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pager is the only child and gets the same measure specs as this view.
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fills the whole view, using coordinates relative to this view rather than its parent.
        view.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only after a detach released a renderer; on the first attach releasedPage is -1 and
        // setup is left to the posted runnable.
        if (releasedPage >= 0) {
            try {
                view.setAdapter(new PDFAdapter(new ExtraFileData(manual.getFileName(), "XML", 18)));
                view.setCurrentItem(releasedPage, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reset so a later attach without a release does not build another adapter.
            releasedPage = -1;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The adapter is null if setup failed or has not run yet; then nothing is released and
        // releasedPage stays -1.
        PDFAdapter adapter = (PDFAdapter) view.getAdapter();
        if (adapter != null) {
            releasedPage = view.getCurrentItem();
            // The adapter is taken off the pager and the tracked views cleared before the renderer
            // is closed, so no bind runs against a closed renderer.
            view.setAdapter(null);
            createdZoomViews.clear();
            adapter.pdfRenderer.close();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Swiping is allowed only if every tracked view is at scale 1; e.g. scales 1, 1, 2.0 make
     * atDefault false and lock the pager on the current page.
     */
    public void updateDisplay() {
        if (view.getAdapter() != null) {
            PDFAdapter adapter = (PDFAdapter)view.getAdapter();
            if (createdZoomViews != null) {
                boolean atDefault = true;
                for (ZoomableImageView zoomView : createdZoomViews) {
                    if (zoomView.getSaveScale() != 1) {
                        atDefault = false;
                        break;
                    }
                }

                view.setUserInputEnabled(atDefault);
            }
        }
    }

    private ManualView getThis() {
        return this;
    }

    public class PDFAdapter extends RecyclerView.Adapter<PDFViewHolder> {
        PdfRenderer pdfRenderer = null;

        public PDFAdapter(ExtraFileData fileData) throws IOException {
            // The descriptor is opened read-only; if the PdfRenderer constructor fails it is
            // closed here and the error rethrown, otherwise the renderer owns it and closing the
            // renderer closes it.
            ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(
                    fileData.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);

            try {
                pdfRenderer = new PdfRenderer(mFileDescriptor);
            } catch (IOException | RuntimeException e) {
                mFileDescriptor.close();
                throw e;
            }
        }

        @NonNull
        @Override
        public PDFViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each item is a full-size LinearLayout that the holder fills with its image view.
            LinearLayout linearLayout = new LinearLayout(activity);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(lparams);

            return new PDFViewHolder(linearLayout);
        }

        @Override
        public void onBindViewHolder(@NonNull PDFViewHolder holder, int position) {
            holder.bind(pdfRenderer, position);
        }

        @Override
        public int getItemCount() {
            // One pager item per PDF page.
            return pdfRenderer.getPageCount();
        }
    }

    public class PDFViewHolder extends RecyclerView.ViewHolder {
        public ZoomableImageView imageView;
        private static final int PDF_RESOLUTION_DPI = 72;

        public PDFViewHolder(View itemView) {
            super(itemView);
            imageView = new ZoomableImageView(activity, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            imageView.setLayoutParams(params);

            ((LinearLayout)itemView).addView(imageView);
        }

        public void bind(PdfRenderer pdfRenderer, int position) {
            // PdfRenderer allows one open page at a time, so the page is closed as soon as it is
            // rendered; the bitmap uses the page size in points, e.g. 612 by 792 for a US Letter
            // page.
            PdfRenderer.Page mPage = pdfRenderer.openPage(position);

            // The bitmap is filled white first so transparent areas of the page show on white.
            Bitmap bitmap = newWhiteBitmap(mPage.getWidth(), mPage.getHeight());
            mPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            mPage.close();

            imageView.setImageBitmap(bitmap);

            // Holders are reused for other positions but keep the same image view, so the contains
            // check stops duplicate entries.
            if (!createdZoomViews.contains(imageView)) {
                createdZoomViews.add(imageView);
            }
        }

        private Bitmap newWhiteBitmap(int width, int height) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            return bitmap;
        }
    }
}
