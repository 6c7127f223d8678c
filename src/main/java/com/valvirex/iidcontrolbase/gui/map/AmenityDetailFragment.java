/*
 * Shows one amenity's details as a vertical column: a centered description, a spacer, a button
 * labelled with the telephone number, a button labelled with the title, a second spacer and a
 * toolbar. onCreateView takes the amenity from the fragment arguments. The phone button opens the
 * dialer for that number. The title button opens the amenity's link. Each intent is started only
 * when some installed activity can handle it, so a device without a dialer or viewer just ignores
 * the tap.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

public class AmenityDetailFragment extends BaseFragment {

    private AmenityData amenity;

    /**
     * The value set here is replaced in onCreateView by the "amenity" argument, so callers also
     * have to put the amenity into the arguments.
     */
    public void setAmenity(AmenityData amenityData) {
        amenity = amenityData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        // The arguments must hold an AmenityData under "amenity". The next line calls getTitle on
        // it, so a missing entry ends in a NullPointerException.
        amenity = (AmenityData) getArguments().get("amenity");
        setViewName(amenity.getTitle());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView description = GlobalFunctions.createLabel(getBaseActivity(), amenity.getAmenityDescription(), LabelStyle.STANDARD_CENTERED);
        // Each view gets zero height plus a weight, so the five weighted views split the leftover
        // height 3:6:2:2:2. The description gets 3 of those 15 parts, and the upper spacer gets 6.
        description.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));

        View empty = new View(getBaseActivity());
        empty.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 6));

        Button phone = GlobalFunctions.createButton(getBaseActivity(), amenity.getTelephone(), ButtonStyle.TEXT);
        phone.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               callPhone();
            }
        });

        Button site = GlobalFunctions.createButton(getBaseActivity(), amenity.getTitle(), ButtonStyle.TEXT);
        site.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
        site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visitSite();
            }
        });

        View empty2 = new View(getBaseActivity());
        empty2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));

        ToolBarView toolBarView = GlobalFunctions.createToolBarView(getBaseActivity());

        mainLayout.addView(description);
        mainLayout.addView(empty);
        mainLayout.addView(phone);
        mainLayout.addView(site);
        mainLayout.addView(empty2);
        mainLayout.addView(toolBarView);

        return finalizeFragment(mainLayout);
    }

    private void callPhone() {
        // ACTION_DIAL only fills in the number in the dialer and does not place the call. The
        // resolveActivity check keeps startActivity from throwing when no app can handle the
        // intent.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + amenity.getTelephone()));
        if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(callIntent);
        }
    }

    private void visitSite() {
        // The link is parsed as given, so its scheme decides which app, if any, resolves the
        // intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(amenity.getLink()));
        if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(browserIntent);
        }
    }

}
