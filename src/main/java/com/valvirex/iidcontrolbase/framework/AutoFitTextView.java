package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.valvirex.iidcontrolbase.data.GSize;

/**
 * Class for AutoFitTextView objects. The class is used for creating a TextView that automatically resizes it's font to fit in its container when drawn.
 */
public class AutoFitTextView extends AppCompatCheckedTextView{

   //The target text size to resize to.
   private float targetTextSize;

   //The maximum and minimum text sizes.
   private int maxTextSize;
   private int minTextSize;

   /**
    * Constructor for no attributes.
    *
    * @param context The context to create the object on.
    */
   public AutoFitTextView(Context context){
      super(context);
      // Only this constructor applies the main font.
      setTypeface(GlobalFunctions.getMainFont(context));
      init();
   }

   /**
    * Constructor for attributes.
    *
    * @param context The context to create the object on.
    * @param attrs   The AttributeSet to apply to the object.
    */
   public AutoFitTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   /**
    * Gets the target size for the text in the view.
    * @return The target size for this text view.
    */
   public float getTargetTextSize(){
      return this.targetTextSize;
   }

   /**
    * Simple initialization method for the AutoFitTextView.
    * Sets the default text size and the minimum and maximum text sizes.
    */
   private void init(){
      int defaultText = 500;
      this.setTextSize(defaultText);
      this.maxTextSize = defaultText;
      this.minTextSize = 30;
      // setMinTextSize also triggers resizeText, which returns early while the view has no size
      // yet.
      this.setMinTextSize(minTextSize);
      this.setMaxTextSize(maxTextSize);
   }

   /**
    * Resize the text to fit in this view, using the view's size minus its padding.
    */
   private void resizeText(){
      // The fitting area excludes padding on all four sides.
      int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
      int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
      this.resizeText(widthLimit, heightLimit);
   }

   /**
    * Resize the text to fit in the given width and height.
    *
    * @param widthLimit  The width that the text is allowed to be.
    * @param heightLimit The height that the text is allowed to be.
    */
   private void resizeText(int widthLimit, int heightLimit){
      CharSequence text = getText();
      // Nothing is fitted until there is text and the view has a positive inner size.
      if(text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0) return;
      // Measure what is actually displayed, not the raw text.
      if(getTransformationMethod() != null) text = getTransformationMethod().getTransformation(text, this);

      //First resize to the maximum dimensions
      setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);

      int textWidth = 0, textOffset = 0;
      int numLines;
      Rect bounds = new Rect();
      // Each "\n" line is measured separately, and only the widest decides the width ratio.
      String[] lines = text.toString().split("\n");
      numLines = lines.length;
      //Loop through each of the lines to determine which one is the largest out of the text lines.
      for(String line : lines){
         getPaint().getTextBounds(line, 0, line.length(), bounds);
         //Check if this line is the longest text line
         if(textWidth < bounds.width()){
            textWidth = bounds.width();
            // The widest line's left offset is counted on both sides of the text.
            textOffset = bounds.left;
         }
      }

      //Find the target size for the text, given the height and width of the view, and the height and width of the text.
      //First the target size is found by determining how much of the view the text currently takes up, and scaling it up to the maximum it should take up (x% or y%, whichever is less).
      targetTextSize = (int)((float)widthLimit / (textWidth + (2 * textOffset)) * getTextSize());         //Then account for the text offset from the left and right bounds
      float totalTargetHeight = targetTextSize * numLines;                                                              //then get the total text height
      int totalTextHeight = 80 * heightLimit / 100;                                                                     //then get the target total height
      // Lines may use 80% of the height. E.g. heightLimit 300 with 2 lines gives 240 / 2 = 120,
      // and the integer division drops any remainder.
      if(totalTargetHeight > totalTextHeight) targetTextSize = totalTextHeight / numLines;

      //Finally make the text 90% the target size, to make sure that the entire text box fits in the visable size.
      setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minTextSize, targetTextSize * 90 / 100));

      // Kept equal to the size just applied, e.g. 120 becomes 108, which is what getTargetTextSize
      // returns.
      targetTextSize = Math.max(minTextSize, (float)(targetTextSize * 0.9));

      // Change the text's display constants
      setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      setGravity(Gravity.CENTER);
      // No extra spacing, so line height stays close to the per-line size assumed above.
      setLineSpacing(0, 1);

      //If there's only one line to calculate for, calculate correctly that way instead.
      if(lines.length == 1){
         getPaint().getTextBounds(text.toString(), 0, text.toString().length(), bounds);
         // Estimate wrapped lines as ceil(width / limit). E.g. 900 / 400 gives 3 lines, and 3 × 40
         // = 120 < 300 allows wrapping; otherwise one line is shown, ellipsized in the middle.
         if(Math.ceil((double)bounds.width() / widthLimit) * bounds.height() < heightLimit) setMaxLines(100);
         else{
            setMaxLines(1);
            setEllipsize(TextUtils.TruncateAt.MIDDLE);
         }
      }
   }

   /**
    * Determines the correct size for a single-lined text in a text view.
    *
    * @param text  The text to resize.
    * @param bound The bounds to resize to given a width and a height.
    * @param paint The paint object to resize.
    */
   public static void resizeSingleLineText(String text, GSize bound, Paint paint){
      //If there is no text to resize or the bounds are either 0 or less for the width or height, simply return.
      if(text == null || text.length() == 0 || bound.height <= 0 || bound.width <= 0) return;

      //Get the current bounds of the text.
      Rect textSize = new Rect();
      // The given paint is changed in place and only ever shrunk, width first and then height.
      // Bounds are re-measured so the height check sees the narrowed text, e.g. 300 wide in a 150
      // bound halves the size.
      paint.getTextBounds(text, 0, text.length(), textSize);

      //First resize the text based on the width bounds.
      if(textSize.width() > bound.width){
         //Resize the text paint.
         paint.setTextSize((paint.getTextSize() * bound.width / textSize.width()));

         //Update the bounds.
         paint.getTextBounds(text, 0, text.length(), textSize);
      }

      //Resize the text based on the height bounds.
      if(textSize.height() > bound.height){
         //Resize the text paint.
         paint.setTextSize((paint.getTextSize() * bound.height / textSize.height()));

         //Update the bounds.
         paint.getTextBounds(text, 0, text.length(), textSize);
      }
   }

   /**
    * Function called when the text in the text view is changed.
    *
    * @param text   The text that has changed.
    * @param start  The start index of the changed text.
    * @param before The length of the replaced text.
    * @param after  The length of the new text.
    */
   @Override
   protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
      // Every text change re-fits the size.
      this.resizeText();
   }

   /**
    * Function called when the size of the AutoFitTextView is changed.
    *
    * @param w    The width of the view.
    * @param h    The height of the view.
    * @param oldW The old width of the view.
    * @param oldH The old height of the view.
    */
   @Override
   protected void onSizeChanged(int w, int h, int oldW, int oldH) {
      // Only a real size change triggers a re-fit.
      if(w != oldW || h != oldH) this.resizeText();
   }

   /**
    * Sets the minimum text size of the text view and resizes the text.
    * @param size The minimum size, in pixels.
    */
   public void setMinTextSize(int size){
      this.minTextSize = size;
      this.resizeText();
   }
   /**
    * Sets the maximum text size of the text view.
    * @param size The maximum size, in pixels.
    */
   public void setMaxTextSize(int size){
      // Unlike the minimum, this does not re-fit and takes effect on the next resize.
      this.maxTextSize = size;
   }
}
