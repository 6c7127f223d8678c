/*
 * Shows one favorite entry as a horizontal row: a text label, an icon, a hidden text field and a
 * spacer. The row switches between plain display, renaming and a two-step delete. After
 * constructing it, call setUp to add the children, and set row and section so the adapter calls
 * reach the right item. In edit mode, touching the label swaps in the editable field with the soft
 * keyboard; clicking the icon arms deletion, and a second click removes the item through the
 * adapter. The adapter holds the one selected row, and state changes are reported to
 * CarDataModel's shared instance as CarEvent values.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionAdapter;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.Locale;

public class FavoriteCustomView extends LinearLayout {

	private Context ctx;

	public CustomEditText field;
	public TextView label;
	public ImageView image;
	public View spacer;

	/**
	 * True while the field is shown for renaming; setDeleting reads it to decide whether the
	 * keyboard and field must be put away first.
	 */
	private boolean isEditing;
	/**
	 * True between the first icon click, which shows the trash icon, and the second, which removes
	 * the item.
	 */
	private boolean isDeleting;
	/**
	 * Copied into the field each time editing starts; text typed into the field only reaches it
	 * when updateFavName is called.
	 */
	private String FavName;
	/**
	 * Floor for the row height in onMeasure, passed through getDIP like the other sizes.
	 */
	private final int minHeight = 50;

	/**
	 * Built once in the constructor and reused on every measure pass; onMeasure rewrites the
	 * widths of fieldParam and labelParam each time.
	 */
	private LinearLayout.LayoutParams imageParam;
	private LinearLayout.LayoutParams imageEditParam;
	private LinearLayout.LayoutParams spacerParam;
	private LinearLayout.LayoutParams fieldParam;
	private LinearLayout.LayoutParams labelParam;

	private FavoriteSelectionAdapter adapter;

	private boolean inEditMode;
	/**
	 * Position of this entry in the adapter, used by setCurrentValueData and remove; both default
	 * to 0 until the setters run.
	 */
	private int row, section;

	public FavoriteCustomView(Context context, FavoriteSelectionAdapter adapt, boolean isInEditMode, String name) {
		super(context);

		ctx = context;
		FavName = name;
		adapter = adapt;

		spacer = new View(ctx);
		field = new CustomEditText(ctx);
		label = GlobalFunctions.createLabel(ctx, 20, 16, "");
		image = new ImageView(ctx);

		isEditing = false;
		isDeleting = false;

		// Runs before the layout params exist, which is fine because setEditMode does not use
		// them. In edit mode it calls setDeleting(false) and setEditing(false), so a new row
		// starts with the delete icon and the label showing.
		this.setEditMode(isInEditMode);

		imageParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
		imageParam.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
		imageEditParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), GlobalFunctions.getDIP(ctx, 50));
		spacerParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 12), GlobalFunctions.getDIP(ctx, 50));
		fieldParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		labelParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
	}

	public CustomEditText getField() {
		return field;
	}

	public TextView getLabel() {
		return label;
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public void updateFavName() {
		this.FavName = this.field.getText().toString();
	}

	/**
	 * Adds the children in the order label, image, field, spacer; onLayout places them by
	 * coordinates, so this order only sets drawing order. Call it once, because adding a view that
	 * already has a parent throws in Android.
	 */
	public void setUp() {
		this.spacer.setBackgroundColor(Color.TRANSPARENT);
		this.field.setBackgroundColor(Color.TRANSPARENT);
		this.field.setTextColor(GlobalFunctions.colorForText());
		this.field.setTextSize(16);
		this.field.setVisibility(View.INVISIBLE);
		this.field.setGravity(Gravity.CENTER_VERTICAL);
		this.field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.label.setBackgroundColor(Color.TRANSPARENT);
		this.label.setGravity(Gravity.CENTER_VERTICAL);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(this.label);
		this.addView(this.image);
		this.addView(this.field);
		this.addView(this.spacer);
		return;
	}

	public void setEditMode(boolean isInEditMode) {
		this.spacer.setClickable(false);
		this.inEditMode = isInEditMode;

		if (this.inEditMode) {
			this.field.setClickable(true);
			this.label.setClickable(true);
				// Acts only on ACTION_UP and always returns false, so the touch is never consumed.
				this.label.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return false;
						}
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Label for editing");
						// While this row is armed for deletion, a label tap cancels the whole
						// modify session in the parent fragment instead of starting a rename.
						if (isDeleting) {
							adapter.getFavoriteParentFragment().setEditing(false);
							adapter.getFavoriteParentFragment().setInEditMode(false);
							adapter.getFavoriteParentFragment().cancelDoneModifyButtonClick();

						} else {
							// Marks this row as current in the adapter and resets any other
							// selected row before showing the text field.
							adapter.setCurrentValueData(section, row);
							toggleOldView();
							setEditing(true);
						}
						return false;
					}

				});
				// The first click arms deletion. A second click on the same row reaches
				// setDeleting(true) with isDeleting already set and removes the item.
				// toggleOldView does nothing when the row is already selected.
				this.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						adapter.setCurrentValueData(section, row);
						toggleOldView();
						setDeleting(true);
					}
				});
			this.setDeleting(false);
			this.setEditing(false);

		} else {
			// Outside edit mode only the label shows. Listeners attached during an earlier edit
			// mode are left in place.
			this.field.setClickable(false);
			this.label.setClickable(false);

			this.field.setVisibility(View.INVISIBLE);
			this.label.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The adapter tracks a single selected row. When another row takes the selection, the old one
	 * leaves editing and deleting first, so at most one row shows a field or trash icon at a time.
	 */
	private void toggleOldView() {
		if (this.inEditMode && adapter.getSelectedView() != this) {
			if (adapter.getSelectedView() != null) {
				adapter.getSelectedView().setEditing(false);
				adapter.getSelectedView().setDeleting(false);
			}
			adapter.setSelectedView(this);
		}
	}

	@Override
	protected void onMeasure(final int wSpec, final int hSpec) {

		final ViewGroup.LayoutParams params = getLayoutParams();
		final SizeData dimensions = measureWantedSize(wSpec, hSpec, params.width, params.height);
		final int wantedWidth = dimensions.getWidth();
		final int wantedHeight = dimensions.getHeight();
			// Label and field get the full width minus getDIP(ctx, 75), which leaves room for the
			// icon and spacer. For example, if wantedWidth is 400 and getDIP returns 75, both are
			// 325 wide.
			fieldParam.width = labelParam.width = wantedWidth - GlobalFunctions.getDIP(ctx, 75);
			this.field.setLayoutParams(fieldParam);
			if (this.inEditMode) {
				image.setLayoutParams(imageEditParam);
			} else {
				image.setLayoutParams(imageParam);
			}
			this.label.setLayoutParams(labelParam);
			this.spacer.setLayoutParams(spacerParam);

			measureChild(this.field, wantedWidth - GlobalFunctions.getDIP(ctx, 75), GlobalFunctions.getDIP(ctx, 50));
			measureChild(this.label, wantedWidth - GlobalFunctions.getDIP(ctx, 75), wantedHeight);
			measureChild(this.image, GlobalFunctions.getDIP(ctx, 44), GlobalFunctions.getDIP(ctx, 44));
			measureChild(this.spacer, GlobalFunctions.getDIP(ctx, 25), GlobalFunctions.getDIP(ctx, 50));
			// The height follows the label but never drops below getDIP(ctx, 50); a label measured
			// at 30 when the floor is 50 gives a 50-high row.
			setMeasuredDimension(wantedWidth,
					this.label.getMeasuredHeight() < GlobalFunctions.getDIP(ctx, minHeight) ? GlobalFunctions.getDIP(ctx, minHeight) : this.label.getMeasuredHeight());
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int spaceHeight = (int) this.getMeasuredHeight();
		// Subtracting the image height from the row height and halving it centres the icon
		// vertically. For a 60-high row and a 44-high icon, top is 8.
		int imageHeight = (int) spaceHeight - this.image.getMeasuredHeight();
		int top = imageHeight / 2;
		// field and label are both centred vertically using the label's height
		int labelHeight = (int) this.getMeasuredHeight() - this.label.getMeasuredHeight();
		// Despite its name, this is the vertical offset for label and field. For a 60-high row and
		// a 40-high label it is 10.
		int leftLabel = (int) (labelHeight / 2);
		int leftField = leftLabel;
			if (this.inEditMode) {
				// While armed for deletion, text starts at x = 0 and the trash icon moves to the
				// right of the label and spacer; requestLayout in setDeleting triggers this move.
				if (this.isDeleting) {
					this.field.layout(0, leftField, this.field.getMeasuredWidth(), this.field.getMeasuredHeight() + leftField);
					this.label.layout(0, leftLabel, this.label.getMeasuredWidth(), this.label.getMeasuredHeight() + leftLabel);
					this.image.layout(this.label.getMeasuredWidth() + this.spacer.getMeasuredWidth(), top, this.label.getMeasuredWidth() + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(), this.image.getMeasuredHeight() + top);
				} else {
					// In normal edit mode the icon sits at the left edge and the text starts right
					// after it.
					this.field.layout(this.image.getMeasuredWidth(), leftField, this.image.getMeasuredWidth() + this.field.getMeasuredWidth(), this.field.getMeasuredHeight() + leftField);
					this.label.layout(this.image.getMeasuredWidth(), leftLabel, this.image.getMeasuredWidth() + this.label.getMeasuredWidth(), this.label.getMeasuredHeight() + leftLabel);
					this.image.layout(0, top, this.image.getMeasuredWidth(), this.image.getMeasuredHeight() + top);
				}
				this.spacer.layout(this.label.getMeasuredWidth(), 0, this.spacer.getMeasuredWidth() + this.label.getMeasuredWidth(), this.spacer.getMeasuredHeight());
			} else {
				// Display mode uses a fixed left padding, then the icon, then the spacer, then the
				// text.
				int padding = GlobalFunctions.getDIP(ctx, 6);
				this.field.layout(padding + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(), leftLabel, padding + this.spacer.getMeasuredWidth() + this.field.getMeasuredWidth() + this.image.getMeasuredWidth(), this.field.getMeasuredHeight() + leftLabel);
				this.label.layout(padding + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(), leftLabel, padding + this.spacer.getMeasuredWidth() + this.label.getMeasuredWidth() + this.image.getMeasuredWidth(), this.label.getMeasuredHeight() + leftLabel);
				this.image.layout(padding, top, padding + this.image.getMeasuredWidth(), this.image.getMeasuredHeight() + top);
				this.spacer.layout(padding + this.image.getMeasuredWidth(), 0, padding + this.spacer.getMeasuredWidth() + this.image.getMeasuredWidth(), this.spacer.getMeasuredHeight());
			}

	}


	/**
	 * Does nothing outside edit mode. While deleting, it only sends FAV_REMOVE_VALUE and leaves
	 * isEditing unchanged.
	 */
	public void setEditing(boolean state) {
		if (this.inEditMode) {
			if (this.isDeleting) {
				CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVE_VALUE);
			} else {
				final InputMethodManager imm = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (state) {
					CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAVORITE_EDIT);
					this.label.setVisibility(View.INVISIBLE);
					this.field.setVisibility(View.VISIBLE);
					// The stored name is loaded and fully selected, so typing replaces it.
					this.field.setText(this.FavName);
					this.field.setSelection(0, this.field.getText().length());

					this.field.setButtonDone();
					this.field.setSingleLine();
					// Each call with true installs a fresh listener. Pressing Done forwards to the
					// parent fragment's applyDeleteButtonClick when a fragment is present.
					this.field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
							boolean status = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								if (adapter.getFavoriteParentFragment() != null) {
									adapter.getFavoriteParentFragment().applyDeleteButtonClick();
								}
								status = true;
							}
							return status;
						}
					});

					this.field.setFocusable(true);

					this.field.setActivated(true);
					this.field.setEnabled(true);
					this.field.requestFocus();
					imm.showSoftInput(this.field, 0);
				} else {
					// Hides the keyboard before hiding the field, using the field's window token.
					imm.hideSoftInputFromWindow(this.field.getWindowToken(), 0);
					this.field.setVisibility(View.INVISIBLE);
					this.label.setVisibility(View.VISIBLE);
				}
				this.isEditing = state;
			}
		}
	}

	/**
	 * Calling with true twice forms a confirm step. The first call arms deletion and reports
	 * FAV_REMOVE_VALUE. The second calls adapter.remove with this row and section, clears all
	 * three flags, and returns without touching the icon.
	 */
	public void setDeleting(boolean state) {
		if (this.inEditMode) {
			if (state) {
				if (this.isDeleting) {
					adapter.remove(section, row);
					this.isDeleting = false;
					this.isEditing = false;
					this.inEditMode = false;
					return;
				}
				CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAV_REMOVE_VALUE);
			}
			this.isDeleting = state;
			if (this.isDeleting) {
            	// Picks a different trash drawable when the default locale's language is French.
            	if (Locale.getDefault().getLanguage().equals("fr")) {
            	    this.image.setBackground(getResources().getDrawable(R.drawable.trash_fr));
				} else {
					this.image.setBackground(getResources().getDrawable(R.drawable.trash));
				}
					// Replaces the rename listener so a label tap cancels deletion.
					// setDeleting(false) does not restore it; only setEditMode(true) installs it
					// again.
					this.label.setOnTouchListener(new OnTouchListener() {

						public boolean onTouch(View v, MotionEvent event) {
			                adapter.getFavoriteParentFragment().cancelDoneModifyButtonClick();
			                return false;
			            }
			        });
				// If the row was renaming, the keyboard and field are put away and both views
				// disabled. The parent fragment then leaves editing and refreshes its tab items.
				if (this.isEditing) {
					InputMethodManager imm = (InputMethodManager) this.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.field.getWindowToken(), 0);
					this.field.clearFocus();
					this.field.setVisibility(View.INVISIBLE);
					this.label.setVisibility(View.VISIBLE);

					this.label.setActivated(false);
					this.label.setEnabled(false);

					this.field.setActivated(false);
					this.field.setEnabled(false);

					adapter.getFavoriteParentFragment().setEditing(false);
					adapter.getFavoriteParentFragment().setTabItems();
				}

				// Needed because onLayout positions the icon by isDeleting; without it the trash
				// icon would stay at the left.
				this.requestLayout();
			} else {
            	// Disarming restores the delete icon and re-enables label and field.
            	this.image.setBackground(getResources().getDrawable(R.drawable.delete));
				this.label.setActivated(true);
				this.label.setEnabled(true);

				this.field.setActivated(true);
				this.field.setEnabled(true);
				this.requestLayout();
			}
		}
	}

	/**
	 * Computes the row's own size from the measure specs and layout params. An EXACTLY spec is
	 * used as given. Otherwise WRAP_CONTENT asks for getDIP 300 wide or 50 high, a fixed size asks
	 * for itself, and MATCH_PARENT keeps the spec size.
	 */
	private SizeData measureWantedSize(final int wSpec, final int hSpec, final int layoutW, final int layoutH) {

		final int wantedWidth = MeasureSpec.getSize(wSpec);
		final int wantedHeight = MeasureSpec.getSize(hSpec);
		final int specW = MeasureSpec.getMode(wSpec);
		final int specH = MeasureSpec.getMode(hSpec);
		int w = wantedWidth;
		int h = wantedHeight;
		if (specW != MeasureSpec.EXACTLY) {
			if (layoutW == ViewGroup.LayoutParams.WRAP_CONTENT) {
				w = GlobalFunctions.getDIP(getContext(), 300);
			} else if (layoutW != ViewGroup.LayoutParams.MATCH_PARENT) {
				w = layoutW;
			}

			// AT_MOST caps the request. A 300-wide request under an AT_MOST 250 spec becomes 250.
			if (specW == MeasureSpec.AT_MOST && w > wantedWidth) {
				w = wantedWidth;
			}
		}

		// Height follows the same rules as width, with a wrap-content default of getDIP 50.
		if (specH != MeasureSpec.EXACTLY) {
			if (layoutH == ViewGroup.LayoutParams.WRAP_CONTENT) {
                h = GlobalFunctions.getDIP(getContext(),50);
            }
			else if (layoutH != ViewGroup.LayoutParams.MATCH_PARENT) {
                h = layoutH;
            }
			if (specH == MeasureSpec.AT_MOST && h > wantedHeight) {
                h = wantedHeight;
            }
		}

		return new SizeData(w, h);
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean getEditMode() {
		return this.inEditMode;
	}
}
