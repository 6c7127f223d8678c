/*
 * Lets the user edit a license's options by walking a tree of option groups, then hands the result
 * to a validation screen. On resume, the first pass requests "appLicenseInfo" from the shared web
 * model. notifyWeb parses the reply into groups and fills choiceStack, one row per chosen option,
 * stopping where a choice needs user input. Tapping an editable row opens an
 * ElementSelectorFragment. Its callbacks clear the later rows and walk the tree again from the
 * edited node. checkIfFormIsValid marks the row after the deepest choice that reaches a leaf group
 * with objectId -2, and tapping that row or the toolbar button opens
 * ReflashOnlineLicenseValidationFragment with the shared stack.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupTreeNode;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupTreeOption;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.OptionObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.OptionValueObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorFragment;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the selector's delegate, which receives notifyNewElementSelected and notifyClose, and as
 * the web listener for both license commands.
 */
public class ReflashOnlineLicenseEditFragment extends BaseFragment implements ElementSelectorDelegate, WebDataListener {
    /**
     * Stack index of the row whose selector is open; set each time a selector is opened.
     */
    private int selectedPosition = -1;
    /**
     * Starts as a list copy of selectedLicense.options; notifyWeb updates flags on its elements
     * and appends options found only in allOptions.
     */
    private ArrayList<LicenseOptionObject> currentOptions;
    /**
     * Values of the option being edited, in the same order as the names given to the selector, so
     * a selector index maps straight to a value.
     */
    private ArrayList<OptionValueObject> valueList;

    /**
     * Count of stack slots that hold placed choices; rows below it are choices, the row at it is
     * the "..." placeholder or the validate row, so the adapter shows this plus one rows.
     */
    private int choiceStackPosition;
    /**
     * Walked in the appActivatedLicense reply; the reply's comma-separated ids are consumed in the
     * order this list matches allOptions.
     */
    private ArrayList<LicenseOptionObject> finalChoices;
    private ElementSelectorFragment selectorView;

    private ReflashLicenseEditAdapter adapter;
    private ToolBarView tab;
    /**
     * False until the appLicenseInfo reply has been processed; onResume uses it to choose between
     * requesting and the editsLeft check.
     */
    private boolean gotLicenseInfo;
    /**
     * Set by the caller before display; backAllowed reads its size, so it must be non-null by
     * then.
     */
    public ArrayList<LicenseAddOnObject> availableAddOns;
    /**
     * Set by the caller before display; onCreateView dereferences it, so it must be non-null
     * before the view is built.
     */
    public LicenseObject selectedLicense;
    /**
     * Ordered rows of the tree walk; slots are pre-filled with empty objects and overwritten as
     * choices are placed. The validation fragment receives this same list by reference.
     */
    private ArrayList<LicenseOptionObject> choiceStack;
    /**
     * Stack entry last tapped; both selector callbacks read and update it.
     */
    private LicenseOptionObject selectedOption;
    private ListView table;
    /**
     * Leaf group reached by the current choices, or null; copied into selectedLicense before
     * validation.
     */
    private LicenseGroupObject selectedGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.edit_license_title));
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        // Reset with every new view, so the next onResume fetches the license info again.
        gotLicenseInfo = false;

        selectedOption = null;
        selectedGroup = null;

        adapter = new ReflashLicenseEditAdapter(getBaseActivity());
        choiceStack = new ArrayList<>();
        // Copying the list lets notifyWeb append entries without growing selectedLicense.options;
        // the option objects themselves are still shared.
        currentOptions = new ArrayList<>(selectedLicense.options);

        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        // Multiple choice mode lets the adapter mark each placeholder and validate row checked on
        // its own through setItemChecked.
        table.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map one-to-one to choiceStack indexes because the adapter renders
                // choiceStack.get(position).
                selectedOption = choiceStack.get(position);
                // The -2 id is set only by checkIfFormIsValid, on the slot after the last decisive
                // choice.
                if (selectedOption.objectId == -2) {
                    AppLogging.log(16, 1, "Pressed Activate/Validate");
                    ReflashOnlineLicenseValidationFragment validationFragment = new ReflashOnlineLicenseValidationFragment();
                    // The validation fragment reads the group from the license, so it is stored
                    // there before the switch.
                    selectedLicense.selectedGroup = selectedGroup;
                    validationFragment.selectedLicense = selectedLicense;
                    validationFragment.choiceStack = choiceStack;
                    validationFragment.setCaller(getThis());
                    validationFragment.setReturnDestination(BaseDestination.LEFT);
                    getBaseActivity().switchFragment(validationFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);

                } else if (position < choiceStackPosition && !selectedOption.option.immutableOption && selectedOption.option.values.size() != 1 && selectedLicense.editsLeft != 0) {
                    selectorView = new ElementSelectorFragment();
                    selectorView.setTitleString(selectedOption.option.getLanguageName());
                    selectorView.setDelegate((ReflashOnlineLicenseEditFragment) getThis());
                    selectorView.setReturnDestination(BaseDestination.LEFT);

                    selectedPosition = position;

                    ArrayList<String> currentElements = new ArrayList<>();

                    valueList = new ArrayList<>();
                    int row = 0;
                    // Builds the names and valueList in step and finds the current value's index.
                    // With values [A, B, C] and a current value whose id equals B's, row becomes
                    // 1; with no value or no match it stays 0.
                    for (int i = 0; i < selectedOption.option.values.size(); i++) {
                        OptionValueObject value = selectedOption.option.values.get(i);

                        valueList.add(value);
                        currentElements.add(value.getLanguageName());
                        if (selectedOption.value != null) {
                            if (value.objectId == selectedOption.value.objectId) {
                                row = i;
                            }
                        }

                    }
                    selectorView.setElements(currentElements);
                    selectorView.showTab();

                    // Preselects the current value's row once the elements are in place.
                    selectorView.selectedIndex = row;
                    // Phones show the selector in the LEFT destination and larger models in the
                    // RIGHT one.
                    if (getBaseActivity().getModel() == BaseModel.PHONE) {
                        getBaseActivity().switchFragment(selectorView, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                    } else {
                        getBaseActivity().switchFragment(selectorView, BaseDestination.RIGHT, BaseDirection.FORWARD_NO_ANIM);
                    }
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();

                }
            }
        });

        // The toolbar starts hidden, and checkIfFormIsValid hides it again whenever no leaf group
        // is reached.
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setVisibility(View.GONE);

        Button validate = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
        validate.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Does the same as tapping the validate row: it stores the group in the license and passes
        // the shared stack on.
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Activate/Validate");
                ReflashOnlineLicenseValidationFragment validationFragment = new ReflashOnlineLicenseValidationFragment();
                selectedLicense.selectedGroup = selectedGroup;
                validationFragment.selectedLicense = selectedLicense;
                validationFragment.choiceStack = choiceStack;
                validationFragment.setCaller(getThis());
                validationFragment.setReturnDestination(BaseDestination.LEFT);
                getBaseActivity().switchFragment(validationFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });
        tab.addButton(validate);

        layout.addView(table);
        layout.addView(tab);

        return finalizeFragment(layout);
    }

    @Override
    public boolean backAllowed() {
        // A license that needs regeneration cannot be left while no add-ons are available; the
        // dialog only explains this, and its OK button just logs.
        if (selectedLicense.requiresRegen && availableAddOns.size() == 0) {
            CustomDialog dialog = new CustomDialog(this.getBaseActivity(), "", this.getBaseActivity().getString(R.string.regen_license_back_forbidden), null, DialogButtons.CONTINUE);
            dialog.setPositiveButton(this.getResources().getString(R.string.ok_string), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(16, 1, "Pressed OK");
                }
            });
            dialog.create();
            return false;
        }
        return true;
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Returns IGNORE in every case, after switching back to the caller itself when leaving is
        // allowed.
        if (backAllowed()) {
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            } else {
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            }
        }
        return BaseBackAction.IGNORE;
    }

    /**
     * Posts a delayed switch back to the caller; any earlier pending runnable is removed first, so
     * at most one bounce is queued.
     */
    private Handler backHandler = null;
    private final Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A license already validated on the next screen sends the user straight back to the
        // caller 100 ms after this fragment resumes.
        if (this.selectedLicense != null && this.selectedLicense.hasBeenValidated) {
            if (backHandler != null) {
                backHandler.removeCallbacks(backRunnable);
            }
            backHandler = new Handler();
            backHandler.postDelayed(backRunnable, 100);
            return;
        }

        if (adapter != null && table != null) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
        // With an empty stack, choiceStackPosition 0 clamps to -1, so the check returns at once.
        checkIfFormIsValid();
        // The first resume fetches the option data; later resumes leave again when no edits
        // remain, because nothing here can be changed.
        if (!gotLicenseInfo) {
            requestLicenseOptions();
        } else {
            if (selectedLicense.editsLeft == 0) {
                if (backHandler != null) {
                    backHandler.removeCallbacks(backRunnable);
                }
                backHandler = new Handler();
                backHandler.postDelayed(backRunnable, 100);
            }
        }
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Handles only valid replies, split by command name: the option tree, then the ids of
        // activated options.
        if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if (data.getCommandString().equals("appLicenseInfo")) {
                LicenseOptionXMLParser parse = new LicenseOptionXMLParser();
                parse.boundLicense = selectedLicense;
                try {
                    // A parse failure is only printed; setGroups still receives whatever groups
                    // the parser collected.
                    String text = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    parse.parseXML(text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                selectedLicense.setGroups(parse.groups);

                //Copy the immutable and paid flags from the full option list, adding options not yet present
                for (LicenseOptionObject seedOption : selectedLicense.allOptions) {
                    boolean found = false;
                    for (LicenseOptionObject constrainedOption : currentOptions) {
                        if (seedOption.option.objectId == constrainedOption.option.objectId) {
                            constrainedOption.option.immutableOption = seedOption.option.immutableOption;
                            constrainedOption.option.paidOption = seedOption.option.paidOption;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        currentOptions.add(seedOption);
                    }
                }
                // Appends treeDepth + 1 empty slots after any existing ones and points
                // choiceStackPosition at the first new slot. An empty stack with depth 2 gets 3
                // slots and position 0.
                int treeDepth = selectedLicense.groupTree.treeDepth();

                choiceStackPosition = choiceStack.size();
                for (int i = 0; i < treeDepth + 1; i++) {
                    LicenseOptionObject object = new LicenseOptionObject();
                    object.option = null;
                    object.value = null;
                    choiceStack.add(object);
                }

                // Copies of the bound choices that share option and value objects; clearing a
                // copy's value below does not touch currentOptions.
                ArrayList<LicenseOptionObject> containedOptions = new ArrayList<>();
                for (LicenseOptionObject object : currentOptions) {
                    LicenseOptionObject containedOption = new LicenseOptionObject();
                    containedOption.value = object.value;
                    containedOption.option = object.option;
                    containedOptions.add(containedOption);
                }

                LicenseGroupTreeNode node = selectedLicense.groupTree;

                // For each node reached, fresh options are built and given the bound value when
                // the node offers that value id. Otherwise the copy's value is cleared before
                // findNextMatchingNode uses the copies.
                while (node != null) {
                    if (node != null) {
                        ArrayList<LicenseOptionObject> nextOptions = nextOptionsForNode(node);
                        for (LicenseOptionObject choice : nextOptions) {
                            for (LicenseOptionObject bindingChoice : containedOptions) {
                                if (bindingChoice.option.objectId == choice.option.objectId) {
                                    boolean found = false;
                                    for (OptionValueObject value : choice.option.values) {
                                        if ((bindingChoice.value != null) && (value.objectId == bindingChoice.value.objectId)) {
                                            choice.value = bindingChoice.value;
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        bindingChoice.value = null;
                                    }
                                    // An option with exactly one value gets it automatically
                                    // unless the bound option is paid or immutable; the copy takes
                                    // it too if it had none.
                                    if (choice.option.values.size() == 1) {
                                        if (!bindingChoice.option.paidOption && !bindingChoice.option.immutableOption) {
                                            choice.value = choice.option.values.get(0);
                                            if (bindingChoice.value == null) {
                                                bindingChoice.value = choice.value;
                                            }
                                        }
                                    }
                                }
                            }
                            // Each choice is placed in order; placing moves on through the node's
                            // options while they are multi-valued, paid or immutable, and stops at
                            // the first auto-filled single-valued one.
                            choiceStack.set(choiceStackPosition, choice);
                            choiceStackPosition++;
                            if (choice.option.values.size() != 1 || choice.option.paidOption || choice.option.immutableOption) {
                                continue;
                            } else {
                                choice.value = choice.option.values.get(0);
                                break;
                            }
                        }
                    }
                    node = node.findNextMatchingNode(containedOptions);
                }
                checkIfFormIsValid();
                gotLicenseInfo = true;
                // With no edits left the fragment skips editing and goes straight to validation
                // with the group stored on the license.
                if (selectedLicense.editsLeft == 0) {
                    selectedGroup = this.selectedLicense.selectedGroup;
                    goToValidationWith((ReflashOnlineLicenseEditFragment) getThis());
                } else {
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }
            }
            if (data.getCommandString().equals("appActivatedLicense")) {
                // The reply is read as comma-separated ids using the platform default charset.
                // counter advances once per allOptions match, so for "12,15" with two matched
                // choices the first gets 12 and the second 15.
                String str = new String(data.getCurrentFile().getFileData());
                String[] ints = str.split(",");
                int counter = 0;
                for (LicenseOptionObject finalChoice : finalChoices) {
                    for (LicenseOptionObject licensedOption : selectedLicense.allOptions) {
                        if (licensedOption.option.objectId == finalChoice.option.objectId) {
                            licensedOption.objectId = Integer.parseInt(ints[counter]);
                            //Update the license's bound options
                            boolean found = false;
                            // A bound option whose final value is null is dropped. The break right
                            // after remove is needed, because continuing a for-each over the
                            // changed ArrayList would throw ConcurrentModificationException.
                            for (LicenseOptionObject boundOption : selectedLicense.options) {
                                if (boundOption.option.objectId == finalChoice.option.objectId) {
                                    found = true;
                                    boundOption.objectId = Integer.parseInt(ints[counter]);
                                    boundOption.value = finalChoice.value;
                                    if (boundOption.value == null) {
                                        selectedLicense.options.remove(boundOption);
                                        break;
                                    }
                                }
                            }
                            // A choice with no bound entry is added only when it carries a value.
                            if (!found) {
                                if (finalChoice.value != null) {
                                    LicenseOptionObject object = new LicenseOptionObject();
                                    object.objectId = Integer.parseInt(ints[counter]);
                                    object.option = licensedOption.option;
                                    object.value = finalChoice.value;
                                    selectedLicense.options.add(object);
                                }
                            }

                            counter++;
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds a row label such as "Speed : 120", "Speed : ---" when no value is set, or "Speed :
     * Not purchased" for an unset paid option. An entry with no option returns the initial
     * placeholder text.
     */
    private String buildOptionString(LicenseOptionObject option) {
        String optionString = "OH NO";
        if (option.option == null) {
            return optionString;
        } else if (option.value == null) {
            if (option.option.isPaidOption()) {
                optionString = String.format("%s : Not purchased", option.option.getLanguageName());
            } else {
                optionString = String.format("%s : ---", option.option.getLanguageName());
            }
        } else {
            optionString = String.format("%s : %s", option.option.getLanguageName(), option.value.getLanguageName());
        }
        return optionString;
    }

    @Override
    public void notifyNewElementSelected(BaseActivity activity, BaseDestination returnDestination, String elementName, int index) {
        // Index -1 means the selector closed without a pick and is handled as a close.
        if (index == -1) {
            notifyClose(activity, returnDestination);
            return;
        }

        // Entries after the edited one lose their values, and choiceStackPosition moves to just
        // past the edited row, so the later rows show as "...".
        int currentStackPoint = choiceStack.indexOf(selectedOption);
        choiceStackPosition = currentStackPoint + 1;
        for (int i = currentStackPoint; i < choiceStack.size(); ++i) {
            LicenseOptionObject object = choiceStack.get(i);
            if (i >= choiceStackPosition) {
                object.value = null;
            }
        }

        // valueList follows the selector's element order, so the index selects the value directly.
        selectedOption.value = valueList.get(index);

        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    @Override
    public void notifyClose(BaseActivity activity, BaseDestination returnDestination) {
        // Closing while no value is set, or while the value's id is -1, picks the option's first
        // value through the selection path.
        if ((selectedOption.value == null || selectedOption.value.objectId == -1) && selectedOption.option.values.size() > 0) {
            notifyNewElementSelected(activity, returnDestination, selectedOption.option.values.get(0).getLanguageName(), 0);
        }
        int currentStackPoint = choiceStack.indexOf(selectedOption);
        choiceStackPosition = currentStackPoint + 1;
        // Unlike a selection, closing also drops the options of every later slot, so the tree walk
        // below refills them.
        for (int i = 0; i < choiceStack.size(); ++i) {
            LicenseOptionObject object = choiceStack.get(i);
            if (i >= choiceStackPosition) {
                object.option = null;
                object.value = null;
            }
        }
        boolean finished = false;
        //Walk the matching nodes, filling the stack until a choice needs input
        while (!finished) {
            ArrayList<LicenseGroupTreeNode> nodes = selectedOption.relatedNode.findDeepestMatchingTree(choiceStack);
            LicenseGroupTreeNode node = nodes.get(nodes.size() - 1);
            if (node == selectedOption.relatedNode) {
                break;
            }
            if (node.group != null && node.options.size() == 0) {
                selectedGroup = node.group;
                break;
            }
            ArrayList<LicenseOptionObject> nextOptions = nextOptionsForNode(node);
            finished = true;
            for (LicenseOptionObject choice : nextOptions) {
                choiceStack.set(choiceStackPosition, choice);
                choiceStackPosition++;
                if (!choice.option.immutableOption) {
                    if (choice.option.values.size() != 1) {
                        continue;
                    }
                    choice.value = choice.option.values.get(0);
                }
                finished = false;
                break;
            }
            // Any group recorded in an earlier pass is dropped, because this pass went on past it.
            selectedGroup = null;
        }

        adapter.notifyDataSetChanged();
        table.invalidateViews();

        int cur = currentStackPoint;
        while ((cur + 1) < choiceStack.size()) {
            LicenseOptionObject object = choiceStack.get(cur + 1);
            if (!obeysConstraints() && cur != choiceStack.size() - 1) {
                if (object.option != null && object.option.values.size() > 0) {
                    object.value = object.option.values.get(0);
                }
                cur++;
            } else {
                break;
            }
        }

        // Only non-phone models re-check the form here.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            checkIfFormIsValid();
        }

        // Switches an empty BaseFragment into the RIGHT destination with BACK_NO_ANIM once editing
        // is done.
        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK_NO_ANIM);
    }

    private void requestLicenseOptions() {
        HashMap<String, String> dict = new HashMap<>();
        // Locale.CANADA pins the number formatting so the ids do not depend on the device locale;
        // the reply comes back through notifyWeb as "appLicenseInfo".
        dict.put("baseId", String.format(Locale.CANADA, "%d", selectedLicense.baseId));
        dict.put("licenseId", String.format(Locale.CANADA, "%d", selectedLicense.objectId));

        WebDataModel.getSharedInstance().requestCommand("appLicenseInfo", WebEvent.WEB_GOT_REGISTRATION, dict, this);
    }

    /**
     * Opens validation with oldVC as its caller, so going back returns here and onResume can
     * bounce further. On phones it uses this fragment's own return destination.
     */
    private void goToValidationWith(ReflashOnlineLicenseEditFragment oldVC) {
        ReflashOnlineLicenseValidationFragment validationFragment = new ReflashOnlineLicenseValidationFragment();
        selectedLicense.selectedGroup = selectedGroup;
        validationFragment.selectedLicense = selectedLicense;
        validationFragment.choiceStack = choiceStack;
        validationFragment.setCaller(oldVC);
        validationFragment.setReturnDestination(BaseDestination.LEFT);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            getBaseActivity().switchFragment(validationFragment, this.getReturnDestination(), BaseDirection.FORWARD);
        } else {
            getBaseActivity().switchFragment(validationFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
        }

    }

    /**
     * Groups the node's tree options by option id into new entries, each with its own
     * OptionObject, so the values added here never change the source option. Example: (Speed,1),
     * (Speed,2), (Mode,A) gives Speed with [1, 2] and Mode with [A]. relatedNode records the node
     * for later tree lookups.
     */
    private ArrayList<LicenseOptionObject> nextOptionsForNode(LicenseGroupTreeNode node) {
        ArrayList<LicenseOptionObject> inGroup = new ArrayList<>();

        for (LicenseGroupTreeOption option : node.options) {
            OptionObject opt = option.choice.option;

            boolean found = false;
            for (LicenseOptionObject exOption : inGroup) {
                if (exOption.option.objectId == opt.objectId) {
                    exOption.option.values.add(option.choice.value);
                    found = true;
                    break;
                }
            }

            if (!found) {
                LicenseOptionObject nextOptionObj = new LicenseOptionObject();
                nextOptionObj.option = new OptionObject();
                // The entry takes the id of the first tree option found for this option id.
                nextOptionObj.objectId = option.choice.objectId;
                nextOptionObj.relatedNode = node;

                nextOptionObj.option.objectId = opt.objectId;
                // Copies both language names and the flags, so the row label and the edit rules
                // match the source option.
                nextOptionObj.option.setName(opt.getLanguageName("en"));
                nextOptionObj.option.setNameFr(opt.getLanguageName("fr"));
                nextOptionObj.option.immutableOption = opt.immutableOption;
                nextOptionObj.option.paidOption = opt.paidOption;
                nextOptionObj.option.defaultValue = opt.defaultValue;
                nextOptionObj.value = null;

                // An immutable option shows the license's bound value; if several bound entries
                // match, the last one wins.
                if (opt.immutableOption) {
                    for (LicenseOptionObject immutableOption : selectedLicense.options) {
                        if (immutableOption.option.objectId == opt.objectId) {
                            nextOptionObj.value = immutableOption.value;
                        }
                    }
                }

                nextOptionObj.option.values.add(option.choice.value);

                inGroup.add(nextOptionObj);
            }
        }

        for (int i = 0; i < inGroup.size(); i++) {
            int opt = inGroup.get(i).option.objectId;
        }
        return inGroup;
    }

    /**
     * Scans down from choiceStackPosition, clamped to the last slot, for the deepest entry whose
     * chosen value leads in its node to a leaf group. It then records that group and marks the
     * following slot with -2 as the validate row. Example: with size 4 and position 5, the scan
     * starts at 3.
     */
    private void checkIfFormIsValid() {
        int num = choiceStackPosition;
        if (num >= choiceStack.size()) {
            num = choiceStack.size() - 1;
        }
        if (num < 0) {
            return;
        }

        boolean isValid = false;

        // Earlier validate marks are cleared first, so at most one row carries -2 after the check.
        for (LicenseOptionObject object : choiceStack) {
            if (object.objectId == -2) {
                object.objectId = 0;
            }
        }

        while (!isValid && num >= 0) {
            LicenseOptionObject object = choiceStack.get(num);

            if (object != null && object.option != null && object.relatedNode != null) {
                for (LicenseGroupTreeOption choice : object.relatedNode.options) {
                    if (object.option.objectId == choice.choice.option.objectId) {
                        if (object.value != null && object.value.objectId == choice.choice.value.objectId) {
                            LicenseGroupTreeNode nextNode = choice.nextNode;
                            if (nextNode != null && nextNode.group != null && nextNode.options.size() == 0) {
                                isValid = true;
                                selectedGroup = nextNode.group;
                                choiceStack.get(num + 1).objectId = -2;
                                adapter.notifyDataSetChanged();
                                table.invalidateViews();
                                break;
                            }
                        }
                    }
                }
            }
            num--;
        }

        // When no leaf is reached the toolbar is hidden.
        if (!isValid) {
            tab.setVisibility(View.GONE);
        }
    }

    private boolean obeysConstraints() {
        boolean obeysConstraints = true;

        return obeysConstraints;
    }

    /**
     * Renders choiceStack rows 0 to choiceStackPosition, reading the fragment's stack and position
     * directly.
     */
    private class ReflashLicenseEditAdapter extends BaseAdapter {

        private final Context ctx;

        private ReflashLicenseEditAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getCount() {
            // The extra row past choiceStackPosition is the "..." placeholder or the validate row.
            if (choiceStack.size() == 0) {
                return 0;
            } else {
                return choiceStackPosition + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses one SINGLE cell type, so any recycled view can be reused as it is.
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            LicenseOptionObject object = choiceStack.get(position);
            String text;
            boolean use;
            boolean enable;
            LabelStyle style = LabelStyle.STANDARD_CENTERED;

            CellView cell = (CellView) convertView;
            CellSingleView container = (CellSingleView) cell.getInnerView();
            // The validate row is checked and enabled, and a placeholder row is checked but
            // disabled. A choice row is unchecked and enabled only for a mutable option with other
            // than one value while edits are left.
            if (object.objectId == -2) {
                text = ReflashOnlineLicenseEditFragment.this.getResources().getString(R.string.validate_string);
                use = true;
                enable = true;
            } else {
                if (position >= choiceStackPosition) {
                    text = "...";
                    use = true;
                    enable = false;
                } else {
                    text = buildOptionString(object);
                    use = false;
                    style = LabelStyle.STANDARD;
                    enable = !use && (position < choiceStackPosition) && (!object.option.immutableOption) && (object.option.values.size() != 1) && (selectedLicense.editsLeft != 0);
                }
            }

            cell.setPrimaryLabel(text, style);

            cell.setChecked(use);
            cell.setEnabled(enable);

            // Keeps the ListView's check state in step with the cell's own checked flag.
            table.setItemChecked(position, use);
            cell.updateCell(position, getCount());

            return convertView;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Every row reports enabled, so each tap reaches the click listener, which applies its own
         * conditions.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
