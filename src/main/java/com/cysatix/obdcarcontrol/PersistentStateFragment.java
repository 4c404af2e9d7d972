/*
 * Base fragment with empty save and restore hooks for subclasses to override, plus a listener
 * interface through which the host gets the fragment instance and one of two command codes.
 */
package com.cysatix.obdcarcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PersistentStateFragment extends Fragment {
    public static final int CMD_SAVE_PERSISTENT_STATE = 0;
    public static final int CMD_RESTORE_PERSISTENT_STATE = CMD_SAVE_PERSISTENT_STATE + 1;

    public interface OnPersistentStateInteractionListener {
        void onPersistentStateInteraction(PersistentStateFragment instance, int action);
    }

    public void onSavePersistentState(Bundle bundle) {
        //stub
    }

    public void onRestorePersistentState(Bundle bundle) {
        //stub
    }
}
