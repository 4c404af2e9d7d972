/*
 * Hosts ParamIdListFragment so the user can choose parameter IDs, then returns the choice to the
 * caller. The caller builds the launch intent with newIntent, which carries a long array of IDs,
 * and onCreate hands that array to the fragment. When the fragment reports its selection, the
 * activity stores it as an Integer list under EXTRA_SELECTED_PARAM_ID_LIST with RESULT_OK and
 * finishes.
 */
package com.cysatix.obdcarcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.ArrayList;

public class ParamIdListActivity extends AppCompatActivity
        implements ParamIdListFragment.OnParamIdListFragmentInteractionListener {

    /**
     * Public so the caller can read the result from the returned intent.
     */
    public static final String EXTRA_SELECTED_PARAM_ID_LIST =
            "com.cysatix.obdcarcontrol.selected_pid_id_list";

    /**
     * Private, so only newIntent writes it.
     */
    private static final String EXTRA_PARAM_ID_LIST =
            "com.cysatix.obdcarcontrol.param_id_list";

    public static Intent newIntent(final Context aPackageContext, final long[] aParamIdList) {
        final Intent i = new Intent(aPackageContext, ParamIdListActivity.class);
        i.putExtra(EXTRA_PARAM_ID_LIST, aParamIdList);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pids);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on first creation.
        if (fragment == null) {
            final long[] paramIdList = getIntent().getLongArrayExtra(EXTRA_PARAM_ID_LIST);
            fragment = ParamIdListFragment.newInstance(paramIdList);
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem) {
        switch (aItem.getItemId()) {
            // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Finishes without setResult, so the caller receives RESULT_CANCELED and no list.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onParamIdListFragmentSelectedParams(final ArrayList<Integer> aSelectedParamIdArrayList) {
        final Intent result = new Intent();
        // The input arrives as long values but the result goes back as an Integer list.
        result.putIntegerArrayListExtra(EXTRA_SELECTED_PARAM_ID_LIST, aSelectedParamIdArrayList);
        setResult(Activity.RESULT_OK, result);

        finish();
    }
}
