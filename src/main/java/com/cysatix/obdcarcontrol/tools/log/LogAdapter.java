/*
 * Supplies RecyclerView rows for Log's entries, built entirely in code. Each row is a
 * RelativeLayout with a monospace time TextView and a message TextView to its right, sharing a
 * baseline. Rows alternate background by position parity through two view types, so recycled rows
 * keep the right color. No copy of the list is held: count and bind read Log.getList() each time,
 * so the owner must call notifyDataSetChanged after appends.
 */
package com.cysatix.obdcarcontrol.tools.log;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.R;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.RowHolder> {
    /**
     * Text sizes are in sp.
     */
    private static final float MESSAGE_TEXT_SIZE = 22;
    private static final float TIME_TEXT_SIZE = 18;

    /**
     * These paddings are in dp and are scaled by screen density in RowHolder.
     */
    private static final int RIGHT_PADDING_PIXEL = 4;
    private static final int LEFT_PADDING_PIXEL = 4;
    private static final int TOP_PADDING_PIXEL = 4;
    private static final int BOTTOM_PADDING_PIXEL = 4;

    /**
     * Fixed ids let the RelativeLayout rules refer to the two TextViews. Each row is its own
     * layout, so repeating the ids across rows does not clash.
     */
    private static final int INTERNAL_TIME_ID = 0x0fff0001;
    private static final int INTERNAL_MESSAGE_ID = 0x0fff0002;

    /**
     * These are ARGB values with alpha below ff, so rows are slightly translucent.
     */
    private static final int EVEN_ROW_BACKGROUND_COLOR = 0xdddddddd;
    private static final int ODD_ROW_BACKGROUND_COLOR = 0xeeeeeeee;

    private static final int EVEN_ROW_TYPE = 0;
    private static final int ODD_ROW_TYPE = 1;

    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? EVEN_ROW_TYPE : ODD_ROW_TYPE;
    }

    private final float mDensity;
    private final Typeface mainTypeface;
    private final Typeface monoTypeface;

    /**
     * Fonts are loaded from resources once, and density is cached for the padding math.
     */
    LogAdapter(Context context) {
        mainTypeface = ResourcesCompat.getFont(context, R.font.robotocondensed_light);
        monoTypeface = ResourcesCompat.getFont(context, R.font.notosansmono_extracondensedlight);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        {
            // Forces the RecyclerView's own layout params to match its parent each time a row is
            // created. This needs the parent to already have layout params, which LogFragment
            // sets.
            final ViewGroup.LayoutParams params = parent.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            parent.setLayoutParams(params);
        }

        {
            final RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
            // The row fills the width and wraps its height.
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            relativeLayout.setBackgroundColor(viewType == EVEN_ROW_TYPE ? EVEN_ROW_BACKGROUND_COLOR: ODD_ROW_BACKGROUND_COLOR);
            return new RowHolder(relativeLayout);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binds from the live list, so the position must be below the list's current size.
        holder.bindModel(Log.getList().get(position));
    }

    @Override
    public int getItemCount() {
        return Log.getList().size();
    }


    class RowHolder extends RecyclerView.ViewHolder {
        TextView mTime;
        TextView mMessage;

        RowHolder(ViewGroup view) {
            super(view);

            // At density 2.0, 4 dp of padding becomes 8 px.
            final int leftPadding = (int)(LEFT_PADDING_PIXEL*mDensity);
            final int topPadding = (int)(TOP_PADDING_PIXEL*mDensity);
            final int rightPadding = (int)(RIGHT_PADDING_PIXEL*mDensity);
            final int bottomPadding = (int)(BOTTOM_PADDING_PIXEL*mDensity);

            // time
            {
                // time textview itself
                mTime = new TextView(itemView.getContext());
                mTime.setId(INTERNAL_TIME_ID);
                mTime.setTypeface(monoTypeface);
                mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIME_TEXT_SIZE);
                mTime.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Refers to the message view even though it is added later, since RelativeLayout
                // resolves rules by id at layout time.
                param.addRule(RelativeLayout.ALIGN_BASELINE, INTERNAL_MESSAGE_ID);
                view.addView(mTime, param);
            }

            // message
            {
                // message textview itself
                mMessage = new TextView(itemView.getContext());
                mMessage.setId(INTERNAL_MESSAGE_ID);
                mMessage.setTypeface(mainTypeface);
                mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, MESSAGE_TEXT_SIZE);
                mMessage.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

                final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The message takes the rest of the width to the right of the time. Long messages
                // wrap and make the row taller.
                param.addRule(RelativeLayout.RIGHT_OF, mTime.getId());
                view.addView(mMessage, param);
            }
        }

        /**
         * Only time and message are shown; priority is ignored.
         */
        void bindModel(LogEntry model) {
            mTime.setText(model.getTime());
            mMessage.setText(model.getMessage());
        }
    }
}
