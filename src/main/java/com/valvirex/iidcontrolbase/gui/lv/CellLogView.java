/*
 * A list cell for a log entry that adds, after the inherited title content, a sharing icon and a
 * cloud icon each followed by a spacer, but only when the custom settings enable web
 * authentication. setLog stores the entry and chooses both images from it; tapping either icon
 * opens a dialog explaining it. setLog must have run before a tap, since both click handlers read
 * the stored log.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTitleView;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class CellLogView extends CellTitleView {

	LVLogData log;
	ImageView cloudImage;
	ImageView shareImage;

	public CellLogView(final Context ctx) {
		super(ctx);
		LinearLayout layout = (LinearLayout) getContentView();
		cloudImage = new ImageView(ctx);
		shareImage = new ImageView(ctx);
		cloudImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cloud icon");
				CustomDialog cd = new CustomDialog(ctx, "", getResources().getString(R.string.log_sharing_cloud_explanation), null, DialogButtons.CONTINUE);
				// The dialog's OK button only logs the press and changes nothing.
				cd.setPositiveButton(getResources().getString(R.string.ok_string), view1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
				cd.create();
			}
		});
		shareImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String explanation;
				// Same three-way test as setShareImage, so the dialog text matches the icon: the
				// user's own log with a real uid, uid -1, or any other owner.
				if (log.getUid() == WebDataModel.getSharedInstance().getUser().getUid() && log.getUid() != -1) {
					explanation = getResources().getString(R.string.log_sharing_can_share_explanation);
				} else if (log.getUid() == -1) {
					explanation = getResources().getString(R.string.log_sharing_cannot_share_explanation);
				} else {
					explanation = getResources().getString(R.string.log_sharing_unknown_share_explanation);
				}
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed sharing icon");
				CustomDialog cd = new CustomDialog(CellLogView.this.getContext(), "", explanation, null, DialogButtons.CONTINUE);
				cd.setPositiveButton(getResources().getString(R.string.ok_string), view1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
				cd.create();
			}
		});
		
		// 10 dp spacer width and 30 dp square icon size, converted to pixels for this context.
		int padding = GlobalFunctions.getDIP(ctx, 10);
		int imageSize = GlobalFunctions.getDIP(ctx, 30);
		if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
			layout.addView(shareImage, new LinearLayout.LayoutParams(imageSize, imageSize));
			layout.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(padding, LinearLayout.LayoutParams.MATCH_PARENT));
			layout.addView(cloudImage, new LinearLayout.LayoutParams(imageSize, imageSize));
			layout.addView(GlobalFunctions.createView(ctx, ViewStyle.FILLER), new LinearLayout.LayoutParams(padding, LinearLayout.LayoutParams.MATCH_PARENT));
		}
    }
	
	public void setLog(final LVLogData l) {
		this.log = l;
		setShareImage();
		setCloudImage();
	}
	
	private void setShareImage() {
		// Green when the log's uid equals the signed-in user's uid and is not -1, the red_red
		// image for uid -1, and plain red for a log with any other uid.
		if (log.getUid() == WebDataModel.getSharedInstance().getUser().getUid() && log.getUid() != -1) {
			shareImage.setImageResource(R.drawable.multi_user_green);
		} else if (log.getUid() == -1) {
			shareImage.setImageResource(R.drawable.multi_user_red_red);
		} else {
			shareImage.setImageResource(R.drawable.multi_user_red);
		}
	}
	
	private void setCloudImage() {
		// The cloud icon appears only for uploaded logs, in a dark or light variant matching the
		// display mode; otherwise it is hidden and takes no space.
		if (log.isUploadedLog()) {
			if (!GlobalFunctions.useLightDisplayMode()) {
				cloudImage.setImageResource(R.drawable.cloud_upload);
			} else {
				cloudImage.setImageResource(R.drawable.cloud_upload_light);
			}
			cloudImage.setVisibility(VISIBLE);
		} else {
			cloudImage.setVisibility(GONE);
		}
	}
}
