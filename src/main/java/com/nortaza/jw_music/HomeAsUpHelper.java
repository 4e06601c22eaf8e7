package com.nortaza.jw_music;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean homeUpEnabled = false;
    private boolean homeUpChecked = false;

    /**
     * Works out once whether home-as-up should be used and returns the cached
     * result afterwards.
     */
    public final boolean shouldUseHomeAsUp(Activity activity, String action) {
        // The result is computed on the first call only; later calls ignore both arguments, even
        // for a different activity.
        if (!this.homeUpChecked) {
            // Any action except "none", null included, enables it; "none" still enables it when a
            // parent activity name is found.
            this.homeUpEnabled = !"none".equals(action)
                    || ActionBarHelper.getParentActivityName(activity) != null;

            this.homeUpChecked = true;
        }
        return this.homeUpEnabled;
    }
}
