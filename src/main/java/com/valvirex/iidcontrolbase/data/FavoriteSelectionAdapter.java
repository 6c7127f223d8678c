package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.FavoriteCustomView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.LVFavoriteEditFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

/**
 *
 * Adapter for the creation, the management and the displays of the favorite cells
 *
 */
public class FavoriteSelectionAdapter extends BaseExpandableListAdapter {

    private TextView mainLabel;                                                                     //Stores the label of the cell
    private boolean inCCF;                                                                          //Set to YES if the adapter is used for displaying the favorite in the CCF
    // global Application Context variables
    private Context ctx;                                                                            //The default context
    private BaseActivity baseActivity;                                                              //Activity on which the adapter is associated
    private CellImageInterface cellImage;                                                           //Variable for adding the image to the Custom View
    private ValueData currentValueData;                                                             //The ValueData being displayed
    private ArrayList<ArrayList<ValueData>> ecuData;                                                //Store the list of values/ECU
    private BaseModel model;                                                                        //The car data model
    private boolean inEditMode;                                                                     //Switch between the normal and the edit mode
    private LVFavoriteEditFragment favoriteParentFragment;                                          //The parent fragment
    private FavoriteCustomView selectedView;                                                        //The currently selected ListView-item
    private int selectedIndex;                                                                      //The selected index within a section
    private FaultViewMode viewMode;

    public LVFavoriteEditFragment getFavoriteParentFragment() {
        return favoriteParentFragment;
    }

    public void setFavoriteParentFragment(LVFavoriteEditFragment favoriteParentFragment) {
        this.favoriteParentFragment = favoriteParentFragment;
    }

    public ArrayList<ArrayList<ValueData>> getEcuData() {
        return ecuData;
    }

    public ValueData getCurrentValueData() {
        return currentValueData;
    }

    public void setCurrentValueData(ValueData currentValueData) {
        this.currentValueData = currentValueData;
    }

    public void setCurrentValueData(int group, int pos) {
        this.currentValueData = (ValueData)getChild(group, pos);
    }

    public FavoriteCustomView getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(FavoriteCustomView selectedView) {
        this.selectedView = selectedView;
    }

    public CellImageInterface getCellImage() {
        return cellImage;
    }

    public void setCellImage(CellImageInterface ci)
    {
        this.cellImage = ci;
    }

    public void setEcuData(ArrayList<ArrayList<ValueData>> ed) {
        this.ecuData = ed;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    /**
     * Constructor of the adapter favorite
     * @param c The default context
     * @param model The car data model
     * @param bA The base activity on which this fragment is displayed
     * @param ccf determine if used by CCF or not
     */
    public FavoriteSelectionAdapter(Context c, BaseModel model, BaseActivity bA, boolean ccf) {

        inCCF = ccf;
        baseActivity = bA;
        ctx = c;

        // -1 means no row is selected within a section.
        setSelectedIndex(-1);
        this.model = model;

        inEditMode = false;

    }

    @Override
    public boolean hasStableIds() {

        // Every group and child id is 0, so ids cannot tell rows apart. Positions are the only
        // identity.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }

    @Override
    public boolean isEmpty() {

        // Requires setEcuData first. ecuData is null until then, so any count or lookup would
        // throw.
        return getGroupCount()==0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int nbr;

        nbr=ecuData.get(groupPosition).size();

        return nbr;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return ecuData.get(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return ecuData.size();    }


    @Override
    public long getGroupId(int groupPosition) {

        return 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return (ValueData)ecuData.get(groupPosition).get(childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // ValueData associated to this cell
        ValueData vd=(ValueData)getChild(groupPosition, childPosition);

        // Get the custom name associated to the permaId of the value, if any
        String name = null;
        if (CarDataModel.getSharedInstance().getSelectedFavorite()!=null)
        {
            // A value without a custom name falls back to its own name below.
            name= CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(vd);
        }
        if (name==null) {
            // If not exists, get the name of the ValueData
            name=vd.getName();
        }
        // Create the cell only if no recycled view is available
        if (convertView==null) {

            // The name is only used when the cell is first built. Recycled cells get their label
            // text from the code below.
            FavoriteCustomView fCVcell = new FavoriteCustomView(ctx, this, inEditMode, name);

            /* Initialize all the elements of the FavoriteCustomView */
            fCVcell.setUp();
            AbsListView.LayoutParams ty = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
            fCVcell.setLayoutParams(ty);

            convertView=GlobalFunctions.createTableDecorator(ctx, fCVcell);
        }

        // The table decorator puts the FavoriteCustomView at child index 1. setImage relies on the
        // same position.
        FavoriteCustomView fCV=(FavoriteCustomView)((LinearLayout)convertView).getChildAt(1);

        // Set on every bind because a recycled cell may have shown a different position.
        fCV.setSection(groupPosition);
        fCV.setRow(childPosition);
        // The decoration depends on the row's place within its section, so it is recomputed from
        // the row and the section size.
        GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, childPosition, getChildrenCount(groupPosition));

        // Get the label of the cell
        mainLabel=fCV.getLabel();
        if (inCCF) {
            mainLabel.setText(GlobalFunctions.getSpannableForCCF(vd,ctx), TextView.BufferType.SPANNABLE);
        }
        else {
            // Bit 0 of the value type, or an empty unit, shows the name alone. Otherwise name
            // "Speed" with unit "km/h" shows "Speed (km/h)".
            if ((vd.getValueType() & 1)>0||vd.getUnit().isEmpty()) {
                mainLabel.setText(name);
            }
            else {
                mainLabel.setText(String.format("%s (%s)",name,vd.getUnit()));
            }
            // An unfitted ECU shows gray even when the value is selected.
            if (!vd.getParentECU().isFitted()) {
                mainLabel.setTextColor(Color.GRAY);
            }
            else if (vd.isSelected()) {
                mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            else {
                mainLabel.setTextColor(GlobalFunctions.colorForText());
            }
        }
        // In edit mode the image is not touched, so a recycled cell keeps whatever image it last
        // had.
        if (!inEditMode) {
            setImage( convertView,  vd);
        }
        fCV.setEditMode(inEditMode);

        return convertView;
    }



    /**
     * Delete the value at the given cell possition
     * @param section The section (ECU) of the cell
     * @param row The row of the cell within the section
     */
    public void remove(int section, int row) {
        // Assumes a favorite is selected. Unlike getChildView, there is no null check here.
        ValueData vD=(ValueData)getChild(section, row);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Deleting "+vD.getName());
        // Delete the value from the favorite
        CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(vD);

        ecuData.get(section).remove(row);
        if (ecuData.get(section).isEmpty())
        {
            // Removing the last row drops the whole ECU section
            ecuData.remove(section);
        }
        // The list is redrawn first, then observers of the car model are told a favorite value was
        // removed.
        notifyDataSetChanged();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVED_VALUE);
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        //create a main layout
        if (convertView==null) {

            LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(baseActivity);
            AbsListView.LayoutParams ty = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(ty);

            LinearLayout cellView = GlobalFunctions.createHorizontalLayout(baseActivity);

            cellView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            View leftView = new View(baseActivity);
            leftView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(baseActivity,15), LinearLayout.LayoutParams.MATCH_PARENT));
            leftView.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

            //add the TextView (Table)
            TextView titleLabel = GlobalFunctions.createLabel(baseActivity, 20, 16, "");
            titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            titleLabel.setMinHeight(GlobalFunctions.getDIP(baseActivity, 20));

            cellView.addView(leftView);
            cellView.addView(titleLabel);

            View line;
            line=new View(baseActivity);
            mainLayout.addView(cellView);
            mainLayout.addView(line);

            convertView=mainLayout;

        }




        // Child 0 of the outer layout is the row; within it, child 0 is the coloured 15dp bar and
        // child 1 is the title.
        TextView titleLabel = (TextView)((LinearLayout)((LinearLayout)convertView).getChildAt(0)).getChildAt(1);
        // The title comes from the first child's ECU, so every section must hold at least one
        // value, all from the same ECU. An empty section would throw here.
        titleLabel.setText(((ValueData)getChild(groupPosition, 0)).getParentECU().getEcuName());
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

        ExpandableListView eLV=(ExpandableListView) parent;
        // Every group is expanded each time it is drawn, so sections cannot stay collapsed.
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    /**
     * Sets the cell image for the given ValueData
     * @param view the current view
     * @param vD The associated ValueData
     */
    public void setImage(View view, final ValueData vD) {

        ((FavoriteCustomView)((LinearLayout)view).getChildAt(1)).image.setBackground(cellImage.getImage(vD));
    }

}
