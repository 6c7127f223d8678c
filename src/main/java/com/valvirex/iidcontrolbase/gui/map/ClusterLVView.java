/*
 * A cell that shows an icon container, an auto-fitting value text and a unit label, laid out as a
 * row or a column. The constructor builds nine placeholder icon containers. setOrientation then
 * clears the cell and rebuilds its three children with weights along the chosen axis, and
 * valueIndex picks which container becomes the icon.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

public class ClusterLVView extends LinearLayout {
	 private ArrayList<LinearLayout> imageList;
	public LinearLayout icon;
	public AutoFitTextView textValue;
	public TextView textUnit;
	int [] textSize = {90,70,70,70};

	int valueIndex;
	Context ctx;
	
	/**
	 * ctx and valueIndex are assigned before initImageList and setOrientation because both read
	 * them. imageList is still null in a new instance, so the list is built once per cell.
	 */
	public ClusterLVView(Context context, int orientation, int valueIndex, float weight) {
		super(context);
		ctx = context;
		this.orientation = orientation;
		this.valueIndex = valueIndex;
		if(imageList == null){
		    initImageList();
        }
		setOrientation(orientation);
		if(orientation == LinearLayout.HORIZONTAL){
			// The weight applies to height here, so a horizontal cell takes its share of a
			// vertical parent. A vertical cell takes its share of a horizontal parent's width.
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,weight));
		}else{
			setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,weight));
		}
	}

    /**
     * Indices run 0 to 8 inclusive, so valueIndex must fall in that range or imageList.get throws.
     * Each container has weight 1 and holds a 35dp-high ImageView.
     */
    private void initImageList(){
        imageList = new ArrayList<LinearLayout>();
        for(int i =0; i <= 8; i++) {
            ImageView image = new ImageView(ctx);
            LinearLayout layout = new LinearLayout(ctx);
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 35)));
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            layout.addView(image);
            imageList.add(layout);
        }
    }
	int orientation;
	@Override
	public void setOrientation(int orientation){
		super.setOrientation(orientation);

		// Clearing first lets repeated calls rebuild the cell rather than stack children, and it
		// detaches the icon container so it can be added again.
		this.removeAllViews();
		if(orientation == LinearLayout.HORIZONTAL){
			icon = imageList.get(valueIndex);
			icon.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1));


			textValue = new AutoFitTextView(ctx);
			textValue.setGravity(Gravity.CENTER );
			// Across the width, the weights icon 1 : value 2.67 : unit 1.33 sum to 5, giving
			// roughly 20%, 53% and 27%.
			textValue.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,2.67f));
			textValue.setText("");
			textValue.setIncludeFontPadding(false);
			textUnit = createHLabel("", 18, 1.33f);

		}else{
			icon = imageList.get(valueIndex);
			textValue = new AutoFitTextView(ctx);
			textValue.setGravity(Gravity.CENTER);
			// The value and unit split the height with weights 2.6 and 0.6.
			textValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.6f));
			textValue.setText("");
			textValue.setIncludeFontPadding(false);
			textUnit = createVLabel("",15,0.6f);
			textUnit.setGravity(Gravity.RIGHT);
			// setPadding takes pixels, so the 25 px right inset is not scaled with screen density.
			textUnit.setPadding(0, 0, 25, 0);
		}
		addView(icon);
		addView(textValue);
		addView(textUnit);
	}
	
	private void init(){
	}

	private TextView createLabel(String text, int size){
		TextView textView = new TextView(ctx);
        textView.setText(text);
        // setTextSize with a plain number is read as sp.
        textView.setTextSize(size);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        return textView;
	}
	private TextView createHLabel(String text, int size, float w){
		TextView textView = createLabel(text, size);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,w));
        return textView;
	}
	private TextView createVLabel(String text, int size, float w){
		TextView textView = createLabel(text, size);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,w));
        return textView;
	}

}
