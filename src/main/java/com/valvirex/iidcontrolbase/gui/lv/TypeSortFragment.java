/*
 * Shows a list of event types that the user can reorder by long-press drag and check or uncheck by
 * tapping. Each entry pairs a long id with a map holding a "title" and a "checked" string. The
 * adapter, the Reset button and the Revert button all edit the same map objects held in the list
 * given to setTypeSettings. onCreateView snapshots every title and check state, so Revert can
 * restore the checks while keeping the new order, and Reset clears every check. Going back runs
 * TypeFilter over the events and the type sort array held by the filter settings, then switches to
 * the caller.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TypeSortFragment extends BaseFragment {
	private DragListView mDragListView;
	/**
	 * Live list shown and edited by the adapter; every map must hold "title" and "checked", since
	 * both are read without null checks.
	 */
	private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
	/**
	 * Snapshot built at the end of onCreateView with fresh maps, so later toggles on mItemArray
	 * leave it untouched; its ids are the positions 0 to n-1 at snapshot time.
	 */
	private ArrayList<Pair<Long, HashMap<String, String>>> mPreviousItemArray;
	/**
	 * Set through setFilterSettings; onBackPressed reads it without a null check, so it must be
	 * set before the user can go back.
	 */
	private EventFilterSettings filterSettings;

	/**
	 * Must be called before onCreateView, which hands this list to the adapter and iterates it
	 * directly.
	 */
	public void setTypeSettings(ArrayList<Pair<Long, HashMap<String, String>>> item_array){
		mItemArray = item_array;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		
		setViewName(this.getResources().getString(R.string.type_order));
		
		LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View view = inflater.inflate(R.layout.list_layout2, container, false);
		FrameLayout itemView = new FrameLayout(getBaseActivity());
		 itemView = (FrameLayout) view.findViewById(R.id.blackoverlay);
	     itemView.setVisibility(View.GONE);
	     
	     mDragListView = new DragListView(getBaseActivity());
	        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
	        
	      //set padding
			mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5),
					GlobalFunctions.getDIP(getBaseActivity(), 5), 
					GlobalFunctions.getDIP(getBaseActivity(), 5), 
					GlobalFunctions.getDIP(getBaseActivity(), 5));
	       
	       
	       Button reset = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.reset), ButtonStyle.TEXT);
	       Button revert = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.revert_string), ButtonStyle.TEXT);
	       
	       ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.swipe_id, true);
	       mDragListView.setAdapter(listAdapter, true);
	       setupListRecyclerView();
	       
	       TextView infoLabelTxt = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.filters_manual), LabelStyle.STANDARD);
	       int padding = GlobalFunctions.getDIP(getBaseActivity(), 20);
	       infoLabelTxt.setPadding(padding, padding, padding, padding);
	       LinearLayout infoLabel = (LinearLayout) view.findViewById(R.id.infoLabel);
	       View left = new View(getBaseActivity());
	       View right = new View(getBaseActivity());
	       // Fixed 65dp spacers on both sides, with weight 1 on the label, keep the text to the
	       // middle of the row.
	       infoLabel.addView(left, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));
	       infoLabel.addView(infoLabelTxt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	       infoLabel.addView(right, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));
	       
	       ToolBarView toolbar = (ToolBarView) view.findViewById(R.id.toolbar);
				
			// Equal weights split the toolbar width evenly between Revert and Reset.
			toolbar.addView(revert, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 1));
			toolbar.addView(reset, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 1));
			
			reset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only entries whose check reads "True" in any case are set to "False", and
					// the adapter rebinds after each such change; when nothing is checked, nothing
					// happens.
					for(int i=0; i < mItemArray.size(); i++){
						if(mItemArray.get(i).second.get("checked").equalsIgnoreCase("True")){
							mItemArray.get(i).second.put("checked", "False");
							mDragListView.getAdapter().notifyDataSetChanged();
						}	
					}
				}
			});
			
			revert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for(int i=0; i < mItemArray.size(); i++){
						// Revert finds each item by title in the snapshot taken in onCreateView, so
						// rows dragged into a new order get their own check state back.
						int previous = 0;
						// Titles are matched against the snapshot and the search stops at the
						// first match, so duplicate titles all take the first entry's state. For
						// example, with a snapshot of [A checked, B unchecked] dragged into [B,
						// A], i=0 finds B at index 1 and sets it False, and i=1 finds A at index 0
						// and sets it True.
						while (!mPreviousItemArray.get(previous).second.get("title").equals(mItemArray.get(i).second.get("title")))
							previous++;
						if(mPreviousItemArray.get(previous).second.get("checked").equalsIgnoreCase("True")){
							mItemArray.get(i).second.put("checked", "True");
							
						}else{
							mItemArray.get(i).second.put("checked", "False");
						}
						mDragListView.getAdapter().notifyDataSetChanged();
					}
				}
			});
		// The snapshot is retaken on every view creation, so Revert returns to the state present
		// when this screen was last built.
		mPreviousItemArray =  new ArrayList<Pair<Long,HashMap<String,String>>>();
		HashMap<String, String> type_item;
		
		for(int i=0; i < mItemArray.size(); i++){
			type_item = new HashMap<String, String>();
			type_item.put("title", mItemArray.get(i).second.get("title"));
			// Any check value other than a case-insensitive "true" is stored as "False".
			if(mItemArray.get(i).second.get("checked").equalsIgnoreCase("True")){
				type_item.put("checked", "True");
			}else{
				type_item.put("checked", "False");
			}
			mPreviousItemArray.add(new Pair<Long,HashMap<String,String>>(Long.valueOf(i), type_item));
		}
    	mainLayout.addView(view);
    	return finalizeFragment(mainLayout);
	}
	
	/**
	 * Sets up vertical-only dragging: a linear layout manager, a new ItemAdapter over mItemArray
	 * that drags on long press from the swipe_id view, and MyDragItem as the floating row.
	 */
	private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item));
    }
	
	private static class MyDragItem extends DragItem{


        public MyDragItem(Context context, int layoutId) {
        	
            super(context, layoutId);
        }

        /**
         * Copies the pressed row's title into the floating view, so the dragged row shows the same
         * label.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
        }
    }

	 /**
	  * Binds each map to a row; the hidden CheckBox in each holder carries the tap state from
	  * onItemClicked to the next bind.
	  */
	 private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String, String>>, ItemAdapter.ViewHolder> {

	        private final int mLayoutId;
	        private final int mGrabHandleId;
	        private final boolean mDragOnLongPress;

	        ItemAdapter(ArrayList<Pair<Long, HashMap<String, String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
	            
	        	mLayoutId = layoutId;
	            mGrabHandleId = grabHandleId;
	            mDragOnLongPress = dragOnLongPress;
	            // Stable ids come from each pair's Long, so the ids must be distinct for the drag
	            // list to track rows as they move.
	            setHasStableIds(true);
	            setItemList(list);
	        }

	        @Override
	        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	            final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
	            view.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),
							GlobalFunctions.getDIP(getBaseActivity(), 10), 
							GlobalFunctions.getDIP(getBaseActivity(), 10), 
							GlobalFunctions.getDIP(getBaseActivity(), 10));
	            
	            return new ViewHolder(view);
	        }
			
			@Override
	        public void onBindViewHolder(ViewHolder holder, int position) {
	            super.onBindViewHolder(holder, position);
				HashMap<String,String> hashMap = mItemList.get(position).second;
	            String text = hashMap.get("title");
	            holder.mText.setText(text);
	            holder.itemView.setTag(mItemList.get(position));
	            
	            // A bind after a tap runs the other way: the holder's toggled checkbox is written
	            // into the map and the flag is cleared, so the tap reaches the data. Any other
	            // bind copies the map's "checked" into the checkbox and shows or clears the
	            // checkmark image.
	            if(holder.refreshed){
	            	//a user has clicked an item
	            	if(holder.mCheckbox.isChecked()){
	            		mItemList.get(position).second.put("checked", "True");
	            	}else{
	            		mItemList.get(position).second.put("checked", "False");
	            	}
	            	holder.refreshed = false;
	            }else{
		            if(mItemList.get(position).second.get("checked").equalsIgnoreCase("True")){
		            	holder.mCheckbox.setChecked(true);
		            	holder.mCheckMark.setImageResource(R.drawable.checkmark);
		            }else{
		            	holder.mCheckbox.setChecked(false);
		            	holder.mCheckMark.setImageDrawable(null);
		            }
	            }
	            
	            // Both views are hidden on every bind, whatever the layout sets.
	            holder.mTop.setVisibility(View.GONE);
	            holder.mBottom.setVisibility(View.GONE);
	            
	        }

	        @Override
	        public long getUniqueItemId(int position) {
	            return mItemList.get(position).first;
	        }

	        class ViewHolder extends DragItemAdapter.ViewHolder {
	            TextView mText;
	            View mTop;
	            View mBottom;
	            private final CheckBox mCheckbox;
	            private final ImageView mCheckMark;
	            boolean refreshed;

	            ViewHolder(final View itemView) {
	                super(itemView, mGrabHandleId, mDragOnLongPress);
	                mText = (TextView) itemView.findViewById(R.id.text);
	                mTop = itemView.findViewById(R.id.top_view);
	                mBottom = itemView.findViewById(R.id.bottom_view);
	                mCheckbox = (CheckBox) itemView.findViewById(R.id.check);
	                mCheckMark = (ImageView) itemView.findViewById(R.id.checkmark);
	                refreshed = false;
	                // The checkbox is invisible and not clickable; it only holds state, while the
	                // checkmark image is what the user sees.
	                mCheckbox.setClickable(false);
	                mCheckbox.setVisibility(View.INVISIBLE);
	            }

	            @Override
	            public void onItemClicked(View view) {
	                
	            	// A tap flips the checkbox and the image, then marks the holder so the rebind
	            	// triggered by notifyDataSetChanged writes the new state into the map.
	            	if(mCheckbox.isChecked()){
	            		mCheckbox.setChecked(false);
	            		mCheckMark.setImageDrawable(null);
	            	}else{
	            		mCheckbox.setChecked(true);
	            		mCheckMark.setImageResource(R.drawable.checkmark);
	            	}
	            	refreshed = true;
	            	mDragListView.getAdapter().notifyDataSetChanged();

	            }
	        }
	        
	    }
	

	@Override
	public BaseBackAction onBackPressed() {
		// Runs TypeFilter over the filter settings' events and type sort array before leaving; the
		// switch back to the caller is made here, and IGNORE is returned.
		TypeFilter filter = new TypeFilter();
		filter.Filter( filterSettings.getFilteredEvents(), filterSettings.getTypeSortArray());

		getBaseActivity().switchFragment(this.getCaller(), this.getReturnDestination(), BaseDirection.BACK);
		
		return BaseBackAction.IGNORE;
	}

	public void setFilterSettings(EventFilterSettings filterSettings) {
		this.filterSettings = filterSettings;
		
	}
}
