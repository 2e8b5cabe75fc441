/*
 * Shows a two-pane TV channel browser: the left list holds the categories from the activity's data
 * and the right list holds the channels of the chosen category. update() reads the data on the
 * task executor and hashes its JSON. Only when that hash changes does it rebuild the category
 * adapter on the UI thread; otherwise it just rebinds the channel rows. When focus lands on a
 * category row, that row is handed to a ClickThread whose callback later clicks lastParentView,
 * and that click calls loadChild to swap the channel adapter. focusSearch links the two panes for
 * D-pad moves, with lastParentView as the shared memory of the active category row.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.FocusFinder;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmenia.library.adapter.BaseRecycleAdapter;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.Data;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.utils.ClickThread;
import com.pili.pldroid.playerdemo.utils.Utils;
import com.xl.tvlive.R;

import java.util.List;

public class FragmentAreaPrograms extends RelativeLayout {
    private RecyclerView rv_list;
    private List<Program> programs;
    private BaseRecycleAdapter adapterParent;
    BaseRecycleAdapter adapterChilds;
    private RecyclerView rv_list_child;
    private Program curProgram;
    private FocusFixedLinearLayoutManager linearLayoutManagerParent, linearLayoutManagerChild;
    /**
     * Hash of the last list that was applied. It stays null until the first update, so the first
     * update always rebuilds.
     */
    private String md5;
    private Drawable collectedDrawable;
    /**
     * The category row that last gained focus. It is cleared on every rebuild because the old rows
     * are discarded with the old adapter.
     */
    private View lastParentView;
    /**
     * While this thread reports isCiickRun, further focus changes only refresh its lastClickTime
     * instead of starting another thread.
     */
    private ClickThread clickThreadUpDown;

    public FragmentAreaPrograms(Context context) {
        super(context);
        inflate(context, R.layout.fragment_all_programs, this);
        collectedDrawable = context.getResources().getDrawable(R.drawable.icon_collect_small);

        rv_list = findViewById(R.id.rv_list);
        rv_list_child = findViewById(R.id.rv_list_childs);

        linearLayoutManagerParent = new FocusFixedLinearLayoutManager(context);
        // The panes get separate managers because loadChild looks up channel rows by position
        // through linearLayoutManagerChild.
        linearLayoutManagerChild = new FocusFixedLinearLayoutManager(context);

        rv_list.setLayoutManager(linearLayoutManagerParent);
        rv_list_child.setLayoutManager(linearLayoutManagerChild);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes on every attach, so reopening the panel picks up changes to the activity's
        // data.
        update();
    }

    public void update() {
        AppContext.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // getDatas runs here on the executor thread, not on the UI thread.
                final List<Program> datas = getDatas();
                // The JSON hash compares by content, so a new list object with identical content
                // counts as unchanged.
                String md5 = Utils.getMD5(AppContext.getGson().toJson(datas));
                if (FragmentAreaPrograms.this.md5 == null || !FragmentAreaPrograms.this.md5.equals(md5)) {
                    FragmentAreaPrograms.this.md5 = md5;
                    AppContext.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list the adapters read is swapped here, on the UI thread, with them.
                            programs = datas;
                            lastParentView = null;
                            // With null or empty data both panes are hidden, and the method
                            // returns before any adapter is built.
                            if (programs == null || programs.size() <= 0) {
                                rv_list.setVisibility(GONE);
                                rv_list_child.setVisibility(GONE);
                                return;
                            } else {
                                rv_list.setVisibility(VISIBLE);
                                rv_list_child.setVisibility(VISIBLE);
                            }

                            adapterParent = new BaseRecycleAdapter<Program>(programs) {
                                @Override
                                protected void bindData(BaseViewHolder holder, final int position) {
                                    Program program = programs.get(position);
                                    holder.setText(R.id.btn_program, program.getCategoryName());
                                    // The row shows the channel count followed by "个节目". A null
                                    // channel list counts as 0.
                                    holder.setText(R.id.tv_count, (program.getChannelsList() == null ? 0 : program.getChannelsList().size()) + "个节目");

                                    holder.getContentView().setOnFocusChangeListener(new OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(final View v, boolean hasFocus) {
                                            if (hasFocus) {
                                                // Refocusing the row that is already remembered does
                                                // nothing, so no extra delayed click is triggered.
                                                if (lastParentView != null && lastParentView.equals(v))
                                                    return;

                                                lastParentView = v;

                                                // Fast D-pad moves over categories reuse the running
                                                // ClickThread by stamping the current time, rather
                                                // than spawning a new thread for each row.
                                                if (clickThreadUpDown != null && clickThreadUpDown.isCiickRun) {
                                                    clickThreadUpDown.lastClickTime = System.currentTimeMillis();
                                                } else {
                                                    clickThreadUpDown = new ClickThread(new ClickThread.Callback() {
                                                        @Override
                                                        public void onExecute() {
                                                            AppContext.runOnUIThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Clicks whichever row was focused last when the
                                                                    // callback fires, which is not necessarily v.
                                                                    if (lastParentView != null)
                                                                        lastParentView.performClick();
                                                                }
                                                            });
                                                        }
                                                    });
                                                    new Thread(clickThreadUpDown).start();
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public int getLayoutId() {
                                    return R.layout.list_item_program_ex_group;
                                }
                            }.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // A category click loads that category's channels into the
                                    // right pane.
                                    loadChild(position);
                                }

                                @Override
                                public void onItemLongClick(View view, int position) {

                                }
                            });
                            rv_list.setAdapter(adapterParent);
                            // Only on the first build is the channel pane filled, with category 0.
                            // Later rebuilds keep the channel adapter that is already set.
                            if (adapterChilds == null) {
                                curProgram = programs.get(0);
                                loadChild(0);
                            }
                        }
                    });
                } else {
                    AppContext.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the hash is unchanged, the new list still replaces programs,
                            // and the channel rows are rebound so the playing and collected marks
                            // refresh.
                            programs = datas;
                            if (adapterChilds != null)
                                adapterChilds.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a new channel adapter over the category at position and remembers it in curProgram,
     * which play receives. position must be a valid index, and a null or empty programs list
     * returns early.
     */
    private void loadChild(int position) {
        if (programs == null || programs.size() == 0)
            return;

        curProgram = programs.get(position);

        // The list is captured here, so binding and long clicks keep reading this category's
        // channels even if programs is swapped later.
        final List<ProgramChild> programChildList = curProgram.getChannelsList();
        adapterChilds = new BaseRecycleAdapter<ProgramChild>(programChildList) {
            @Override
            protected void bindData(BaseViewHolder holder, int position) {
                ProgramChild programChild = programChildList.get(position);
                updateChildView(programChild, position, holder.getContentView());
            }

            @Override
            public int getLayoutId() {
                return R.layout.list_item_program_ex;
            }
        };
        adapterChilds.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                if (getContext() instanceof IjkVideoViewActivity) {
                    ((IjkVideoViewActivity) getContext()).play(curProgram, position);

                    // Waits 200 ms after play before it moves focus back to the row that was
                    // clicked.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View row = linearLayoutManagerChild.findViewByPosition(position);
                            // Gone when the row was scrolled off or the list rebuilt in the meantime.
                            if (row != null)
                                row.requestFocus();
                        }
                    }, 200);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (getContext() instanceof IjkVideoViewActivity) {
                    ((IjkVideoViewActivity) getContext()).collect(programChildList.get(position));
                    // Rebinds just this row so the collect icon shows the new state at once.
                    updateChildView(programChildList.get(position), position, view);
                }
            }
        });

        // Focus is read before setAdapter, which replaces the rows that held it. If the channel
        // pane had focus, it asks for focus again afterwards.
        boolean isHasRequestFocus = rv_list_child.hasFocus();

        rv_list_child.setAdapter(adapterChilds);

        if (isHasRequestFocus) {
            rv_list_child.requestFocus();
        }
    }

    /**
     * Set while binding to the index of the playing channel.
     */
    private int cur = 0;

    /**
     * Numbers rows from 1: position 0 named "News" shows "1.News". The playing channel is drawn
     * orange, and a collected channel gets the small icon on the right with 5 px padding. The
     * context must be an IjkVideoViewActivity.
     */
    public void updateChildView(ProgramChild programChild, int position, View view) {
        TextView bt_program = view.findViewById(R.id.btn_program);
        boolean isCollected = ((IjkVideoViewActivity) getContext()).getData().isCollected(programChild.getId());
        ProgramChild curProgramChild = ((IjkVideoViewActivity) getContext()).getCurProgramChild();

        boolean isCur = curProgramChild != null && curProgramChild.id == programChild.id;
        bt_program.setText((position + 1) + "." + programChild.getName());
        bt_program.setTextColor(getContext().getResources().getColor(isCur ? R.color.orange : R.color.white));
        bt_program.setCompoundDrawablesWithIntrinsicBounds(null, null, isCollected ? collectedDrawable : null, null);
        bt_program.setCompoundDrawablePadding(isCollected ? 5 : 0);

        if (isCur)
            cur = position;
    }

    /**
     * Returns the activity data's province list, or null while the activity has no data yet.
     */
    public List<Program> getDatas() {
        Data data = ((IjkVideoViewActivity) getContext()).getData();
        if (data == null)
            return null;
        return data.getProvinceList();
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // The geometric candidate inside this layout is computed first, and the rules below
        // override it.
        View v = FocusFinder.getInstance().findNextFocus(this, focused, direction);

        // If the nearest candidate is a category row, focus goes to the remembered one instead.
        if (direction == View.FOCUS_LEFT && focused.getId() == R.id.btn_program) {
            // moving left from a channel returns to the last focused category
            if (v != null && v.getId() == R.id.ll_parent) {
                if (lastParentView != null)
                    return lastParentView;
            }
        } else if (focused.getId() == R.id.ll_parent) {
            // Moving right from a category jumps to the channel list when it is visible; null
            // blocks the move otherwise. Up and down may only reach another category row, so at
            // either end of the list focus stays put. Left falls through to the default search.
            if (direction == View.FOCUS_RIGHT) {
                return rv_list_child.getVisibility() == VISIBLE ? rv_list_child : null;
            } else if (direction == View.FOCUS_LEFT) {

            } else {
                return v != null && v.getId() == R.id.ll_parent ? v : null;
            }
        }

        v = super.focusSearch(focused, direction);
        // When the default search lands on a RadioButton, the remembered category row is drawn
        // unselected.
        if (v != null && v instanceof RadioButton && lastParentView != null)
            lastParentView.setSelected(false);

        return v;
    }

    /**
     * Returns the remembered category row, or else the category list itself. It returns null when
     * the list is hidden because there is no data.
     */
    public View getFirstFocusView() {
        View v = null;

        if (rv_list != null && rv_list.getVisibility() == View.VISIBLE) {
            v = lastParentView != null ? lastParentView : rv_list;
        }

        return v;
    }
}
