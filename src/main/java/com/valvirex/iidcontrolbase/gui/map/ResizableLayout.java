/*
 * A panel whose width the user can drag while it is horizontal; it flips sides when dragged past
 * the middle of its parent. Its width and side are read from and saved to the "map_preferences"
 * shared preferences. onInterceptTouchEvent forwards every event to onTouchEvent. A press returns
 * false so children still receive it, and the first move returns true, which takes the rest of the
 * gesture from the children. The listener is told when a move starts, when the panel switches side
 * and when the move ends.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class ResizableLayout extends LinearLayout {

	ResizableLayoutListener listener;
	public ResizableLayout(Context ctx, int orientation, ResizableLayoutListener listener){
		super(ctx);
		this.listener = listener;
		init(orientation);
	}
	@Override
	public void setOrientation(int orientation){
		super.setOrientation(orientation);
		if(orientation == LinearLayout.HORIZONTAL){
			// Falls back to 250dp when no width has been saved yet. The vertical branch ignores
			// the saved width and uses a fixed 170dp height.
			int width = this.getContext().getApplicationContext().getSharedPreferences("map_preferences",Context.MODE_PRIVATE).getInt("cluster_width", GlobalFunctions.getDIP(getContext(), 250));
			this.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.MATCH_PARENT));
		}else{
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getContext(), 170)));
		}
	}
	boolean left;
	private void changeSide(){
		left = !left;
		if(left){
			this.setGravity(Gravity.LEFT);
			listener.notifyEvent(ResizableLayoutEvent.SWITCH_TO_LEFT);
		}else{
			this.setGravity(Gravity.RIGHT);
			listener.notifyEvent(ResizableLayoutEvent.SWITCH_TO_RIGHT);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Because a move returns true, the parent takes over the gesture: children get a cancel
		// and later events go straight to onTouchEvent.
		return onTouchEvent(event);
	}
	
	
	private void init(int orientation){
		// The saved side is loaded before setOrientation and before any drag.
		left = this.getContext().getApplicationContext().getSharedPreferences("map_preferences",Context.MODE_PRIVATE).getBoolean("cluster_on_left", false);
		this.setOrientation(orientation);
		started = false;
	}
	
	float mid;
	boolean started;
	float xPos, yPos;
	int initailWidth, initailHeight;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In vertical orientation nothing is resized. Returning true here also makes the intercept
		// claim every touch from the children.
		if(this.getOrientation() != LinearLayout.HORIZONTAL){
			return true;
		}
		
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            // mid is half the parent's width, the width at which the panel switches sides.
	            mid = ((View)getParent()).getWidth()/2;
	        	xPos = event.getRawX();
	        	yPos = event.getY();
	        	initailWidth = this.getWidth();
	        	initailHeight = this.getHeight();
	        	
	            return false;
	        case MotionEvent.ACTION_MOVE:
	        	if(!started){
	        		started = true;
	        		listener.notifyEvent(ResizableLayoutEvent.MOVE_STARTED);
	        	}
	        	if(this.getOrientation() == LinearLayout.HORIZONTAL){
		        	// Dragging towards the centre widens the layout
		        	int dx = (int) (left ? event.getRawX()-xPos:xPos-event.getRawX());
		        	// Example: a left-side panel 300 px wide dragged 50 px right gets dx = 50 and
		        	// becomes 350 px. Drags that would shrink it below 200dp are ignored but still
		        	// consumed.
		        	if(initailWidth + dx < GlobalFunctions.getDIP(getContext(), 200)){
		        		return true;
		        	}
		        	
		        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									initailWidth + dx, LayoutParams.MATCH_PARENT);
			
		        	this.setLayoutParams(lp);
		        	// When the width passes mid, the drag origin and base width are reset to the
		        	// current values. Flipping left then reverses the sign of later dx values.
		        	if(initailWidth + dx > mid){
		        		xPos = event.getRawX();
		        		initailWidth = initailWidth + dx;
		        		this.changeSide();
		        	}
		        	
	        	}
	            return true;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	// Resetting started makes the next drag send MOVE_STARTED again. The saved width
	        	// is the last one set in the layout params.
	        	started =false;
	        	this.getContext().getApplicationContext().getSharedPreferences("map_preferences",Context.MODE_PRIVATE).edit()
	            .putInt("cluster_width", this.getLayoutParams().width).commit();
				this.getContext().getApplicationContext().getSharedPreferences("map_preferences",Context.MODE_PRIVATE).edit()
				.putBoolean("cluster_on_left", left).commit();
	        	listener.notifyEvent(ResizableLayoutEvent.MOVE_ENDED);
	            return false;
	    }
	    // Other actions, such as extra pointers, are not consumed.
	    return false;
	}

}
