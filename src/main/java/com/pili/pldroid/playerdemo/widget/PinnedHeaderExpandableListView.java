/*
 * An expandable list of program groups and their channels. A click on a channel plays it and a
 * long click collects it, but only when the context is IjkVideoViewActivity. The list can also
 * float a group header over its rows. That header exists only after showPinnedHeaderView runs, and
 * every header path returns early until then. Once it exists, onMeasure sizes it, onLayout puts it
 * at the top and dispatchDraw paints it over the rows. onScroll slides it up as the next group
 * arrives and renames it, and dispatchTouchEvent turns a tap on it into expanding or collapsing a
 * group.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.xl.tvlive.R;

import java.util.List;

public class PinnedHeaderExpandableListView extends ExpandableListView {

    private View mPinnedHeader;

    private TextView mTxtHeaderTitle;

    private int mPinnedHeaderWidth;
    private int mPinnedHeaderHeight;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs,
                                          int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs,
                                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        initView();
    }

    public void showPinnedHeaderView() {
        // The header is inflated with no parent and never added as a child, so its layout params
        // are set here and this view measures, lays out and draws it itself.
        mPinnedHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_item_program_ex, null);
        mPinnedHeader.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTxtHeaderTitle = (TextView) mPinnedHeader
                .findViewById(R.id.btn_program);
        mTxtHeaderTitle.setText("item_sticky_group-1");
        // The header size is only set in onMeasure, so a layout pass is requested; without one its
        // width and height would stay 0.
        requestLayout();
        postInvalidate();
    }

    public void initView() {
        setDividerHeight(0);
        setBackgroundColor(getContext().getResources().getColor(R.color.listbg));
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setSelector(R.drawable.item_program_bg_group);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only child rows are handled here. Group rows return false and keep the default
                // long-click behaviour.
                if (getPackedPositionType(id) == PACKED_POSITION_TYPE_CHILD) {
                    // The flat row position is turned into group and child indexes, which then
                    // index the adapter's program list.
                    long packedPosition = ((ExpandableListView)parent).getExpandableListPosition(position);
                    final int groupPosition = getPackedPositionGroup(packedPosition);
                    final int childPosition = getPackedPositionChild(packedPosition);
                    if(getContext() instanceof IjkVideoViewActivity) {
                        List<Program> programList = ((ExpandableListViewAdapter)getExpandableListAdapter()).getPrograms();
                        ProgramChild programChild = programList.get(groupPosition).getChannelsList().get(childPosition);
                        ((IjkVideoViewActivity) getContext()).collect(programChild);
                        ((ExpandableListViewAdapter)getExpandableListAdapter()).updateChildView(groupPosition,childPosition, (ExpandableListViewAdapter.ChildHolder)view.getTag());
                    }
                    UIKit.dLog(groupPosition+":"+childPosition);
                    // Returning true consumes the long click, even when the context is not the
                    // activity.
                    return true;
                }
                return false;
            }
        });
        setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
                if(getContext() instanceof IjkVideoViewActivity && getExpandableListAdapter() instanceof ExpandableListViewAdapter) {
                    List<Program> programList = ((ExpandableListViewAdapter)getExpandableListAdapter()).getPrograms();
                    ((IjkVideoViewActivity) getContext()).play(programList.get(groupPosition), childPosition);
                    // Focus goes back to the clicked row 200 ms after play has been called.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.requestFocus();
                        }
                    },200);
                }
                // Child clicks are always consumed, whatever the context or adapter is.
                return true;
            }
        });
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (mPinnedHeader == null) {
                    return;
                }
                //0 0 0 1 1 2
                int firstVisGroupPos = ExpandableListView
                        .getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
                //1 1 1 2 2 3
                int firstVisGroupNextPos = ExpandableListView
                        .getPackedPositionGroup(getExpandableListPosition(firstVisibleItem+1));
                // The top of the second visible row marks where the next row begins under the
                // header.
                View secondRow = getChildAt(1);
                if(secondRow ==null) return;
                int firstVisGroupYUnderPinnerHeight = secondRow.getTop();
                // When the next row opens a new group, the header is pushed up by the amount that
                // row overlaps it. Example: header height 60 and row top 40 give delta 20, so the
                // header is laid out from -20 to 40 and its bottom meets the new group's row.
                if (firstVisGroupNextPos == firstVisGroupPos + 1) {
                    if (firstVisGroupYUnderPinnerHeight <= mPinnedHeaderHeight) {
                        int delta = mPinnedHeaderHeight - firstVisGroupYUnderPinnerHeight;
                        mPinnedHeader.layout(0, -delta, mPinnedHeaderWidth, mPinnedHeaderHeight - delta);
                    } else {
                        mPinnedHeader.layout(0, 0, mPinnedHeaderWidth, mPinnedHeaderHeight);
                    }
                } else {
                    // Inside one group the header stays fixed at the top.
                    mPinnedHeader.layout(0, 0, mPinnedHeaderWidth, mPinnedHeaderHeight);
                }
                // The title shows the index of the first visible group.
                mTxtHeaderTitle.setText("item_sticky_group-" + firstVisGroupPos);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mPinnedHeader == null) {
            return;
        }
        // The header is measured with the list's own specs, so its width follows the list.
        measureChild(mPinnedHeader, widthMeasureSpec, heightMeasureSpec);
        mPinnedHeaderWidth = mPinnedHeader.getMeasuredWidth();
        mPinnedHeaderHeight = mPinnedHeader.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPinnedHeader == null) {
            return;
        }
        mPinnedHeader.layout(0, 0, mPinnedHeaderWidth, mPinnedHeaderHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedHeader == null) {
            return;
        }
        // The header is drawn after the rows so that it covers them.
        drawChild(canvas, mPinnedHeader, getDrawingTime());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int itemnum = pointToPosition(x, y);

        // An ACTION_UP inside the header toggles the group under the touch point and is consumed,
        // the list getting a cancel in its place to end the gesture it saw begin; every other
        // event goes to the list.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mPinnedHeader != null && y >= mPinnedHeader.getTop() && y <= mPinnedHeader.getBottom()) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                long pos = getExpandableListPosition(itemnum);
                int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                if (groupPosition != INVALID_POSITION) {
                    if (isGroupExpanded(groupPosition)) {
                        collapseGroup(groupPosition);
                    } else {
                        expandGroup(groupPosition);
                    }
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Turns a group and child index into a flat row index. Each earlier group counts one row, plus
     * its children when expanded, then one more row for the target group itself. Example: group 0
     * expanded with 3 children and group 1 collapsed; scroll(2, 1) counts 4, then 5, then 6, and
     * scrolls to row 7.
     */
    public void scroll(int groupPosition, int childPosition) {
        int index = 0;
        for (int i = 0; i < groupPosition; i++) {
            index++;
            if (isGroupExpanded(i)) {
                index += getExpandableListAdapter().getChildrenCount(i);
            }
        }
        index++;
        super.smoothScrollToPosition(index + childPosition);
    }
}
