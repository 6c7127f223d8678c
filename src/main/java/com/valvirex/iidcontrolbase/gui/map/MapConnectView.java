package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

/**
 * View that connects to a mapping device
 */
public class MapConnectView extends LinearLayout{
	private final TextView statusLabel;
	
	private final FrameLayout buttonContainer;
	private final Button connectButton;

	
	/**
	 * Set the status text
	 * @param text  Text to set to
	 */
	public void setStatusText(String text){
		statusLabel.setText(text);
	}
	
	
	/**
	 * Construct a new connecting map view with the supplied context
	 * 
	 * @param context Context to construct with
	 */
	public MapConnectView(Context context) {
		super(context);
		
		// Created before any layout so that setStatusText can be called as soon as the view
		// exists.
		statusLabel = GlobalFunctions.createLabel(context, "", LabelStyle.LARGE_CENTERED);
		
		setOrientation(VERTICAL);
	
		// Container for the disconnect button
		buttonContainer = new FrameLayout(context);

		connectButton = GlobalFunctions.createButtonWithImage(context, R.drawable.exit_button);

		// Top padding for the button container
		buttonContainer.setPadding(0, GlobalFunctions.getDIP(context, 50), 0, 0);
		
		connectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping this button disconnects from the device rather than connecting.
				BluetoothControlModel.getSharedInstance().disconnect();
			}
		});
		
		// Set view layout params
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		reLayout();
	}


	/**
	 * Re-layout elements of this view
	 */
	private void reLayout(){
		// Clear all views 
		removeAllViews();
		// Clearing both parents first lets reLayout run more than once without re-adding a view
		// that still has a parent.
		buttonContainer.removeAllViews();
		
		// Add View
		buttonContainer.addView(connectButton, new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getContext(), 60), GlobalFunctions.getDIP(getContext(), 60), Gravity.CENTER));

		// Lay out views accordingly
		addView(buttonContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		
		// Button area, label and the empty spacer below each take a third of the height (weight 1
		// each).
		addView(statusLabel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		
		addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		
		requestLayout();
	}
}
