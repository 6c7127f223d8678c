/*
 * Hosts a full-screen CustomView that draws from the activity's model, and forwards back presses
 * to the connected unit as button codes. onCreateView builds the view, onResume shows the about
 * button and starts the fragment timer, onPause stops it, and updateDisplay passes each refresh on
 * to the view. fragmentInfo shows a help dialog with a title, text, a controller diagram and an OK
 * button.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class IntegratedFragment extends BaseFragment
{
	/**
	 * Created in onCreateView; onPause, updateDisplay and onConfigurationChanged use it, so they
	 * rely on the view having been built.
	 */
	private CustomView myView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		setBaseActivity ((BaseActivity)getActivity());
		
		LinearLayout rootView = GlobalFunctions.createVerticalLayout(getActivity());
		rootView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		myView = new CustomView (getBaseActivity());
		// Starts with the current orientation; onConfigurationChanged keeps it updated afterwards.
		myView.setOrientation (getResources().getConfiguration().orientation);
		myView.setBaseModel (getBaseActivity().getModel());
		rootView.addView (myView);
		
		return finalizeFragment (rootView);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// While the activity is rebooting, the about button and the timer are left as they are.
		if (getBaseActivity().isRebooting())
			return;

		aboutButton.setBackgroundResource (R.drawable.ic_action_about);
		aboutButton.setVisibility (View.VISIBLE);
		
		// The timer runs only between onResume and onPause; onPause turns it off even when
		// onResume returned early.
		setTimerActive (true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Drops the view's cached drawing while the fragment is paused.
		myView.destroyDrawingCache();
		setTimerActive (false);
	}

	@Override
	public void updateDisplay()
	{
		myView.updateDisplay();
	}
	
	@Override
	protected void fragmentInfo ()
	{
		super.fragmentInfo();

		final Dialog dialog;
		dialog = new Dialog (getActivity());
		dialog.setTitle (null);
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);

		TextView titleLabel = GlobalFunctions.createLabel (getBaseActivity(), getResources().getString (R.string.interface_about_title), LabelStyle.LARGE);
		titleLabel.setPadding (GlobalFunctions.getDIP (getBaseActivity(), 10), 0, GlobalFunctions.getDIP (getBaseActivity(), 10), 0);
		titleLabel.setTextColor (Color.WHITE);
		
		TextView aboutLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString (R.string.interface_about_text), LabelStyle.STANDARD);
		aboutLabel.setPadding (GlobalFunctions.getDIP (getBaseActivity(), 20), 0, GlobalFunctions.getDIP (getBaseActivity(), 10), 0);
		aboutLabel.setTextColor (Color.WHITE);

		ImageView controllerDiagram = new ImageView (getBaseActivity());
		controllerDiagram.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		controllerDiagram.setImageResource (R.drawable.help_main_controller);
		
		LinearLayout panel = GlobalFunctions.createVerticalLayout (getBaseActivity());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins (GlobalFunctions.getDIP (getBaseActivity(), 10), 0, GlobalFunctions.getDIP (getBaseActivity(), 10), 0);
		panel.setLayoutParams (layoutParams);
		
		panel.addView (titleLabel);
		panel.addView (aboutLabel);
		panel.addView (controllerDiagram);
		panel.setBackgroundColor
		(
			Color.BLACK
		);

		Button okButton = GlobalFunctions.createButton (getBaseActivity(), getResources().getString (R.string.ok_string), ButtonStyle.TEXT_LARGE);
		okButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				dialog.dismiss();
			}
		});
		panel.addView (okButton);

		dialog.setContentView (panel);
		dialog.setCancelable (false);
		// Back cannot cancel the dialog, and the key listener also consumes the back key, so the
		// dialog closes only through OK or a touch outside the panel.
		dialog.setCanceledOnTouchOutside (true);
		dialog.setOnKeyListener (new DialogInterface.OnKeyListener ()
		{
			@Override
			public boolean onKey (DialogInterface d, int keyCode, KeyEvent event)
			{
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.show();
	}

	@Override
	public BaseBackAction onBackPressed()
	{
	    // Each back press sends button code 2 and then 0 to the unit, logging each one, and then
	    // lets the default back handling go on (CONTINUE).
	    AppLogging.log (16, 1, "Pressed Left");
	    GapProtocolModel.pushButton (2);

	    AppLogging.log (16, 1, "Pressed Release");
	    GapProtocolModel.pushButton (0);
		return BaseBackAction.CONTINUE;
	}

	@Override
	public boolean backAllowed()
	{
	    // Sends the same 2-then-0 pair as onBackPressed but answers false, so any caller that asks
	    // whether back is allowed also triggers the press.
	    AppLogging.log (16, 1, "Pressed Left");
	    GapProtocolModel.pushButton (2);

	    AppLogging.log (16, 1, "Pressed Release");
	    GapProtocolModel.pushButton (0);
		return false;
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		// Forwards the new orientation to the view.
		myView.setOrientation (newConfig.orientation);
	}
}
