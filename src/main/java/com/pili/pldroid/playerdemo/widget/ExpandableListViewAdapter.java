/*
 * Adapts a list of Program categories, each holding a channel list, to an ExpandableListView.
 * Categories become group rows that show a name and a channel count, and channels become numbered
 * child rows. Row views are reused through holder objects kept in each view's tag. Child rows also
 * ask the hosting IjkVideoViewActivity for the collected state and the channel now playing, so the
 * context passed in must be that activity.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.xl.tvlive.R;

import java.util.List;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<Program> programs;
    private Drawable collectedDrawable;

    public List<Program> getPrograms() {
        return programs;
    }

    public ExpandableListViewAdapter(Context mContext, List<Program> programs) {
        this.mContext = mContext;
        this.programs = programs;
        // Loaded once and shared by every collected child row.
        collectedDrawable = mContext.getResources().getDrawable(R.drawable.icon_collect_small);
    }

    @Override
    public int getGroupCount() {
        // Only this method copes with a null list. The others index programs directly and are
        // reached only for groups this count reported.
        return programs == null ? 0 : programs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<ProgramChild> channelsList = programs.get(groupPosition)
                .getChannelsList();
        // A category without a channel list counts as zero children, so expanding it shows
        // nothing.
        return channelsList == null ? 0 : channelsList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return programs.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return programs.get(groupPosition).getChannelsList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are plain positions, so child ids repeat across groups: the first channel of every group
     * has id 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;
        // On first use the row is inflated and its TextViews are cached in a holder. Recycled
        // views skip inflation and take the holder back from their tag.
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_program_ex_group, null);
            holder.name = convertView.findViewById(R.id.btn_program);
            holder.count = convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        holder.name.setText(getGroupName(groupPosition));
        // Shows the channel count followed by a fixed label. For example, a category with 12
        // channels shows 12 and then that label.
        holder.count.setText(getChildrenCount(groupPosition) + "个节目");

        return convertView;
    }

    public String getGroupName(int groupPosition) {
        return programs.get(groupPosition).getCategoryName();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.list_item_program_ex, null);
            holder.name = convertView.findViewById(R.id.btn_program);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        updateChildView(groupPosition,childPosition,holder);
        return convertView;
    }

    /**
     * Takes a row's holder, so a single row can be redrawn in place without notifying the whole
     * adapter.
     */
    public void updateChildView (int groupPosition,int childPosition,ChildHolder holder){
        ProgramChild child = programs.get(groupPosition).getChannelsList().get(childPosition);
        // Both casts require the adapter's context to be an IjkVideoViewActivity.
        boolean isCollect = ((IjkVideoViewActivity) mContext).getData().isCollected(child.getId());
        ProgramChild curProgramChild = ((IjkVideoViewActivity) mContext).getCurProgramChild();
        // Channels are matched by their id field, not by object identity, so a reloaded copy of
        // the playing channel is still highlighted.
        boolean isCurPlay = curProgramChild != null && curProgramChild.id == child.id;
        // Numbering starts at 1: the channel at index 2 named "News" reads "3.News".
        holder.name.setText((childPosition+1) + "." + child.getName());
        holder.name.setTextColor(mContext.getResources().getColor(isCurPlay?R.color.orange:R.color.white));
        // A collected channel gets the small collect icon on the right with 5 px of padding. Any
        // other channel gets no icon and no padding, which also clears the icon left on a recycled
        // row.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, isCollect ? collectedDrawable : null, null);
        holder.name.setCompoundDrawablePadding(isCollect ? 5 : 0);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class GroupHolder {
        TextView name;

        TextView count;
    }

    class ChildHolder {
        TextView name;

    }
}
