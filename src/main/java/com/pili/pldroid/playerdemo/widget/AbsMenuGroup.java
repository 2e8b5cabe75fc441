/*
 * Builds a radio-button menu from a list that a subclass supplies through getDatas(). The full
 * constructor inflates one button per item from itemLayout(), lets set() fill it in, and tags it
 * with its index. One check listener maps the checked button back to that index and reports the
 * index and the item to the caller's OnCheckListener.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.xl.tvlive.R;

import java.util.List;

public abstract class AbsMenuGroup<T, D> extends RadioGroup {
	private D defaultValue;

	/**
	 * Scans the children in order and returns the index of the first checked one. With three
	 * buttons and the second checked it returns 1, and it returns 0 when nothing is checked. Every
	 * child must be a RadioButton for the cast to hold.
	 */
	public int getCheckIndex() {
		for (int index = 0, len = getChildCount(); index < len; index++) {
			if (((RadioButton) getChildAt(index)).isChecked()) {
				return index;
			}
		}
		return 0;
	}

	public AbsMenuGroup(Context context) {
		this(context, LinearLayout.VERTICAL);
	}

	public AbsMenuGroup(Context context, int orientation) {
		super(context);
		setOrientation(orientation);
	}

	/**
	 * getDatas(), itemLayout() and set() are called during construction, before any subclass field
	 * initialisers run, so overrides must not depend on subclass instance fields.
	 */
	@SuppressWarnings("deprecation")
	public AbsMenuGroup(Context context, int orientation, D defaultValue,
						final OnCheckListener<T> onCheckListener) {
		this(context, orientation);
		this.defaultValue = defaultValue;
		final List<T> datas = getDatas();
		if (datas != null && datas.size() > 0) {
			for (int i = 0; i < datas.size(); i++) {
				RadioButton rb = (RadioButton) LayoutInflater.from(context)
						.inflate(itemLayout(), null);
				// The index is stored in a tag, and the listener reads it back to pick the item
				// from datas.
				rb.setTag(R.id.pos,i);
				set(rb, datas.get(i), defaultValue, i);
				addView(rb);
			}
			// The listener is installed only when there is at least one item, so a null or empty
			// list leaves an empty group with no callback.
			setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (onCheckListener != null){
						// Finds the checked button by its id and unboxes its stored index, so
						// every child must carry the R.id.pos tag.
						int pos= (Integer) group.findViewById(group.getCheckedRadioButtonId()).getTag(R.id.pos);
						onCheckListener.onCheck(pos,datas.get(pos));
					}
				}
			});
		}
	}

	public AbsMenuGroup(Context context, D defaultValue,
						final OnCheckListener<T> onCheckListener) {
		this(context, LinearLayout.VERTICAL, defaultValue, onCheckListener);
	}

	@LayoutRes
	protected int itemLayout() {
		return R.layout.item_menu;
	}

	/**
	 * set Data to display
	 *
	 * @param rb
	 * @param data
	 * @param defaultValue
	 * @param pos
	 */
	public abstract void set(RadioButton rb, T data, D defaultValue, int pos);

	/**
	 * get Data
	 */
	public abstract List<T> getDatas();

	/**
	 * This constructor, used from XML, adds no buttons and no listener, and defaultValue stays
	 * null.
	 */
	public AbsMenuGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * listen whether user click the RadioButton
	 *
	 */
	public interface OnCheckListener<T> {
		void onCheck(int pos, T data);
	}
}
