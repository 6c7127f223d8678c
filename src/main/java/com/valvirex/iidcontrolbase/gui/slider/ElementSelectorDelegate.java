package com.valvirex.iidcontrolbase.gui.slider;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;

/**
 * Receives the choice made in an element selector (ElementSelectorFragment,
 * MapValueSelectionFragment) and its closing.
 */
public interface ElementSelectorDelegate {

    /**
     * Called when an element was chosen.
     *
     * @param activity     the activity that shows the selector
     * @param destination  where the selector is shown
     * @param element      the chosen element (its text, or its kind), "" when none
     * @param elementIndex the position of the chosen element, -1 when none
     */
    void notifyNewElementSelected(BaseActivity activity, BaseDestination destination, String element, int elementIndex);

    /**
     * Called when the selector closes without a further choice.
     *
     * @param activity    the activity that shows the selector
     * @param destination where the selector was shown
     */
    void notifyClose(BaseActivity activity, BaseDestination destination);
}
