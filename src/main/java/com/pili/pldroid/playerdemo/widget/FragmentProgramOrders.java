/*
 * Shows the schedule of the channel currently playing in the activity, one row per entry, and
 * marks the entry on air now. update() reads that channel's day list. It picks the current entry
 * by comparing the device time, as HH:mm text, with each entry's dates string. It then sets an
 * adapter that draws that row orange with a play icon, and scrolls to it. With no channel or an
 * empty schedule, only the no-data text is shown.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.FocusFinder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmenia.library.adapter.BaseRecycleAdapter;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.bean.ProgramChildDay;
import com.xl.tvlive.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FragmentProgramOrders extends RelativeLayout {
    private RecyclerView rv_list;
    private TextView tv_no_data;

    public FragmentProgramOrders(final Context context) {
        super(context);
        inflate(context, R.layout.fragment_program_orders, this);

        tv_no_data = findViewById(R.id.tv_no_data);
        rv_list = findViewById(R.id.rv_list);

        rv_list.setLayoutManager(new LinearLayoutManager(context));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            drawablePlay = context.getResources().getDrawable(R.drawable.program_order_cur);
        } else {
            drawablePlay = ContextCompat.getDrawable(context, R.drawable.program_order_cur);
        }

        // Bounds are set by hand because bindData attaches the icon with setCompoundDrawables,
        // which uses the drawable's own bounds.
        drawablePlay.setBounds(0, 0, drawablePlay.getMinimumWidth(), drawablePlay.getMinimumHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    public void update() {
        ProgramChild curProgramChild = ((IjkVideoViewActivity) getContext()).getCurProgramChild();
        if (curProgramChild == null || curProgramChild.getChildList() == null || curProgramChild.getChildList().size() <= 0) {
            tv_no_data.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
            return;
        }

        final List<ProgramChildDay> programChildDays = curProgramChild.getChildList();

        // Finds the first entry that starts later than now; the entry before it is the current
        // one. At 13:30 with entries 08:00, 12:00 and 18:00, 18:00 is found at i=2, so entry 1
        // (12:00) is current. The text comparison relies on dates being zero-padded HH:mm.
        curProgramOrder = -1;
        for (int i = 0; i < programChildDays.size(); i++) {
            ProgramChildDay programChildDay = programChildDays.get(i);

            String strDate = new SimpleDateFormat("HH:mm").format(new Date());
            boolean startsLater = strDate.compareTo(programChildDay.dates) < 0;
            if (startsLater) {
                curProgramOrder = i - 1;
                break;
            }
        }

        // Two cases end here: no entry starts later, or the first entry already does (which gives
        // -1). Both mark the last entry.
        if (curProgramOrder < 0)
            curProgramOrder = programChildDays.size() - 1;

        tv_no_data.setVisibility(View.GONE);
        rv_list.setVisibility(View.VISIBLE);

        rv_list.setAdapter(new BaseRecycleAdapter<ProgramChildDay>(programChildDays) {
            @Override
            protected void bindData(BaseViewHolder holder, int position) {
                ProgramChildDay programChildDay = programChildDays.get(position);
                holder.setText(R.id.tv_text, programChildDay.getDates() + "\n" + programChildDay.getName());

                // Both branches set the icon and the colour, because recycled rows keep whatever
                // was set when they were last bound.
                if (curProgramOrder == position) {
                    ((TextView) holder.getView(R.id.tv_text)).setCompoundDrawables(drawablePlay, null, null, null);
                    ((TextView) holder.getView(R.id.tv_text)).setTextColor(getContext().getResources().getColor(R.color.orange));
                } else {
                    ((TextView) holder.getView(R.id.tv_text)).setTextColor(getContext().getResources().getColor(R.color.white));
                    ((TextView) holder.getView(R.id.tv_text)).setCompoundDrawables(null, null, null, null);
                }
            }

            @Override
            public int getLayoutId() {
                return R.layout.item_program_childs_day;
            }
        });

        if (curProgramOrder > -1)
            rv_list.scrollToPosition(curProgramOrder);
    }

    private Drawable drawablePlay;
    /**
     * Index of the on-air entry, read by bindData. It is reset on each update.
     */
    int curProgramOrder;

    @Override
    public View focusSearch(View focused, int direction) {
        // Inside the list, a move with no candidate is blocked by returning null. A left move is
        // the exception and goes to the default search, so focus can leave the list leftwards.
        if (rv_list.hasFocus()) {
            View v = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            return v == null && direction != View.FOCUS_LEFT ? null : super.focusSearch(focused, direction);
        }
        return super.focusSearch(focused, direction);
    }

    /**
     * True only while the schedule list is shown, not the no-data text.
     */
    public boolean isHasList() {
        return rv_list != null && rv_list.getVisibility() == VISIBLE;
    }
}
