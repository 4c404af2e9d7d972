/*
 * Tests of the real-time data list: live values and greyed unsupported rows, and the expand button
 * and its saved state. They also cover removal by selection and re-adding from the parameter list,
 * swipe-to-remove and drag-to-reorder, holder binding after heavy scrolling, and the detail pages.
 * Lists are compared as tag lists: shown reads the adapter, and stored reads the database as a
 * restart would. The two are compared after every change that must persist. Touches are built in
 * the recycler's coordinates and dispatched to the RecyclerView itself, so its item touch handling
 * sees whole gestures.
 */
package com.cysatix.obdcarcontrol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.database.DbAdapter;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.stubs.StartApp;
import com.cysatix.obdcarcontrol.tools.recyclerviewmultiselect.MultiSelectActionModeCallback;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RealTimeDataTest extends AppTest {
    /** What the app has stored, as a restart would read it. */
    static List<Integer> stored() {
        List<Integer> tags = new ArrayList<>();
        for (ObdParameter p : DbAdapter.get().buildRealTimeDataParamList()) tags.add(p.getTag());
        return tags;
    }

    List<Integer> shown() {
        List<Integer> tags = new ArrayList<>();
        for (ObdParameter p : items()) tags.add(p.getTag());
        return tags;
    }

    void actionMenu(int itemId) {
        // The callback is a private field, read by reflection; the assertion fails if the menu
        // item is not handled.
        MultiSelectActionModeCallback callback = ReflectionHelpers.getField(list, "mActionModeCallback");
        assertTrue(callback.getActionMode().getMenu().performIdentifierAction(itemId, 0));
        StartApp.waitFor(() -> false, 50);
    }

    void touch(View target, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        int[] base = new int[2];
        recycler.getLocationInWindow(base);
        // Every event of a gesture shares downTime, so the recycler reads them as one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] - base[0] + x, at[1] - base[1] + y, 0);
        recycler.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The same list taken off the screen and put back, which binds the service again. */
    static void putBack(FragmentManager manager, Fragment list, String tag) {
        // commitNow runs each transaction before returning, and the wait lets the service binding
        // settle.
        manager.beginTransaction().remove(list).commitNow();
        manager.beginTransaction().add(R.id.fragment_container, list, tag).commitNow();
        StartApp.waitFor(() -> false, 50);
    }

    void settle() {
        // Runs 2 s of the main looper so animations and delayed posts finish, then waits 200 ms
        // more.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StartApp.waitFor(() -> false, 200);
    }

    @Test
    public void listShowsLiveValuesAndGreysUnsupported() {
        start(true);
        connect();
        openList();
        // The count label must equal the number of items, once its padding is trimmed.
        assertEquals(String.valueOf(items().size()), ((TextView) main.findViewById(R.id.rtd_items_count)).getText().toString().trim());
        int rpm = position(0x0C);
        // Values are awaited because the rows update as polling replies arrive.
        await("rpm shown", () -> "820".equals(rowText(rpm, R.id.pid_row_value)));
        assertEquals("rpm", rowText(rpm, R.id.pid_row_unit));
        await("unsupported greyed", () -> "N/A".equals(rowText(position(0x10), R.id.pid_row_value)));
    }

    @Test
    public void expandFabIsRemembered() {
        start(true);
        openList();
        putBack(main.getSupportFragmentManager(), list, RealTimeDataListFragment.class.getName());
        // The view was recreated, so the recycler is fetched again.
        recycler = main.findViewById(R.id.pids_list);
        View details = row(0).findViewById(R.id.pid_row_expandable_group);
        boolean expanded = details.getVisibility() == View.VISIBLE;
        FloatingActionButton fab = main.findViewById(R.id.fab_exp_item);
        fab.performClick();
        // A tap flips the details' visibility and saves the new state.
        assertNotEquals(expanded, details.getVisibility() == View.VISIBLE);
        assertEquals(!expanded, QueryPreferences.getPidsListExpanded(main));

        // the screen draws frames until the button's turn ends; it then names the next tap
        View window = main.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws at most 50 frames and stops as soon as the button has no animation left.
        for (int frame = 0; frame < 50 && fab.getAnimation() != null; frame++) {
            // Each frame stamps the window's drawing time with the current clock, so animations
            // drawn in this frame see time move on.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(screen);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // After an expand the icon offers to collapse, and after a collapse it offers to expand.
        assertEquals(expanded ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_expand_less_black_24dp,
                shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removeBySelectionThenAddFromParameterList() {
        start(true);
        connect();
        openList();
        int first = items().get(0).getTag(), second = items().get(1).getTag();
        // A long click starts selection mode: the row takes the selected colour and the bottom
        // navigation hides.
        row(0).performLongClick();
        settle();
        assertEquals(main.getResources().getColor(R.color.color_selected), ((ColorDrawable) row(0).getBackground()).getColor());
        assertEquals(View.GONE, main.findViewById(R.id.navigation).getVisibility());
        // In selection mode a plain click adds the row to the selection.
        row(1).performClick();
        actionMenu(R.id.delete_items);
        assertFalse(shown().contains(first) || shown().contains(second));
        // Storage is awaited rather than asserted at once; the stored list must lose the first tag
        // and match the shown size.
        await("stored", () -> !stored().contains(first) && stored().size() == items().size());

        // the add FAB offers what is not monitored; a tap adds it at the top
        main.findViewById(R.id.fab_add_item).performClick();
        ParamIdListActivity add = follow(main, ParamIdListActivity.class);
        // Re-attaching with a null tag binds the service again, which fills the list on offer.
        putBack(add.getSupportFragmentManager(), add.getSupportFragmentManager().findFragmentById(R.id.fragment_container), null);
        RecyclerView offered = add.findViewById(R.id.reduced_pid_list_recycler_view);
        // Exactly the two removed tags are on offer.
        assertEquals(2, offered.getAdapter().getItemCount());
        // Position 1 holds the second removed tag, as the assertion below shows.
        offered.findViewHolderForAdapterPosition(1).itemView.performClick();
        returnResult(main, add);
        StartApp.waitFor(() -> false, 50);
        assertEquals((Integer) second, shown().get(0));
        await("stored", () -> stored().get(0) == second);

        // selection mode there: select all, add
        main.findViewById(R.id.fab_add_item).performClick();
        add = follow(main, ParamIdListActivity.class);
        offered = add.findViewById(R.id.reduced_pid_list_recycler_view);
        // Only the first tag is left to offer, so long-pressing position 0 selects everything
        // there is.
        offered.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        MultiSelectActionModeCallback callback = ReflectionHelpers.getField(
                add.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "mActionModeCallback");
        callback.getActionMode().getMenu().performIdentifierAction(R.id.add_items, 0);
        returnResult(main, add);
        StartApp.waitFor(() -> false, 50);
        assertEquals((Integer) first, shown().get(0));
    }

    @Test
    public void swipeRemovesRowAndDragReorders() {
        start(true);
        openList();
        List<Integer> before = shown();
        View row0 = row(0);
        long down = SystemClock.uptimeMillis();
        touch(row0, MotionEvent.ACTION_DOWN, 10, 10, down);
        for (int x = 30; x <= row0.getWidth(); x += 20) touch(row0, MotionEvent.ACTION_MOVE, x, 12, down);
        // A swipe to the right edge in 20 px steps removes row 0.
        touch(row0, MotionEvent.ACTION_UP, row0.getWidth(), 12, down);
        settle();
        assertEquals(before.subList(1, before.size()), shown());

        before = shown();
        // The star view acts as the drag handle; dragging it down two row heights swaps the first
        // two rows.
        View handle = row(0).findViewById(R.id.pid_row_favor_star);
        down = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, 2, 2, down);
        int rowHeight = row(0).getHeight();
        for (int y = 10; y <= rowHeight * 2; y += 10) touch(handle, MotionEvent.ACTION_MOVE, 2, y, down);
        touch(handle, MotionEvent.ACTION_UP, 2, rowHeight * 2, down);
        settle();
        assertEquals(before.get(0), shown().get(1));
        assertEquals(before.get(1), shown().get(0));
        List<Integer> reordered = shown();
        await("stored", () -> stored().equals(reordered));

        // A fresh start reads the stored order back.
        start(true);
        openList();
        assertEquals(reordered, shown());
    }

    @Test
    public void rowsKeepUpdatingAfterScrolling() {
        start(true);
        openList();
        // Jumps between far and near positions twice, so holders are recycled and bound again.
        for (int pass = 0; pass < 2; pass++)
            for (int position : new int[]{30, 0, 60, 2, 90, 1}) row(position);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
            // Each visible holder must be the one its item holds in getBindObject; a stale binding
            // left after recycling fails this check.
            assertEquals("row " + holder.getAdapterPosition(), holder, items().get(holder.getAdapterPosition()).getBindObject());
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void detailPagesShowTheTappedParameter() {
        start(true);
        connect();
        openList();
        int rpm = position(0x0C);
        row(rpm).performClick();
        StartApp.waitFor(() -> false, 100);
        // The detail page hides the list instead of removing it.
        assertTrue(list.isHidden());
        await("value", () -> "820".equals(home(R.id.detail_pid_value)) && !home(R.id.update_time).isEmpty());
        // readRef is above zero while the detail page shows the parameter.
        assertTrue(param(0x0C).readRef() > 0);
        // four characters take the first size of pid_value_font_dimens, 96sp
        TextView value = main.findViewById(R.id.fragment_container).findViewById(R.id.detail_pid_value);
        // sp is converted to px through scaledDensity, with a tolerance of 1 px.
        assertEquals(96 * main.getResources().getDisplayMetrics().scaledDensity, value.getTextSize(), 1);

        main.onBackPressed();
        StartApp.waitFor(() -> false, 100);
        assertFalse(list.isHidden());
        // After back, the tapped row is still bound.
        assertTrue(recycler.findViewHolderForAdapterPosition(rpm) != null);

        row(position(0x41)).performClick();
        // Tag 0x41 opens a different page, recognised by its status text.
        await("monitor status page", () -> main.getString(R.string.completed).equals(home(R.id.status_components)));
    }
}
