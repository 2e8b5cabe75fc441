/*
 * Lists the collected channels from the activity's data in one RecyclerView, and shows a no-data
 * text when there are none. update() runs on the calling thread. It hashes the collection's JSON
 * and rebuilds the adapter only when that hash changed; otherwise it only rebinds rows. An empty
 * or missing collection also calls selectMenuProgram on the activity. A click plays the channel; a
 * long click calls collect, and on success the row is removed after a short delay.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.FocusFinder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmenia.library.adapter.BaseRecycleAdapter;
import com.selmenia.library.toolkit.StrUtil;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.Data;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.utils.Utils;
import com.xl.tvlive.R;

import java.util.List;

/**
 * 收藏夹的节目列表
 */
public class FragmentMyCollect extends RelativeLayout {
    private RecyclerView rv_list;
    /**
     * Hash of the collection last shown. It is null until the first update, so the first update
     * always builds the adapter.
     */
    private String md5;
    private BaseRecycleAdapter adapter;

    public FragmentMyCollect(Context context) {
        super(context);
        inflate(context, R.layout.fragment_my_collect, this);
        tv_no_data = findViewById(R.id.tv_no_data);
        rv_list = findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(context);
        rv_list.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    private LinearLayoutManager linearLayoutManager;
    private View lastParentView;
    private int cur = 0;

    public void update() {
        final Program collect = getCollectsProgram();
        // A null collection means the activity has no data yet. It is handled the same way as an
        // empty one.
        if (collect == null) {
            tv_no_data.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
            ((IjkVideoViewActivity) getContext()).selectMenuProgram();
            return;
        }

        String md5 = Utils.getMD5(AppContext.getGson().toJson(collect));
        if (this.md5 == null || !this.md5.equals(md5)) {
            this.md5 = md5;
            // The old rows go away with the rebuilt adapter, so the remembered row is dropped.
            lastParentView = null;
            if (collect.getChannelsList() == null || collect.getChannelsList().size() <= 0) {
                tv_no_data.setVisibility(View.VISIBLE);
                rv_list.setVisibility(View.GONE);
                ((IjkVideoViewActivity) getContext()).selectMenuProgram();
                return;
            } else {
                tv_no_data.setVisibility(View.GONE);
                rv_list.setVisibility(View.VISIBLE);
            }

            final List<ProgramChild> programChildList = collect.getChannelsList();
            adapter = new BaseRecycleAdapter<ProgramChild>(programChildList) {
                @Override
                protected void bindData(BaseViewHolder holder, int position) {
                    ProgramChild programChild = programChildList.get(position);
                    ProgramChild curProgramChild = ((IjkVideoViewActivity) getContext()).getCurProgramChild();

                    // Numbers rows from 1, so position 0 shows "1." followed by the name.
                    holder.setText(R.id.btn_program, StrUtil.appendString(position + 1, ".", programChild.getName()));
                    boolean isCur = curProgramChild != null && curProgramChild.id == programChild.id;
                    View parent = holder.getContentView();
                    // The row is made focusable so the D-pad can land on it, and each focus gain
                    // records the row in lastParentView.
                    parent.setFocusable(true);
                    parent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                lastParentView = v;
                        }
                    });
                    ((TextView) holder.getView(R.id.btn_program)).setTextColor(getContext().getResources().getColor(isCur ? R.color.orange : R.color.white));

                    // Records the index of the playing channel as rows are bound.
                    if (isCur)
                        cur = position;
                }

                @Override
                public int getLayoutId() {
                    return R.layout.list_item_program_ex;
                }
            }.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (getContext() instanceof IjkVideoViewActivity) {
                        ((IjkVideoViewActivity) getContext()).play(collect, position);
                    }
                }

                @Override
                public void onItemLongClick(View view, final int position) {
                    if (getContext() instanceof IjkVideoViewActivity) {
                        // collect returns whether it succeeded. Only then is the list view
                        // updated.
                        boolean isSuccess = ((IjkVideoViewActivity) getContext()).collect(programChildList.get(position));
                        if (isSuccess) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After the removal notice, the rows from position to the end
                                    // of programChildList are rebound so their numbers shift. For
                                    // example, removing position 2 from a list now 5 long rebinds
                                    // positions 2 to 4.
                                    adapter.notifyItemRemoved(position);
                                    adapter.notifyItemRangeChanged(position, programChildList.size() - position);

                                    // When no channels remain, update runs again to show the
                                    // no-data text.
                                    if (programChildList.size() == 0) {
                                        update();
                                    }
                                }
                            }, 50);
                        }
                    }
                }
            });
            rv_list.setAdapter(adapter);
        } else {
            // With an unchanged hash, a rebind is still posted so the playing highlight follows
            // the current channel.
            AppContext.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    // 获取收藏夹的节目列表
    public Program getCollectsProgram() {
        // Returns null while the activity has no data yet.
        Data data = ((IjkVideoViewActivity) getContext()).getData();

        if (data == null)
            return null;
        return data.getCollectsProgram();
    }

    private TextView tv_no_data;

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

    public View getFirstFocusView() {
        // Returns the list as the entry point only while it is shown, and null otherwise.
        return rv_list != null && rv_list.getVisibility() == View.VISIBLE ? rv_list : null;
    }
}
