/*
 * Shows one image per live tune from the shared tune pack and lets the user step between tunes by
 * flinging the image, tapping the side arrows, or through a TUNING_SWITCH car event. Each change
 * slides the old image out and the new one in. selectedIndex is the state every path shares: the
 * switch methods move it with wrap-around, skipping tunes whose isShown is false, then call
 * animateLeft or animateRight. Their end callbacks load the settled image and refresh the default
 * button label. Accept and cancel both broadcast TUNING_END; cancel also sets the index to -1
 * first.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

/**
 * Slider view that chooses live tuning levels on mapping devices 
 */
public class LiveTuningChooserView extends LinearLayout implements CarDataListener{

	/**
	 * Also cast to BaseActivity in the constructor, so this view can only be built from a
	 * BaseActivity.
	 */
	private final Context ctx;

	/**
	 * Root vertical layout built in init; setSelectedIndex finds the buttons and bars inside it by
	 * child position, not by reference.
	 */
	private View mainView;
	private final BaseActivity baseActivity;
	private GestureDetector mDetector;
	/**
	 * Back layer of the image frame that holds the incoming tune during a transition; it sits
	 * under jukeboxImage because it is added to the frame first.
	 */
	private ImageView transitioningJukeboxImage;

	/**
	 * The four transition sets are built once in createAnimations and reused for every switch.
	 */
	private AnimationSet leaveLeftAnim;
	private AnimationSet leaveRightAnim;
	private AnimationSet enterFromLeftAnim;
	private AnimationSet enterFromRightAnim;
	private ImageView jukeboxImage;
	private Button saveDefaultButton;

	/**
	 * Position of the shown tune in the pack's tune list, or -1 after cancel; only
	 * setSelectedIndex and notifyCar check it against the list size.
	 */
	private int selectedIndex;
	
	
	
	/**
	 * @return The index of the map currently showing (0 = L0)
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	
	/**
	 * Set the selected index
	 * @param selectedIndex    The index of the level to show
	 */
	public void setSelectedIndex(int selectedIndex) {
		// The index is stored even when it is out of range or no pack exists; only the image
		// update below is guarded.
		this.selectedIndex = selectedIndex;
		
		LiveTunePack tunePack = CarDataModel.getSharedInstance().getTunePack();
		
		if (tunePack != null){
			// Set image if applicable
			if (selectedIndex >= 0 && selectedIndex < tunePack.getPackTunes().size()){
				LiveTune tune = tunePack.getPackTunes().get(selectedIndex);
				
				// Passes false for the settled image, while the animations pass true for the
				// incoming one.
				jukeboxImage.setImageDrawable(tune.getImage(ctx, false));
			}
			
			// If there is only one tune, hide the accept button, the arrows and the bottom bar
			if (tunePack.getPackTunes().size() == 1){
				// Children by position: top bar child 2 is the accept button, middle row children
				// 0 and 2 are the arrows, and root child 2 is the bottom bar. Nothing in this
				// class makes them visible again.
				LinearLayout mainLayout = (LinearLayout) mainView;
			
				((LinearLayout)mainLayout.getChildAt(0)).getChildAt(2).setVisibility(View.INVISIBLE);
				((LinearLayout)mainLayout.getChildAt(1)).getChildAt(0).setVisibility(View.INVISIBLE);
				((LinearLayout)mainLayout.getChildAt(1)).getChildAt(2).setVisibility(View.INVISIBLE);
				mainLayout.getChildAt(2).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * Construct a new live tuning chooser view with the supplied context
	 * 
	 * @param ctx Context to construct with
	 */
	public LiveTuningChooserView(Context ctx) {
		super(ctx);

		this.ctx = ctx;
		

		// Throws ClassCastException if the context is not a BaseActivity.
		this.baseActivity = (BaseActivity)ctx;

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.TRANSPARENT);

		// A clickable view consumes touches in its own touch handling, so touches on this overlay
		// do not fall through to views behind it.
		setClickable(true);
		setFocusable(true);
		
		// init registers this view for car events and builds the layout, which sets mainView and
		// jukeboxImage before anyone can call setSelectedIndex.
		init();
	}

	
	/**
	 * Forwards touches on the jukebox image to the gesture detector
	 */
	private final OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// When this returns false, the frame's own touch handling still runs after it.
			return mDetector.onTouchEvent(event);
		}
	};
	
	
	/**
	 * Setup UI components of the view
	 */
	private void init(){
		// From here on, notifyCar receives every CarDataModel event.
		CarDataModel.getSharedInstance().addListener(this);
		
		mDetector = new GestureDetector(ctx, new GestureDetector.OnGestureListener() {
			@Override public boolean onDown(MotionEvent event) {return false;}
			@Override public void onLongPress(MotionEvent event) {}
			@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
			@Override public void onShowPress(MotionEvent event) {}
			@Override public boolean onSingleTapUp(MotionEvent event) {return false;}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A positive horizontal velocity (a rightward fling) goes to the previous tune.
				// Every other fling goes to the next, including one with zero or only vertical
				// velocity.
				if (velocityX > 0)
					switchToPrevious();
				else
					switchToNext();
				// The result is not used to mark the event handled; the clickable frame already
				// keeps the gesture.
				return false;
			}
		});		
		
		// Sizes are given in dp and converted to pixels for the current screen density.
		final int margin = GlobalFunctions.getDIP(ctx, 10);
		final int height = GlobalFunctions.getDIP(ctx, 74);
		
		// Root layout
		LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(ctx);
		
		// Top Bar
		LinearLayout topLayout = GlobalFunctions.createHorizontalLayout(ctx);
		
		// Cancel button
		ImageView cancelButton = new ImageView(ctx);
		cancelButton.setImageResource(R.drawable.exit_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		cancelButton.setPadding(margin, margin, GlobalFunctions.getDIP(ctx, 30), GlobalFunctions.getDIP(ctx, 20));
		
		View fillerLabel = new View(ctx);

		// Accept button
		ImageView okButton = new ImageView(ctx);
		okButton.setImageResource(R.drawable.checkmark);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike cancel, accept leaves selectedIndex as it is, so whoever handles
				// TUNING_END can read the chosen index.
				CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNING_END);
			}
		});
		
		okButton.setPadding(GlobalFunctions.getDIP(ctx, 30), margin, margin, GlobalFunctions.getDIP(ctx, 20));

		// The order cancel, filler, accept fixes the accept button at child 2; setSelectedIndex
		// depends on that position.
		topLayout.addView(cancelButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 84), height));
		topLayout.addView(fillerLabel, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(ctx, 44), 1.0f));
		topLayout.addView(okButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 84), height));

		// Middle layout
		LinearLayout middleLayout = GlobalFunctions.createHorizontalLayout(ctx);
		{
			// Left Arrow
			LinearLayout leftArrowLayout = GlobalFunctions.createVerticalLayout(ctx);
			View tL1 = new View(ctx);
			ImageView leftArrowImage = new ImageView(ctx);
			leftArrowImage.setBackgroundResource(R.drawable.arrow_left);
			View tL2 = new View(ctx);
			
			leftArrowLayout.addView(tL1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1.0f));
			leftArrowLayout.addView(leftArrowImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), GlobalFunctions.getDIP(ctx, 55)));
			leftArrowLayout.addView(tL2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1.0f));
			
			leftArrowLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The left arrow goes to the next tune with the leftward animation, the same
					// as a leftward fling.
					switchToNext();
				}
			});
			leftArrowLayout.setPadding(0, 0, GlobalFunctions.getDIP(ctx, 35), 0);
			
			// Jukebox image
			FrameLayout jbFrameLayout = new FrameLayout(ctx);
			jukeboxImage = new ImageView(ctx);
			transitioningJukeboxImage = new ImageView(ctx);
			
			// The transitioning image must be added before jukeboxImage so the settled image is
			// drawn on top until the animations move it away.
			jbFrameLayout.addView(transitioningJukeboxImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			jbFrameLayout.addView(jukeboxImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			jbFrameLayout.setOnTouchListener(touchListener);
			// Being clickable, the frame claims ACTION_DOWN even though the detector's onDown
			// returns false. That keeps the rest of the gesture arriving so a fling can be
			// detected.
			jbFrameLayout.setClickable(true);
			
			// Right Arrow
			LinearLayout rightArrowLayout = GlobalFunctions.createVerticalLayout(ctx);
			View tR1 = new View(ctx);
			ImageView rightArrowImage = new ImageView(ctx);
			rightArrowImage.setBackgroundResource(R.drawable.arrow_right);
			View tR2 = new View(ctx);
			
			rightArrowLayout.addView(tR1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1.0f));
			rightArrowLayout.addView(rightArrowImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), GlobalFunctions.getDIP(ctx, 55)));
			rightArrowLayout.addView(tR2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1.0f));
			
			rightArrowLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The right arrow goes to the previous tune with the rightward animation, the
					// same as a rightward fling.
					switchToPrevious();
				}
			});
			rightArrowLayout.setPadding(GlobalFunctions.getDIP(ctx, 35), 0, 0, 0);
			
			// Add views to middle layout
			LinearLayout.LayoutParams leftLPs = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 90), LinearLayout.LayoutParams.MATCH_PARENT);
			leftLPs.setMargins(0, GlobalFunctions.getDIP(ctx, 15), 0, 0);
			LinearLayout.LayoutParams rightLPs = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 90), LinearLayout.LayoutParams.MATCH_PARENT);
			rightLPs.setMargins(0, GlobalFunctions.getDIP(ctx, 15), 0, 0);
			
			// The order left arrow, image frame, right arrow must match the child positions 0 and
			// 2 that setSelectedIndex hides.
			middleLayout.addView(leftArrowLayout, leftLPs);
			middleLayout.addView(jbFrameLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			middleLayout.addView(rightArrowLayout, rightLPs);
		}
		
		// Bottom bar
		LinearLayout bottomLayout = GlobalFunctions.createHorizontalLayout(ctx);

		// Make Default button
		View filler1 = new View(ctx);
		saveDefaultButton = GlobalFunctions.createButton(ctx, getResources().getString(R.string.save_default), ButtonStyle.TEXT);
		saveDefaultButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save as Default");
				// makeDefault runs first so that setDefaultText compares against the updated
				// default. Both index the pack with selectedIndex unchecked, so it must point at a
				// real tune.
				makeDefault();
				setDefaultText();
			}
		});

		// Tune selection button
		ImageView speedAdjustButton = new ImageView(ctx);
		speedAdjustButton.setImageResource(R.drawable.ic_action_settings);
		speedAdjustButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed LV Select");
				
				LiveTuningChooserSelectionFragment newFragment = new LiveTuningChooserSelectionFragment();
				
				Bundle args = new Bundle();
				
				// If we are not a phone, set the proper argument to cause the new fragment to be a slider
				if (baseActivity.getModel() != BaseModel.PHONE){
					// On a phone the bundle is left empty.
					args.putBoolean("inSliderView", true);
				}
				
				newFragment.setArguments(args);
				
				baseActivity.switchFragment(newFragment, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);
			}
		});
		
		speedAdjustButton.setPadding(GlobalFunctions.getDIP(ctx, 20), GlobalFunctions.getDIP(ctx, 0), GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 16));
		
		View filler2 = new View(ctx);
		
		bottomLayout.addView(filler1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60), GlobalFunctions.getDIP(ctx, 44), 1.0f));
		bottomLayout.addView(saveDefaultButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(ctx, 40)));
		bottomLayout.addView(filler2, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(ctx, 44), 1.0f));
		bottomLayout.addView(speedAdjustButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60), GlobalFunctions.getDIP(ctx, 60)));
		
		// Add all UI elements to main layout
		mainLayout.addView(topLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 74)));
		mainLayout.addView(middleLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		mainLayout.addView(bottomLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
				
		addView(mainLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mainView = mainLayout;
		
		// Animations must exist before any switch; a TUNING_SWITCH event can already arrive
		// because the listener was registered at the start of init.
		createAnimations();
	}

	
	/**
	 * Close this view without accepting changes
	 */
	public void cancel(){
		// -1 marks a cancelled choice. The animation end callbacks return early on a negative
		// index, so a transition still running does not look up tune -1.
		selectedIndex = -1;
		
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNING_END);
	}
	
	
	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.model.CarDataListener#notifyCar(com.valvirex.iidcontrolbase.model.CarEvent)
	 */
	@Override
	public void notifyCar(CarEvent event) {
		// Only TUNING_SWITCH is handled; all other events are ignored.
		if (event == CarEvent.TUNING_SWITCH){
			// Switch to special tune
			if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1){
				ValueData jukeboxValueData = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
				
				// The first element of the current value is used as a tune position: with four
				// tunes, a value of 2 picks the third tune. Values outside 0..3 are silently
				// ignored.
				int specialIndex = jukeboxValueData.getCurrentValue().get(0);

				if (specialIndex >= 0 && specialIndex < CarDataModel.getSharedInstance().getTunePack().getPackTunes().size()){
					
					// Unlike the arrow and fling paths, this path also makes the tune current in
					// the pack.
					CarDataModel.getSharedInstance().getTunePack().setCurrentTune(CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(specialIndex));
					
					selectedIndex = specialIndex;
					
					// This always plays the leftward transition, even when specialIndex equals the
					// previous selection.
					switchToSelected();
				}
			} else {
				switchToNext();
			}
		}
	}


	/**
	 * Save the currently selected level as default
	 */
	private void makeDefault(){
		LiveTunePack tunePack = CarDataModel.getSharedInstance().getTunePack();
		
		// Tunes are compared by reference, and the config is only sent when the default actually
		// changes, so pressing the button twice sends it once.
		if (tunePack.getPackTunes().get(selectedIndex) != tunePack.getDefaultTune()){
			tunePack.setDefaultTune(tunePack.getPackTunes().get(selectedIndex));
			tunePack.setDefaultIndex(selectedIndex);
			
			GapProtocolModel.sendLiveTunesConfig(tunePack);
		}
	}
	
	
	/**
	 * Set the content of the save as default button based on which level is currently selected
	 */
	public void setDefaultText(){
		LiveTunePack tunePack = CarDataModel.getSharedInstance().getTunePack();
		
		// Reference comparison against the pack's default tune object picks the label.
		if (tunePack.getPackTunes().get(selectedIndex) == tunePack.getDefaultTune()){
			saveDefaultButton.setText(getResources().getString(R.string.default_title));
		} else {
			saveDefaultButton.setText(getResources().getString(R.string.save_default));
		}
	}

	
	/**
	 * Switch to the previous enabled key
	 */
	private void switchToPrevious(){
		// Walks backwards with wrap-around until it reaches a tune whose isShown is true; the loop
		// ends only when such a tune exists. Example with four tunes, index 0 and tune 3 hidden: 0
		// becomes -1, wraps to 3 (hidden), then 2 (shown), and animates right. From -1 after
		// cancel, the first step gives -2, which wraps to the last tune.
		int curSelected = selectedIndex;
		boolean found = false;
		
		while (!found){
			selectedIndex--;

			if (selectedIndex < 0)
				selectedIndex = CarDataModel.getSharedInstance().getTunePack().getPackTunes().size() - 1;
			
			if (CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex).isShown()){
				found = true;
			}
		}
		
		// When the current tune is the only shown one, the walk returns to it and no animation
		// plays.
		if (curSelected != selectedIndex)
			animateRight();
	}
	
	// Switch to the next enabled key
	private void switchToNext(){
		// Walks forward with wrap-around to the next shown tune. From -1 after cancel it starts at
		// 0; from the last tune it wraps to 0.
		int curSelected = selectedIndex;
		boolean found = false;
		
		while (!found){
			selectedIndex++;

			if (selectedIndex >= CarDataModel.getSharedInstance().getTunePack().getPackTunes().size())
				selectedIndex = 0;
			
			if (CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex).isShown()){
				found = true;
			}
		}
		
		if (curSelected != selectedIndex)
			animateLeft();
	}
	
	/**
	 * Used after notifyCar has already set selectedIndex; it plays the leftward transition to that
	 * tune.
	 */
	private void switchToSelected(){
		animateLeft();
	}

	private void createAnimations(){
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
		
		// Scales between half and full size around the image centre.
		ScaleAnimation scaleIn = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

		// Starts half the parent's width to the left and ends in place; only the horizontal
		// position moves.
		TranslateAnimation slideInFromLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f);
		TranslateAnimation slideInFromRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.5f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f);
		TranslateAnimation slideOutToLeft = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f);
		TranslateAnimation slideOutToRight = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.5f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f);
		
		// Passing true shares the set's linear interpolator with its children. The 200 ms duration
		// set here applies to the alpha, scale and slide it contains.
		enterFromLeftAnim = new AnimationSet(true);
		enterFromLeftAnim.setFillEnabled(true);
		enterFromLeftAnim.setInterpolator(new LinearInterpolator());
		enterFromLeftAnim.setDuration(200);
		enterFromLeftAnim.addAnimation(alphaIn);
		enterFromLeftAnim.addAnimation(scaleIn);
		enterFromLeftAnim.addAnimation(slideInFromLeft);

		enterFromRightAnim = new AnimationSet(true);
		enterFromRightAnim.setFillEnabled(true);
		enterFromRightAnim.setInterpolator(new LinearInterpolator());
		enterFromRightAnim.setDuration(200);
		enterFromRightAnim.addAnimation(alphaIn);
		enterFromRightAnim.addAnimation(scaleIn);
		enterFromRightAnim.addAnimation(slideInFromRight);

		leaveLeftAnim = new AnimationSet(true);
		leaveLeftAnim.setFillEnabled(true);
		leaveLeftAnim.setInterpolator(new LinearInterpolator());
		leaveLeftAnim.setDuration(200);
		leaveLeftAnim.addAnimation(alphaOut);
		leaveLeftAnim.addAnimation(scaleOut);
		leaveLeftAnim.addAnimation(slideOutToLeft);

		leaveRightAnim = new AnimationSet(true);
		leaveRightAnim.setFillEnabled(true);
		leaveRightAnim.setInterpolator(new LinearInterpolator());
		leaveRightAnim.setDuration(200);
		leaveRightAnim.addAnimation(alphaOut);
		leaveRightAnim.addAnimation(scaleOut);
		leaveRightAnim.addAnimation(slideOutToRight);
	}
	
	private void animateLeft(){
		// The incoming tune goes into the back layer and enters from the right while the current
		// image leaves to the left.
		LiveTune newJukebox = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
		
		transitioningJukeboxImage.setImageDrawable(newJukebox.getImage(ctx, true));
		jukeboxImage.startAnimation(leaveLeftAnim);
		transitioningJukeboxImage.startAnimation(enterFromRightAnim);
		
		// The listener is replaced on every call, so only the latest switch's callback runs when
		// the entering animation ends.
		enterFromRightAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// selectedIndex is read when the animation ends rather than when it starts. A
				// cancel in the meantime makes it return early, and a newer switch shows the newer
				// tune.
				if (selectedIndex < 0)
					return;
				LiveTune newJukebox = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);

				// Moves the settled image onto the front view, then freeImage is called on the
				// tune, then the default label is refreshed for the new index.
				jukeboxImage.setImageDrawable(newJukebox.getImage(ctx, false));
				newJukebox.freeImage();

				setDefaultText();
			}
		});
	}
	private void animateRight(){
		// Mirror of animateLeft: the current image leaves to the right and the incoming tune
		// enters from the left.
		LiveTune newJukebox = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
		
		transitioningJukeboxImage.setImageDrawable(newJukebox.getImage(ctx, true));
		jukeboxImage.startAnimation(leaveRightAnim);
		transitioningJukeboxImage.startAnimation(enterFromLeftAnim);
		
		enterFromLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Same guard as in animateLeft: after a cancel the index is -1 and no tune is
				// looked up.
				if (selectedIndex < 0)
					return;
				LiveTune newJukebox = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);

				jukeboxImage.setImageDrawable(newJukebox.getImage(ctx, false));
				newJukebox.freeImage();
				
				setDefaultText();
			}
		});
	}
}
