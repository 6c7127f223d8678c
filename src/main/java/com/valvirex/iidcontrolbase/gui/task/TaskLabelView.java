/*
 * Shows a task label as one TextView inside a ScrollView, so long text can scroll. The text,
 * colour, size, alpha, enabled state and visibility setters pass their values on to the inner
 * label. The view also holds a TaskLabelData, and getVar creates that data's TaskVariableData the
 * first time it is asked for.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

import java.io.File;

public class TaskLabelView extends ScrollView implements TaskViewInterface {
	private final Context ctx;
	private final TextView textview;
	/**
	 * Starts true and changes only through setVisible, not through calls to setVisibility made
	 * elsewhere.
	 */
	private boolean isVisible = true;
	private TaskLabelData data;
	
	public TaskLabelView(Context context)
	{
		super(context);
		ctx = context;
		
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); 
        // Stretches the label to at least the viewport height, so short text still fills the area
        // the view takes in its parent.
        this.setFillViewport(true); 
        this.setPadding(0, 0, 0, 0); 

		textview = GlobalFunctions.createLabel(context,"", LabelStyle.STANDARD);
        textview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));  
		

		this.addView(textview);
		
		this.requestLayout();
		this.invalidate();
	}
	
	public TextView getTextView() {
		return this.textview;
	}

	public TaskLabelData getData() {
		return data;	
	}

	public void setData(TaskLabelData d) {
		data = d;		
	}

	public void setText(String t) {
		textview.setText(t);
	}

	/**
	 * Uses the name as the label's text, which replaces any text set earlier with setText.
	 */
	@Override
	public void setName(String n) {
		textview.setText(n);
		this.requestLayout();
	}

	/**
	 * Colours both the label and the scroll container, so any space the label does not cover gets
	 * the same colour.
	 */
	public void setBackgroundColor(int c) {
		textview.setBackgroundColor(c);
		super.setBackgroundColor(c);
	}

	public void setTextColor(int c) {
		textview.setTextColor(c);
	}

	public void setTextSize(int size) {
		textview.setTextSize(size);
		this.requestLayout();		
	}
		
	private void setFont() {
		Typeface font = GlobalFunctions.getMainFont(ctx);
		textview.setTypeface(font);
	}

	public void setBackground(File background) {
	}

	public void setVisible(int visibility) {
		// INVISIBLE and GONE both make isVisible false; the value goes to both the label and the
		// container.
		isVisible = (visibility==View.VISIBLE);
		textview.setVisibility(visibility);
		super.setVisibility(visibility);
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void varUpdated(TaskVariableData s) {
	}

	@Override
	public void setViewAlpha(int alpha) {
		// The alpha is a percentage, so 50 becomes 0.5f.
		textview.setAlpha(alpha/100f);
	}

	@Override
	public void setEnabled(boolean b) {
		textview.setEnabled(b);
	}

	@Override
	public TaskVariableData getVar() {
		// setData must have been called first, because data is read here; a missing variable is
		// created and stored on the data, so later calls return the same object.
		if (data.getVar()==null) {
			TaskVariableData newv = new TaskVariableData();
			data.setVar(newv);
		}
		return data.getVar();
	}
}
