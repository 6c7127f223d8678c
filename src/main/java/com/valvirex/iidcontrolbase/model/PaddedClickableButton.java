package com.valvirex.iidcontrolbase.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

/**
 * Radio button that draws a state-aware image, inset by its own padding, and that can be unchecked
 * by tapping again.
 */
public class PaddedClickableButton extends RadioButton
{
	private Drawable theImage;
	private Context theContext;

    private int imagePaddingLeft;
    private int imagePaddingTop;
   	private int imagePaddingRight;
   	private int imagePaddingBottom;
  
	public PaddedClickableButton(Context context) 
	{
		super(context);
		theContext = context;
		
		// placeholder colors until a background resource is set
		this.setBackgroundColor(Color.RED); 
		theImage = new ColorDrawable(Color.YELLOW);
		
		// set all image paddings to 0 by default
		imagePaddingLeft = imagePaddingTop = imagePaddingRight = imagePaddingBottom = 0;
		
    }
	
	@Override
	public void setBackgroundResource(int resid) 
	{
		// Clears the real background so that onDraw draws the resource instead, where the padding
		// applies. Id 0 clears the image as well.
		super.setBackgroundResource(0);
	    theImage = resid == 0 ? new ColorDrawable(Color.TRANSPARENT) : theContext.getResources().getDrawable(resid);
	    // Hides the default radio indicator.
	    setButtonDrawable(android.R.color.transparent);
	}
	
	@Override
	protected void drawableStateChanged() 
	{
		super.drawableStateChanged();
	    if (theImage != null) 
	    {
	    	// Clears the previous state first, so an unchecked, unpressed button shows the default
	    	// image.
	    	final int[] state = new int[] {};
			theImage.setState(state);
			if (isChecked()) 
			{
				if (isPressed()) 
				{
	                final int[] pressedChecked = new int[] {android.R.attr.state_checked, android.R.attr.state_pressed};
					theImage.setState(pressedChecked);
	            } 
				else 
				{
	                final int[] checked = new int[] {android.R.attr.state_checked};
					theImage.setState(checked);
	            }
	        } 
			else if (isPressed()) 
			{
	            final int[] pressed = new int[] {android.R.attr.state_pressed};
				theImage.setState(pressed);
	        }
	        invalidate();
	    }
	}

    /**
     * Change the padding of the image
     * @param left The amount, in pixels, to pad on the left
     * @param top The amount, in pixels, to pad on the top
     * @param right The amount, in pixels, to pad on the right
     * @param bottom The amount, in pixels, to pad on the bottom
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        imagePaddingLeft = left;
        imagePaddingTop = top;
        imagePaddingRight = right;
        imagePaddingBottom = bottom;
    }
    
    @Override
    public void toggle() {
        // Unlike a plain RadioButton, a checked button unchecks when tapped.
        setChecked(!isChecked());
    }
    
    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) 
    {
        // Example: a 100x50 canvas with padding 10,5,10,5 gives bounds (10,5)-(90,45).
        theImage.setBounds(new Rect(
                imagePaddingLeft,
                imagePaddingTop,
                canvas.getWidth() - imagePaddingRight,
                canvas.getHeight() - imagePaddingBottom));
        theImage.draw(canvas);
        // The image is drawn first so the text lands on top of it.
        super.onDraw(canvas);
    }

}
