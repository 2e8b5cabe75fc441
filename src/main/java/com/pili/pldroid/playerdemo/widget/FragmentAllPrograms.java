/*
 * Two-pane channel browser for the player screen, with a left RecyclerView of categories and a
 * right one for the selected category's channels. On attach, update() reads the activity's data
 * off the UI thread and hashes its JSON to see whether anything changed. On the UI thread it then
 * either rebinds the channel rows or rebuilds the category adapter. Focusing a category hands the
 * row to a ClickThread, whose callback clicks the last focused category row. Clicking a channel
 * plays it through the activity, a long press collects it, and focusSearch steers D-pad moves
 * between the panes.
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

import java.util.ArrayList;
import java.util.List;

public class FragmentAllPrograms extends RelativeLayout {
    /**
     * Both adapters' bind code reads this list, and update() replaces it.
     */
    private List<Program> programs;
    BaseRecycleAdapter adapterParent;
    BaseRecycleAdapter adapterChilds;
    /**
     * Hash of the last data set that led to a full rebuild. It is compared inside update()'s
     * background task.
     */
    private String md5;
    private int cur = 0;
    /**
     * Created on the first category focus and reused while its isCiickRun flag is set.
     */
    private ClickThread clickThreadUpDown;
    /**
     * The category row that last gained focus. focusSearch and getFirstFocusView return to it, and
     * it is cleared whenever the categories are rebuilt.
     */
    private View lastParentView;
    private Drawable collectedDrawable;
    private Program curProgram;
    private RecyclerView rv_list;
    private RecyclerView rv_list_child;
    private FocusFixedLinearLayoutManager linearLayoutManagerParent,linearLayoutManagerChild;
    /**
     * Both lists use FocusFixedLinearLayoutManager, so up and down moves past the last visible row
     * scroll it into view. The child manager is also used to find rows by position after a click.
     */
    public FragmentAllPrograms(Context context) {
        super(context);
        inflate(context, R.layout.fragment_all_programs, this);
        collectedDrawable = context.getResources().getDrawable(R.drawable.icon_collect_small);
        rv_list = findViewById(R.id.rv_list);
        rv_list_child = findViewById(R.id.rv_list_childs);
        linearLayoutManagerParent = new FocusFixedLinearLayoutManager(context);
        linearLayoutManagerChild = new FocusFixedLinearLayoutManager(context);
        rv_list.setLayoutManager(linearLayoutManagerParent);
        rv_list_child.setLayoutManager(linearLayoutManagerChild);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The data is reloaded on every attach, so returning to this view picks up changes made
        // elsewhere.
        update();
    }

    public void update() {
        AppContext.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // getDatas() casts the context to IjkVideoViewActivity on the worker thread. A
                // null Data gives a null list, which ends up hiding both panes.
                final List<Program> datas = getDatas();
                String md5 = Utils.getMD5(AppContext.getGson().toJson(datas));
                // unchanged data: only refresh the child list
                if (FragmentAllPrograms.this.md5 != null && FragmentAllPrograms.this.md5.equals(md5)) {
                    AppContext.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            programs = datas;
                            if (adapterChilds != null) {
                                adapterChilds.notifyDataSetChanged();
                            }
                        }
                    });
                    return;
                }
                // Recorded before the UI post, so a later call carrying the same data takes the
                // shorter path.
                FragmentAllPrograms.this.md5 = md5;

                AppContext.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list the adapters read is swapped here, on the UI thread, with them.
                        programs = datas;
                        // The old category rows are being replaced, so the remembered one must not
                        // be reused for focus.
                        lastParentView = null;
                        if (programs != null && programs.size() > 0) {
                            rv_list.setVisibility(VISIBLE);
                            rv_list_child.setVisibility(VISIBLE);
                            adapterParent = new BaseRecycleAdapter<Program>(programs) {
                                @Override
                                protected void bindData(BaseViewHolder holder, final int position) {
                                    final Program program = programs.get(position);
                                    holder.setText(R.id.btn_program, program.getCategoryName());
                                    holder.setText(R.id.tv_count, (program.getChannelsList() == null ? 0 : program.getChannelsList().size()) + "个节目");
                                    holder.getContentView().setOnFocusChangeListener(new OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean hasFocus) {
                                            if (hasFocus) {
                                                // Refocusing the same row does nothing, so returning
                                                // focus to a category does not click it again.
                                                if (lastParentView != null && lastParentView.equals(view)){
                                                    return;
                                                }
                                                lastParentView = view;
                                                // While a ClickThread is running, a new focus only
                                                // updates its lastClickTime. Otherwise a new one
                                                // starts on its own thread. Its callback posts to
                                                // the UI thread and clicks whichever row
                                                // lastParentView holds at that moment, not the row
                                                // that started it.
                                                if (clickThreadUpDown != null && clickThreadUpDown.isCiickRun) {
                                                    clickThreadUpDown.lastClickTime = System.currentTimeMillis();
                                                } else {
                                                    clickThreadUpDown = new ClickThread(new ClickThread.Callback() {
                                                        @Override
                                                        public void onExecute() {
                                                            AppContext.runOnUIThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (lastParentView != null) {
                                                                        lastParentView.performClick();
                                                                    }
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
                                    loadChild(position);
                                }

                                @Override
                                public void onItemLongClick(View view, int position) {

                                }

                            });
                            rv_list.setAdapter(adapterParent);


                            // The first category is loaded only when no channel adapter exists
                            // yet. On later rebuilds the existing channel pane stays as it was.
                            if (adapterChilds == null) {
                                curProgram = programs.get(0);
                                loadChild(0);
                            }
                        }else{
                            // With no categories both panes are hidden, and getFirstFocusView then
                            // returns null.
                            rv_list.setVisibility(GONE);
                            rv_list_child.setVisibility(GONE);
                        }

                    }
                });

            }
        });

    }

    /**
     * Called both from binding and from a long press. The long press passes the pressed row
     * directly, so the collect icon updates without notifying the adapter.
     */
    public void updateChildView(ProgramChild child, int position, View view) {
        TextView name = view.findViewById(R.id.btn_program);
        boolean isCollect = ((IjkVideoViewActivity) getContext()).getData().isCollected(child.getId());
        ProgramChild curProgramChild = ((IjkVideoViewActivity) getContext()).getCurProgramChild();
        boolean isCurPlay = curProgramChild != null && curProgramChild.id == child.id;

        name.setText((position + 1) + "." + child.getName());
        name.setTextColor(getContext().getResources().getColor(isCurPlay ? R.color.orange : R.color.white));
        name.setCompoundDrawablesWithIntrinsicBounds(null, null, isCollect ? collectedDrawable : null, null);
        name.setCompoundDrawablePadding(isCollect ? 5 : 0);
        // Records the playing row's index in cur.
        if (isCurPlay) {
            cur = position;
        }
    }

    /**
     * Replaces the channel adapter with one for the chosen category, and does nothing when there
     * are no categories. curProgram is set here so channel clicks play from this category.
     */
    private void loadChild(int position) {
        if (programs == null || programs.size() == 0) {
            return;
        }
        curProgram = programs.get(position);
        final List<ProgramChild> programChildList = curProgram.getChannelsList();
        // The adapter captures this channel list, so later changes to programs do not reach it
        // until loadChild runs again.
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
            public void onItemClick(View view, final int position) {
                if (getContext() instanceof IjkVideoViewActivity){
                    ((IjkVideoViewActivity) getContext()).play(curProgram, position);
                    // After play, focus goes back to the clicked row 200 ms later, looked up by
                    // position through the child layout manager.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View row = linearLayoutManagerChild.findViewByPosition(position);
                            // Gone when the row was scrolled off or the list rebuilt in the meantime.
                            if (row != null)
                                row.requestFocus();
                        }
                    },200);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (getContext() instanceof IjkVideoViewActivity) {
                    ((IjkVideoViewActivity) getContext()).collect(programChildList.get(position));
                    updateChildView(programChildList.get(position), position, view);
                }
            }

        });
        // Setting a new adapter replaces the old rows, so whether the pane had focus is read first
        // and focus is requested again afterwards.
        boolean hasFocus = rv_list_child.hasFocus();
        rv_list_child.setAdapter(adapterChilds);

        if (hasFocus){
            rv_list_child.requestFocus();
        }
    }



    public ArrayList<Program> getDatas() {
        Data data =  ((IjkVideoViewActivity) getContext()).getData();
        return data == null?null:data.getDatas();
    }


    /**
     * Routes D-pad moves by view id. From a category (ll_parent), right goes to the channel pane
     * only while it is visible. Up and down stay among categories and return null at the ends, so
     * focus stays put. Left falls through to the normal search.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        FocusFinder ff = FocusFinder.getInstance();
        View v = ff.findNextFocus(this, focused, direction);
        if (direction == View.FOCUS_LEFT && focused.getId() == R.id.btn_program && v != null
                && v.getId() == R.id.ll_parent) {
            // moving left from a channel returns to the last focused category
            if (lastParentView != null) {
                return lastParentView;
            }
        } else if (focused.getId() == R.id.ll_parent) {
            if (direction == View.FOCUS_RIGHT) {
                return rv_list_child.getVisibility() == VISIBLE ? rv_list_child : null;
            } else if (direction != View.FOCUS_LEFT) {
                return v != null && v.getId() == R.id.ll_parent ? v : null;
            }
        }
        View view = super.focusSearch(focused, direction);
        // When the chosen view is a RadioButton, the remembered category row is deselected.
        if (view != null && view instanceof RadioButton){
            if (lastParentView != null){
                lastParentView.setSelected(false);
            }
        }
        return view;
    }

    /**
     * Returns the last focused category, or the category list itself if none has had focus yet.
     * Returns null while the categories are hidden.
     */
    public View getFirstFocusView(){
        return rv_list != null && rv_list.getVisibility() == View.VISIBLE ?lastParentView != null ? lastParentView : rv_list:null;
    }
}
