/*
 * Tests MultiSelector's position set and how MultiSelectActionModeCallback switches selection mode
 * on and off across an action mode's prepare and destroy steps.
 */
package com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectorTest {
    @Test
    public void selectedPositionsAreAFreshAscendingCopy() {
        MultiSelector selector = new MultiSelector();
        selector.setSelected(7, true);
        // The second 7 adds nothing, as positions form a set.
        selector.addSelectedPositionsAsIntList(Arrays.asList(3, 7, 5));
        selector.addSelectedPositionsAsLongList(Collections.singletonList(1L));
        selector.setSelected(5, false);
        List<Integer> positions = selector.getSelectedPositions();
        assertEquals(Arrays.asList(1, 3, 7), positions);
        // Reversing the returned list leaves the selector as it was, since each call returns a new
        // list.
        Collections.reverse(positions);
        assertEquals(Arrays.asList(1, 3, 7), selector.getSelectedPositions());
        selector.clearSelections();
        assertFalse(selector.isSelected(3));
    }

    @Test
    public void actionModeTurnsSelectionModeOnAndClearsOnPrepareUnlessRestoring() {
        MultiSelectActionModeCallback callback = new MultiSelectActionModeCallback(null) {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        };
        MultiSelector selector = callback.getMultiSelector();
        selector.setSelected(2, true);
        // With clearing off, prepare keeps position 2 and makes the selector selectable; destroy
        // then clears both and leaves selection mode.
        callback.setClearOnPrepare(false);
        callback.onPrepareActionMode(null, null);
        assertTrue(selector.isSelectable() && selector.isSelected(2));
        callback.onDestroyActionMode(null);
        assertFalse(selector.isSelectable() || selector.isSelected(2) || callback.isSelectedMode());

        selector.setSelected(4, true);
        // With clearing on, prepare drops the selection made before it.
        callback.setClearOnPrepare(true);
        callback.onPrepareActionMode(null, null);
        assertFalse(selector.isSelected(4));
    }
}
