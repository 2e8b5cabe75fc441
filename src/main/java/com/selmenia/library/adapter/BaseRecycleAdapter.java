/*
 * A generic list adapter base. Subclasses supply a row layout and a binding step. The base
 * inflates the rows, counts items from the datas list and routes row clicks to one optional
 * listener. Each bind sets both click listeners again before it hands off to bindData, so a
 * recycled row never keeps a listener from its earlier item.
 */
package com.selmenia.library.adapter;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * RecyclerView adapter over a list: each row is inflated from getLayoutId() and filled by
 * bindData(). A click or long click on a row's root view reaches the OnItemClickListener with the
 * row's position.
 */
public abstract class BaseRecycleAdapter<T> extends RecyclerView.Adapter<BaseRecycleAdapter.BaseViewHolder> {
    /**
     * This is the caller's list itself, not a copy, so later changes to it show after a notify
     * call. A null list is allowed and counts as zero items.
     */
    protected List<T> datas;
    private OnItemClickListener onItemClickListener;

    public BaseRecycleAdapter(List<T> datas) {
        this.datas = datas;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public BaseRecycleAdapter<T> setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself. The parent is still passed so
        // that the layout root's LayoutParams are kept.
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemLongClick(v, holder.getAdapterPosition());
                // Returning true consumes the long press, so a plain click does not fire after it.
                return true;
            }
        });
        // bindData runs after the default listeners are set, so a subclass can replace them on
        // itemView.
        bindData(holder, position);
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    protected abstract void bindData(BaseViewHolder holder, int position);

    @LayoutRes
    public abstract int getLayoutId();

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public View getContentView() {
            return itemView;
        }

        public View getView(@IdRes int id) {
            return itemView.findViewById(id);
        }

        /**
         * Returns this so calls chain, e.g. holder.setText(a, x).setText(b, y). A view that is not
         * a TextView fails the cast.
         */
        public BaseViewHolder setText(@IdRes int id, String text) {
            ((TextView) getView(id)).setText(text);
            return this;
        }
    }
}
