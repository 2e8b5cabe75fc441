/*
 * Shows the share-code program groups from the host activity's Data in a left list, the channels
 * of the selected group in a right list, and a keyboard panel for entering a four-character share
 * code. update() reads the groups on a background executor and hashes their JSON to decide whether
 * the adapters must be rebuilt. It then swaps the list in on the UI thread. Focusing a group row
 * schedules a ClickThread that clicks that row, and the click runs loadChild to build the channel
 * adapter. focusSearch moves D-pad focus between the two lists and the keyboard, opening or
 * closing the keyboard panel as focus crosses it. Several casts require the view's context to be
 * an IjkVideoViewActivity.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.FocusFinder;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmenia.library.adapter.BaseRecycleAdapter;
import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.Data;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.utils.ClickThread;
import com.pili.pldroid.playerdemo.utils.DialogUtils;
import com.pili.pldroid.playerdemo.utils.Utils;
import com.xl.tvlive.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentShareCodePrograms extends RelativeLayout {
    private View shareCode;
    private RecyclerView rv_list;
    private RecyclerView rv_list_child;
    private TextView tv_add_sharecode;

    /**
     * The list the group adapter was built on: it is replaced by update() and shrunk in place by
     * removeShareCode, so adapter positions index straight into it.
     */
    private List<Program> programs;
    private EditText et_share_code;
    BaseRecycleAdapter adapterParent;
    BaseRecycleAdapter adapterChilds;
    private FocusFixedLinearLayoutManager linearLayoutManagerParent;
    private FocusFixedLinearLayoutManager linearLayoutManagerChild;
    private XLKeyBoard xlKeyBoard;
    private TextView tv_no_data;
    /**
     * Hash of the JSON of the last list that caused a rebuild; it is null until the first load, so
     * the first update() always rebuilds.
     */
    private String md5;
    /**
     * Group whose channels are shown; it is passed to play() together with the clicked channel's
     * position.
     */
    private Program curProgram;
    /**
     * Written by updateChildView with the row index of the channel that is playing.
     */
    private int cur = 0;
    /**
     * Loaded once and reused as the end-side icon of every collected channel row.
     */
    private Drawable collectedDrawable;
    /**
     * Inflates the layout into this view, gives both lists a FocusFixedLinearLayoutManager and
     * wires the keyboard callback and the panel toggle.
     */
    public FragmentShareCodePrograms(Context context) {
        super(context);
        inflate(context, R.layout.fragment_share_code, this);
        collectedDrawable = context.getResources().getDrawable(R.drawable.icon_collect_small);
        tv_no_data = findViewById(R.id.tv_no_data);
        tv_add_sharecode = findViewById(R.id.tv_add_sharecode);
        rv_list = findViewById(R.id.rv_list);
        rv_list_child = findViewById(R.id.rv_list_childs);
        linearLayoutManagerParent = new FocusFixedLinearLayoutManager(context);
        linearLayoutManagerChild = new FocusFixedLinearLayoutManager(context);
        rv_list.setLayoutManager(linearLayoutManagerParent);
        rv_list_child.setLayoutManager(linearLayoutManagerChild);
        shareCode =findViewById(R.id.share_code);
        et_share_code = findViewById(R.id.et_share_code);
        xlKeyBoard = findViewById(R.id.kb);
        xlKeyBoard.setXlKeyBoardCallback(new XLKeyBoard.XLKeyBoardCallback() {
            @Override
            public void onInput(String key) {
                // Keys are only accepted below four characters, and the fourth is submitted at
                // once. For example, "123" plus "4" sends "1234" to addShareCode. Further keys are
                // ignored until a delete or update() empties the field.
                if (et_share_code.getText().length() < 4) {
                    et_share_code.append(key);
                    if (et_share_code.getText().length() == 4)
                        ((IjkVideoViewActivity)getContext()).addShareCode(et_share_code.getText().toString());
                }
            }

            @Override
            public void onDel() {
                // Deletes only the last character; an empty field is left unchanged.
                int length = et_share_code.getText().length();
                if (length > 0)
                    et_share_code.getText().delete(length - 1, length);
            }

            @Override
            public void onSure() {
                // A complete code was already submitted by onInput, so confirm only warns about
                // short input.
                if (et_share_code.getText().length()<4){
                    UIKit.toastShort("请输入4位分享码");
                }
            }
        });
        // backToGroup is true when the panel is open, so the click closes it. The channel list
        // comes back only if a channel adapter with items exists, and showShareCode gets the new
        // panel state so the label matches it.
        tv_add_sharecode.setOnClickListener(view -> {
            final boolean backToGroup = shareCode.getVisibility()==View.VISIBLE;
            shareCode.setVisibility(backToGroup?GONE:VISIBLE);
            if (adapterChilds!=null&&adapterChilds.getItemCount()>0)
            rv_list_child.setVisibility(shareCode.getVisibility()==VISIBLE?GONE:VISIBLE);
            showShareCode(!backToGroup);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach reloads the data, so codes added or removed while the view was detached are
        // shown.
        update();
    }

    public void update(){
        et_share_code.setText("");
        AppContext.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; returns null when the activity has no Data.
                final List<Program> datas = getDatas();
                // The JSON hash compares content rather than identity. An unchanged list only
                // rebinds the channel rows, for example to refresh the playing colour or the
                // collect icon, and keeps the adapters, focus and scroll position.
                String md5 = Utils.getMD5(AppContext.getGson().toJson(datas));
                if (FragmentShareCodePrograms.this.md5 != null && FragmentShareCodePrograms.this.md5.equals(md5)) {
                    AppContext.runOnUIThread(() -> {
                        programs = datas;
                        if (adapterChilds != null)
                            adapterChilds.notifyDataSetChanged();
                    });
                    return;
                }
                // Stored on the worker thread before the UI-thread update runs, so a later call
                // compares against this list.
                FragmentShareCodePrograms.this.md5 = md5;
                AppContext.runOnUIThread(() -> {
                    // The list the adapters read is swapped here, on the UI thread, with them.
                    programs = datas;
                    // Row views of the old adapter are no longer valid targets, and clearing this
                    // makes the first focused row of the new list schedule a click.
                    FragmentShareCodePrograms.this.lastParentView = null;
                    if (programs != null && programs.size() > 0) {
                        rv_list.setVisibility(VISIBLE);
                        tv_no_data.setVisibility(GONE);
                        adapterParent = new BaseRecycleAdapter<Program>(programs) {
                            @Override
                            protected void bindData(BaseViewHolder holder, int position) {
                                final Program program = programs.get(position);
                                holder.setText(R.id.btn_program, program.getCategoryName());
                                // The count shows "0" when a group's channel list is null.
                                holder.setText(R.id.tv_count, (program.getChannelsList()==null?"0":program.getChannelsList().size()) + "个节目");
                                holder.getContentView().setOnFocusChangeListener(new OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View view, boolean hasFocus) {
                                        if (hasFocus){
                                            // Refocusing the row that already triggered a load
                                            // does nothing, so a group is reloaded only when focus
                                            // moves to another row.
                                            if (lastParentView!=null&&lastParentView.equals(view))
                                                return;
                                            lastParentView = view;
                                            // Debounce: a running click thread only gets its timer reset
                                            if (clickThreadUpDown!=null&&clickThreadUpDown.isCiickRun){
                                                // Instead of starting a second thread, the running
                                                // one gets its timer updated. Its callback clicks
                                                // whatever lastParentView is when it fires, so a
                                                // fast run through several rows clicks only the row
                                                // focused last.
                                                clickThreadUpDown.lastClickTime = System.currentTimeMillis();
                                            }else {
                                                clickThreadUpDown = new ClickThread(new ClickThread.Callback() {
                                                    @Override
                                                    public void onExecute() {
                                                        // The callback comes from the worker thread, and
                                                        // performClick must run on the UI thread.
                                                        AppContext.runOnUIThread(()->{
                                                            if (lastParentView!=null)
                                                                lastParentView.performClick();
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
                        };
                        // A click loads the group's channels; a long press asks whether to delete
                        // that share code.
                        adapterParent.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                loadChild(position);
                            }

                            @Override
                            public void onItemLongClick(View view, int position) {
                                removeShareCode(programs.get(position));
                            }
                        });
                        rv_list.setAdapter(adapterParent);
                        // Only the first build, when no channel adapter exists yet, selects group
                        // 0 automatically; later rebuilds leave the channel list as it is.
                        if (adapterChilds == null) {
                            curProgram = programs.get(0);
                            loadChild(0);
                        }
                    } else {
                        // A null or empty list shows the no-data text and hides both lists.
                        tv_no_data.setVisibility(VISIBLE);
                        rv_list.setVisibility(GONE);
                        rv_list_child.setVisibility(GONE);
                    }
                });
            }
        });
    }

    /**
     * Group row that last gained focus; focus returns to it when moving left from the channels or
     * the keyboard, and the debounced click targets it.
     */
    private View lastParentView;
    private ClickThread clickThreadUpDown;
    /**
     * Builds the channel adapter for the group at position and makes it the current group.
     */
    private void loadChild(int position){
        if (programs==null||programs.size()==0)
            return;

        // Choosing a group closes the keyboard panel so its channels can be seen.
        if (shareCode.getVisibility()==VISIBLE) {
            shareCode.setVisibility(View.GONE);
            showShareCode(false);
        }
        curProgram = programs.get(position);
        List<ProgramChild> programChildList = curProgram.getChannelsList();
        // A group without channels hides the channel list and drops the previous group's adapter,
        // so closing the keyboard panel does not show that group's channels again.
        if (programChildList==null||programChildList.size()==0){
            rv_list_child.setVisibility(GONE);
            adapterChilds = null;
            return;
        }
        // programChildList is captured by the adapter and its listeners, so their row positions
        // index this group's list.
        rv_list_child.setVisibility(View.VISIBLE);
        adapterChilds = new BaseRecycleAdapter<ProgramChild>(programChildList) {
            @Override
            protected void bindData(BaseViewHolder holder, int position) {
                final ProgramChild child = programChildList.get(position);
                updateChildView(child,position,holder.getContentView());
            }

            @Override
            public int getLayoutId() {
                return R.layout.list_item_program_ex;
            }
        };
        adapterChilds.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getContext() instanceof IjkVideoViewActivity) {
                    ((IjkVideoViewActivity)getContext()).play(curProgram,position);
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

        // setAdapter replaces the child views, including any focused one, so focus is checked
        // first and restored to the list if it was there.
        boolean isFocus = rv_list_child.hasFocus();
        rv_list_child.setAdapter(adapterChilds);
        if (isFocus)
            rv_list_child.requestFocus();
    }

    /**
     * Labels are 1-based, so position 0 named "News" shows "1.News". The playing channel, matched
     * by id with the activity's current child, is coloured orange, and a collected channel gets
     * the icon with 5 px padding.
     */
    public void updateChildView(final ProgramChild child, int position, View contentView) {
        TextView textView = contentView.findViewById(R.id.btn_program);
        boolean isCollected = getData().isCollected(child.getId());
        ProgramChild currentChild = ((IjkVideoViewActivity)getContext()).getCurProgramChild();
        boolean isPlaying = currentChild!=null&&currentChild.id==child.id;
        textView.setText(position + 1 + "." + child.getName());
        textView.setTextColor(getContext().getResources().getColor(isPlaying ? R.color.orange : R.color.white));
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, isCollected ? collectedDrawable : null, null);
        textView.setCompoundDrawablePadding(isCollected?5:0);
        if (isPlaying)
            cur = position;
    }

    public ArrayList<Program> getDatas() {
        Data data = getData();
        // update() treats this null like an empty list.
        return data == null ? null : data.getShareList();
    }

    private Data getData() {
        // Casts the context, so the view must live in an IjkVideoViewActivity.
        return ((IjkVideoViewActivity)getContext()).getData();
    }

    /**
     * A null program is ignored. On confirmation, the program is removed from Data and from the
     * local list, and the adapter is notified 50 ms later.
     */
    public void removeShareCode(Program program){
        if (program!=null){
            DialogUtils.show((IjkVideoViewActivity) getContext(), "是否删除分享码"+program.getShareCode(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Data data = getData();
                    if (data!=null){
                        // The index must be read before the removal, because the notifications
                        // below refer to the old position.
                        int pos = programs.indexOf(program);
                        data.removeShare(program);
                        programs.remove(program);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UIKit.toastShort("删除成功");
                                // For three groups with position 1 removed, this notifies removal
                                // at 1 and a change for the one row after it, so the later rows
                                // rebind with new positions.
                                adapterParent.notifyItemRemoved(pos);
                                adapterParent.notifyItemRangeChanged(pos,programs.size()-pos);
                                // When the last group is gone, both lists are hidden and
                                // unfocused, and the activity's program menu is selected.
                                if (programs.size()==0){
                                    tv_no_data.setVisibility(VISIBLE);
                                    rv_list.setVisibility(INVISIBLE);
                                    rv_list.clearFocus();
                                    rv_list_child.setVisibility(INVISIBLE);
                                    rv_list_child.clearFocus();
                                    ((IjkVideoViewActivity)getContext()).selectMenuProgram();
                                }
                            }
                        },50);
                    }
                }
            },null);
        }
    }

    /**
     * Routes D-pad focus between three regions: the keyboard, the group list and the channel list.
     * Any other case uses the default search.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (xlKeyBoard.hasFocus()){
            // Searching inside the keyboard only; null means focus reached its edge.
            View focusSearch = FocusFinder.getInstance().findNextFocus(xlKeyBoard, focused, direction);
            if (focusSearch==null) {
                // Leaving the keyboard's left edge closes the panel and returns to the last
                // focused group row, or to the list itself. If the group list is not visible, the
                // default search runs.
                if (direction == FOCUS_LEFT) {
                    if (rv_list.getVisibility()==VISIBLE) {
                        shareCode.setVisibility(GONE);
                        showShareCode(false);
                        if (adapterChilds!=null)
                            rv_list_child.setVisibility(View.VISIBLE);
                        return lastParentView==null?rv_list:lastParentView;
                    }
                } else {
                    // At the other edges, returning null keeps focus inside the keyboard.
                    return null;
                }
            }
        }
        else if (rv_list.hasFocus()){
            if (direction == FOCUS_RIGHT){
                // Moving right from the groups reaches the channels only while that list is shown.
                if (rv_list_child.getVisibility()==VISIBLE)
                    return rv_list_child;
            }
        }else if (rv_list_child.hasFocus()){
            if (direction == FOCUS_LEFT) {
                return lastParentView==null?rv_list:lastParentView;
            }else if (direction == FOCUS_RIGHT) {
                // Moving right from the channels opens the keyboard panel in their place.
                shareCode.setVisibility(View.VISIBLE);
                showShareCode(true);
                rv_list_child.setVisibility(GONE);
                return xlKeyBoard;
            }
        }
        return super.focusSearch(focused, direction);
    }

    /**
     * Returns the last focused group row, or the group list when the list is visible. Otherwise it
     * returns the keyboard and opens its panel first.
     */
    public View getFirstFocusView(){
        View firstFocusView;
        if (rv_list!=null&&rv_list.getVisibility()==VISIBLE){
            firstFocusView = lastParentView==null?rv_list:lastParentView;
        } else {
            firstFocusView = getXlKeyBoard();
        }
        if(firstFocusView instanceof XLKeyBoard) {
            shareCode.setVisibility(View.VISIBLE);
            showShareCode(true);
        }
        return firstFocusView;
    }

    /**
     * The argument is true when the panel is open. It chooses between two vertical labels, one
     * character per line, and the matching top drawable.
     */
    private void showShareCode(boolean backToGroup) {
        if (backToGroup)
            tv_add_sharecode.setText("返\n回\n频\n道\n组");
        else
            tv_add_sharecode.setText("添\n加\n分\n享\n码");
        tv_add_sharecode.setCompoundDrawablesWithIntrinsicBounds(null, tv_add_sharecode.getContext().getResources().getDrawable(backToGroup?R.drawable.share_code_left:R.drawable.share_code_right), null, null);
    }

    public XLKeyBoard getXlKeyBoard() {
        return xlKeyBoard;
    }
}
