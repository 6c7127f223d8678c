/*
 * Arranges icon-bar sections into rows, or columns when vertical, starting a new row when the
 * available length runs out. onMeasure groups the visible, non-empty sections into rows, turns
 * each row's leftover length into padding and stores an offset on each section. onLayout then
 * places row separators and each section from those stored values, so it depends on a prior
 * measure pass. All sections share one layout options object owned by this view, and invalidate
 * cascades to every section.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ViewStyle;

import java.util.ArrayList;

/**
 * View with icon actions inside segmented bar
 */
public class SegmentedIconBarView extends ViewGroup
{
	/**
	 * Starts horizontal with section separators enabled; callers adjust it through
	 * getLayoutOptions, and onMeasure hands it to every section.
	 */
	private final SegmentedIconBarLayout layoutOptions;
	
	private final ArrayList<SegmentedIconBarSection> sections;
	/**
	 * Rebuilt on each full measure pass; each inner list holds the sections placed in one row.
	 */
	private final ArrayList<ArrayList<SegmentedIconBarSection>> sectionRows;
	
	/**
	 * Lines created by the last onLayout, kept so the next pass can remove them.
	 */
	private final ArrayList<View> sectionRowSeparators;
	
	/**
	 * Constructor
	 */
	public SegmentedIconBarView(Context context)
	{
		super(context);
		
		setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_background));
		
		layoutOptions = new SegmentedIconBarLayout();
		layoutOptions.setVertical(false);
		layoutOptions.setHasSectionSeparators(true);
		
		sections = new ArrayList<SegmentedIconBarSection>();
		sectionRows = new ArrayList<ArrayList<SegmentedIconBarSection>>();
		
		sectionRowSeparators = new ArrayList<View>();
	}
	
	/**
	 * Layout options
	 */
	public SegmentedIconBarLayout getLayoutOptions()
	{
		return layoutOptions;
	}

	/**
	 * Add section to the view
	 */
	public void addSection(SegmentedIconBarSection section)
	{
		sections.add(section);
		
		addView(section);
	}

	/**
	 * Add section to the view at specified index
	 */
	public void addSection(SegmentedIconBarSection section, int index)
	{
		sections.add(index, section);
		
		addView(section, index);
	}
	
	/**
	 * Remove section from this view
	 */
	public void removeSection(SegmentedIconBarSection section)
	{
		sections.remove(section);
		
		removeView(section);
	}
	
	/**
	 * Get number of rows
	 */
	public int getRowsNumber()
	{
		return sectionRows.size();
	}
	
	@Override
	public void invalidate()
	{
		super.invalidate();
		
		for (SegmentedIconBarSection section : sections) {
			section.invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Wrapping needs a length along the bar's axis and at least one section, so the method
		// returns early and keeps the previous rows.
		if (((width == 0) && !layoutOptions.isVertical()) ||
			((height == 0) && layoutOptions.isVertical()) ||
			(sections.isEmpty())) {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			
			return;
		}
		
		// Sections need the shared options before getRequiredSize, which returns 0 without them.
		for (SegmentedIconBarSection section : sections) {
			section.onLayoutUpdate();
			section.setLayoutOptions(layoutOptions);
		}
		
		sectionRows.clear();
		
		int fullSize = layoutOptions.isVertical() ? height : width;
		
		int sizeLeft = 0;
		
		int cnt = 0;
		int rowStartIndex = 0;
		int sectionCnt = 0;
		
		for (SegmentedIconBarSection section : sections) {
			int size = section.getRequiredSize();
			
			// Hidden or empty sections still advance cnt, so row ranges stay aligned with indices
			// in sections, but they take no space.
			if (section.getVisibility() == View.GONE || size <= 0) {
				cnt++;
				
				continue;
			}
			
			if (layoutOptions.isVertical()) {
				// Vertical sections also reserve 30 dp for their title.
				size += GlobalFunctions.getDIP(getContext(), 30);
			}
			
			boolean exceedsLeftSize = size + sizeLeft > fullSize;

			// A row is only closed once it holds at least one section
			if (exceedsLeftSize && sectionCnt > 0) {
				// The section that overflows opens the next row, since the range end cnt excludes
				// it. Leftover length is split evenly and half goes to each end: length 400, used
				// 300 and 2 sections give 50 each and padding 25.
				int emptySectionsNumber = (fullSize - sizeLeft) / sectionCnt;
				int paddingAssigned = emptySectionsNumber / 2;
				addSectionRowWithRange(rowStartIndex, cnt, paddingAssigned);
				
				rowStartIndex = cnt;
				
				sizeLeft = 0;
				
				sectionCnt = 0;
			}
			
			sizeLeft += size;
			
			cnt++;
			
			sectionCnt++;
		}
		
		// The last row is always added, even when every section was skipped, and that empty row
		// still counts toward the measured thickness.
		int emptySectionsNumber = sectionCnt > 0 ? (fullSize - sizeLeft) / sectionCnt : 0;
		int paddingAssigned = emptySectionsNumber / 2;
		addSectionRowWithRange(rowStartIndex, cnt, paddingAssigned);
		
		// Each row is minButtonSize plus 10 dp thick when vertical or plus 30 dp when horizontal,
		// and this thickness sets the view's size across the bar.
		int requiredSize = sectionRows.size() * (layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(getContext(), layoutOptions.isVertical() ? 10 : 30));
		
		if (layoutOptions.isVertical()) {
			setMeasuredDimension(requiredSize, height);
		} else {
			setMeasuredDimension(width, requiredSize);
		}
	}
	
	/**
	 * Add section row
	 */
	private void addSectionRowWithRange(int rangeStartIndex, int rangeEndIndex, int padding)
	{
		ArrayList<SegmentedIconBarSection> rowSections = new ArrayList<SegmentedIconBarSection>();
		
		// Across the bar, the offset is this row's index times the row thickness, read before the
		// row is appended. Along the bar, each section starts where the previous one's full size,
		// padding included, ends.
		int offset = sectionRows.size() * (layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(getContext(), layoutOptions.isVertical() ? 10 : 30));
		int currentPosition = 0;
		
		for (int index = rangeStartIndex; index < rangeEndIndex; index++) {
			SegmentedIconBarSection section = sections.get(index);
			
			// Uses the same skip rule as onMeasure, so only sections that took space get padding
			// and an offset.
			if (section.getRequiredSize() == 0 || section.getVisibility() == View.GONE) {
				continue;
			}
			
			GPoint sectionOffset;
			
			if (layoutOptions.isVertical()) {
				sectionOffset = new GPoint(offset, currentPosition);
			} else {
				sectionOffset = new GPoint(currentPosition, offset);
			}
			
			section.setPadding(padding);
			section.setOffset(sectionOffset);
			
			rowSections.add(section);
			
			currentPosition += section.getFullSize();
		}
		
		sectionRows.add(rowSections);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Removing the previous lines first keeps repeated layouts from piling up separators.
		for (View separator : sectionRowSeparators) {
			((ViewGroup) separator.getParent()).removeView(separator);
		}
		
		sectionRowSeparators.clear();
		
		for (ArrayList<SegmentedIconBarSection> sectionRow : sectionRows) {
			// A 1 px line runs along the start edge of each non-empty row, across the whole view.
			if (layoutOptions.hasRowSeparators() && !sectionRow.isEmpty()) {
				View separator = GlobalFunctions.createView(getContext(), ViewStyle.LINE);
				
				sectionRowSeparators.add(separator);
				
				addView(separator);
				
				float x = sectionRow.get(0).getOffset().x;
				float y = sectionRow.get(0).getOffset().y;
				
				float width;
				float height;
				
				if (layoutOptions.isVertical()) {
					width = x + 1;
					height = y + getHeight();
				} else {
					width = x + getWidth();
					height = y + 1;
				}
				
				separator.layout((int) x, (int) y, (int) width, (int) height);
			}
			
			for (SegmentedIconBarSection section : sectionRow) {
				int size = section.getRequiredSize();
				
				if (section.getVisibility() == View.GONE || size <= 0) {
					continue;
				}
				
				float x = section.getOffset().x;
				float y = section.getOffset().y;
				
				float width;
				float height;
				
				if (layoutOptions.isVertical()) {
					// The section's thickness matches the row thickness used in onMeasure, and its
					// length is its full size including padding and the title space.
					width = x + GlobalFunctions.getDIP(getContext(), 10) + layoutOptions.getMinButtonSize();
					height = y + section.getFullSize();
				} else {
					width = x + section.getFullSize();
					height = y + GlobalFunctions.getDIP(getContext(), 30) + layoutOptions.getMinButtonSize();
				}
				
				section.layout((int) x, (int) y, (int) width, (int) height);
			}
		}
	}
	
}
