/*
 * Lays out one group of equally sized square buttons in a row or column, with an optional title
 * strip at the top and an optional separator line at its leading edge. The parent bar assigns
 * layout options, padding and an offset before layout, and getRequiredSize and getFullSize report
 * the space this section needs from those values. onLayout places the title, separator and buttons
 * inside the section. A highlighted index dims the other buttons, and the next button layout moves
 * a bordered selector frame over the chosen one.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;

import java.util.ArrayList;

/**
 * Section of a segmented bar view
 */
public class SegmentedIconBarSection extends ViewGroup 
{
	private final ArrayList<SegmentedIconBarButton> buttons = new ArrayList<>();
	/**
	 * Transparent rectangle with a 5 dp themed border. It is added as the first child, so it draws
	 * beneath buttons added later, and it takes the frame of the highlighted button in
	 * layoutButtons.
	 */
	private final ImageView selectorView;
	/**
	 * Null until the parent bar sets it; while it is null the size queries return 0 and layout
	 * does nothing.
	 */
	private SegmentedIconBarLayout layoutOptions = null;
	/**
	 * Created once, then added in onLayout only when this section does not start its row.
	 */
	private View separator = null;
	private AutoFitTextView titleLabel;
	
	/**
	 * -1 means no highlight; any other value is used as an index into buttons.
	 */
	private int highlightedButtonIndex;
	
	/**
	 * Extra space on both ends of the button run; the parent bar uses it to spread a row's
	 * leftover length.
	 */
	private int padding;
	/**
	 * Position of this section inside the bar, assigned by the parent while it builds rows.
	 */
	private GPoint offset;
	
	/**
	 * Constructor
	 */
	public SegmentedIconBarSection(Context context)
	{
		super(context);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.TRANSPARENT);
		drawable.setStroke(
				GlobalFunctions.getDIP(context, 5), 
				GlobalFunctions.colorForAttribute(context, R.attr.color_segmented_border));
		
		selectorView = new ImageView(context);
		selectorView.setBackground(drawable);
		selectorView.setVisibility(View.INVISIBLE);
		
		addView(selectorView);
		
		separator = GlobalFunctions.createView(context, ViewStyle.LINE);
		
		highlightedButtonIndex = -1;
		
		padding = 0;
		offset = null;
	}
	
	/**
	 * Get padding
	 */
	public int getPadding() 
	{
		return padding;
	}

	/**
	 * Get the view position offset
	 */
	public GPoint getOffset()
	{
		return offset;
	}

	/**
	 * Set new layout options for this bar
	 */
	public void setLayoutOptions(SegmentedIconBarLayout newLayoutOptions)
	{
		layoutOptions = newLayoutOptions;
	}
	
	/**
	 * Set the title text
	 */
	public void setTitle(String title) 
	{
		// The label is created and added on the first call only; later calls just replace its
		// text.
		if (titleLabel != null) {
			titleLabel.setText(title);
		} else {
			titleLabel = GlobalFunctions.createAutoFitLabel(getContext(), title, LabelStyle.STANDARD);
			
			addView(titleLabel);
		}
	}

	/**
	 * Set highlighted button
	 */
	public void setHighlightedButtonIndex(int index)
	{
		// A non-negative index sets every button to 40% opacity and then restores the chosen one,
		// while -1 restores all of them and hides the selector. An out-of-range index throws from
		// buttons.get. The selector frame moves only on the next layoutButtons.
		highlightedButtonIndex = index;
		
		for (SegmentedIconBarButton button : buttons) {
			if (index != -1) {
				button.setAlpha(0.4F);
			} else {
				button.setAlpha(1F);
			}
		}
		
		if (index != -1) {
			SegmentedIconBarButton button = buttons.get(index);
			button.setAlpha(1F);
			
			selectorView.setVisibility(View.VISIBLE);
		} else {
			selectorView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Set padding
	 */
	public void setPadding(int newPadding)
	{
		padding = newPadding;
	}

	/**
	 * Set the view position offset
	 */
	public void setOffset(GPoint newOffset)
	{
		offset = newOffset;
	}
	
	/**
	 * Get required size for the current layout
	 */
	public int getRequiredSize()
	{
		if (layoutOptions == null) {
			return 0;
		}
		
		int size = 0;
		
		// Each button takes exactly minButtonSize along the bar, so 3 buttons at 48 px need 144.
		for (int i = 0; i < buttons.size(); i++) {
			size += layoutOptions.getMinButtonSize();
		}
		
		return size;
	}
	
	/**
	 * Get full size of the section
	 */
	public int getFullSize()
	{
		if (layoutOptions == null) {
			return 0;
		}
		
		// Adds padding at both ends, plus 30 dp for the title in vertical mode; for example 144 +
		// 2 × 10 + 30 dp.
		return getRequiredSize() + 
				padding * 2 +
				GlobalFunctions.getDIP(getContext(), layoutOptions.isVertical() ? 30 : 0);
	}
	
	/**
	 * Add new button
	 */
	public void addButton(SegmentedIconBarButton button) 
	{
		buttons.add(button);
		
		addView(button);
	}
	
	/**
	 * Get buttons
	 */
	public ArrayList<SegmentedIconBarButton> getButtons() 
	{
		return buttons;
	}
	
	/**
	 * Called when layout updates
	 */
	public void onLayoutUpdate()
	{
	}
	
	@Override
	public void invalidate()
	{
		super.invalidate();
		
		// Reruns the subclass hook and button placement, so a highlight change moves the selector
		// without a full layout pass.
		onLayoutUpdate();
		
		layoutButtons();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		if (layoutOptions == null) {
			return;
		}
	
		// The separator must be detached from any parent before it can be added again, because
		// addView rejects a view that already has a parent.
		if (separator != null && separator.getParent() != null) {
			((ViewGroup) separator.getParent()).removeView(separator);
		}
		
		removeView(separator);
		
		// Only sections offset away from the start of their row (x > 0 horizontally, y > 0
		// vertically) get a leading line, so the first section in each row has none.
		if ((layoutOptions.hasSectionSeparators()) &&
			((
				!layoutOptions.isVertical() && 
				offset.x > 0
			) ||
			(
				layoutOptions.isVertical() && 
				offset.y > 0
			))) {
			addView(separator);
			
			float width;
			float height;
			
			if (layoutOptions.isVertical()) {
				width = layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(getContext(), 10);
				height = GlobalFunctions.getDIP(getContext(), 1);
			} else {
				width = GlobalFunctions.getDIP(getContext(), 1);
				height = layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(getContext(), 30);
			}
			
			separator.layout(0, 0, (int) width, (int) height);
		}
		
		if (titleLabel != null) {
			// The title sits 5 dp in and is 24 dp tall at the top, and buttons start at 26 dp to
			// clear it. In horizontal mode its right edge spans the buttons plus padding, minus 10
			// dp.
			float x = GlobalFunctions.getDIP(getContext(), 5);
			float y = 0;
			
			float width;
			float height = GlobalFunctions.getDIP(getContext(), 24);
			
			if (layoutOptions.isVertical()) {
				y += padding;
				
				width = x + layoutOptions.getMinButtonSize();
			} else {
				width = x + getRequiredSize() + padding * 2 - GlobalFunctions.getDIP(getContext(), 10);
			}
			
			titleLabel.layout((int) x, (int) y, (int) width, (int) (y + height));
		}
		
		layoutButtons();
	}
	
	/**
	 * Layout buttons
	 */
	private void layoutButtons()
	{
		if (layoutOptions == null) {
			return;
		}
		
		int cnt = 0;
		
		for (SegmentedIconBarButton button : buttons) {
			float x = 0;
			float y = 0;

			// Vertical buttons stack downward, 5 dp from the left; horizontal ones sit side by
			// side after the leading padding. For example, with padding 10 and size 48, horizontal
			// button 2 spans x from 106 to 154.
			if (layoutOptions.isVertical()) {
				x += GlobalFunctions.getDIP(getContext(), 5);
				y += layoutOptions.getMinButtonSize() * cnt + GlobalFunctions.getDIP(getContext(), 26) + padding;
			} else {
				x += padding + layoutOptions.getMinButtonSize() * cnt;
				y += GlobalFunctions.getDIP(getContext(), 26);
			}

			float width = x + layoutOptions.getMinButtonSize();
			float height = y + layoutOptions.getMinButtonSize();

			button.layout((int) x, (int) y, (int) width, (int) height);
			
			// The selector gets exactly the highlighted button's frame.
			if (highlightedButtonIndex == cnt) {
				selectorView.layout((int) x, (int) y, (int) width, (int) height);
			}

			cnt++;
		}
	}
	
}
