/*
 * Cycles the button through four engine maps. Touch-down shows the pressed drawable for the
 * current map and advances the index. Touch-up sends the index through GapProtocolModel and
 * redraws. Cancel steps the index back without sending anything. The canChangeImage flag is shared
 * with setState and blocks outside updates while a press is in progress; the display mode picks
 * light or normal drawables.
 */
package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class MapSwitchButton extends Button {

	int state = 0;
	/**
	 * Starts false and is false during every press, so setState is ignored until the first touch
	 * ends and while a finger is down.
	 */
	boolean canChangeImage;
	public int getState() {
		return state;
	}

	public void setState(int state) {
		if (canChangeImage) {
			this.state = state;
			setImage();
		}
	}
	//Increments the map state, wrapping around after the fourth map
	private void incrementState()
	{
		// Example: 3 + 1 = 4, then 4 % 4 = 0; the max only matters for a negative state, since
		// Java's % keeps the sign (-3 becomes -2, clamped to 0).
		state=state+1;
		state%=4;
		state=Math.max(state, 0);
	}
	//Sends the new maps state to the engine
	public void sendNewState()
	{
		GapProtocolModel.sendEngineMapIndex(state);
	}
	public MapSwitchButton(Context context) {
		super(context);
		init();
	}

	private void init()
	{
		//Sets the image and sets the TouchListener of the button
		setImage();
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					canChangeImage = false;
					// Runs before incrementState, so the pushed image belongs to the map that was
					// active at touch-down.
					setPressedImg();
					incrementState();
					break;
				case MotionEvent.ACTION_UP:
					canChangeImage = true;
					// The engine receives the index only on release; a cancelled gesture never
					// sends it.
					sendNewState();
					setImage();
					break;
				case MotionEvent.ACTION_CANCEL:
					// The gesture was taken away, so step back to the map shown before the touch.
					canChangeImage = true;
					// Adding 3 modulo 4 subtracts 1 without going negative: 0 becomes 3, undoing
					// the touch-down step from 3 to 0.
					state = (state + 3) % 4;
					setImage();
					break;
				}
				// Returning true for ACTION_DOWN is what lets the view receive the later UP or
				// CANCEL of the same gesture.
				return true;
			}
		});

	}

	private void setImage() {
		boolean enabled = GlobalFunctions.useLightDisplayMode();
		if (enabled){
			setImageLight();
		}
		else{
			setImageNormal();
		}
	}

	@SuppressWarnings("deprecation")
	private void setPressedImg() {
		Drawable img;
		switch (state) {
		case 0:
			img = getResources().getDrawable(R.drawable.map_select1_pushed);
			this.setBackground(img);

			break;
		case 1:

			img = getResources().getDrawable(R.drawable.map_select2_pushed);
			this.setBackground(img);

			break;
		case 2:

			img = getResources().getDrawable(R.drawable.map_select3_pushed);
			this.setBackground(img);

			break;
		case 3:

			img = getResources().getDrawable(R.drawable.map_select4_pushed);
			this.setBackground(img);

			break;

		// A state outside 0 to 3 leaves the current background unchanged.
		default:
			break;
		}
	}
	@SuppressWarnings("deprecation")
	private void setImageNormal() {
		Drawable img;
		switch (state) {
		case 0:
			img = getResources().getDrawable(R.drawable.map_select1);
			this.setBackground(img);

			break;
		case 1:

			img = getResources().getDrawable(R.drawable.map_select2);
			this.setBackground(img);

			break;
		case 2:

			img = getResources().getDrawable(R.drawable.map_select3);
			this.setBackground(img);

			break;
		case 3:

			img = getResources().getDrawable(R.drawable.map_select4);
			this.setBackground(img);

			break;

		default:
			break;
		}
	}
	@SuppressWarnings("deprecation")
	private void setImageLight() {
		Drawable img;
		switch (state) {
		case 0:
			img = getResources().getDrawable(R.drawable.map_select1_light);
			this.setBackground(img);

			break;
		case 1:

			img = getResources().getDrawable(R.drawable.map_select2_light);
			this.setBackground(img);

			break;
		case 2:

			img = getResources().getDrawable(R.drawable.map_select3_light);
			this.setBackground(img);

			break;
		case 3:

			img = getResources().getDrawable(R.drawable.map_select4_light);
			this.setBackground(img);

			break;

		default:
			break;
		}


	}
}
