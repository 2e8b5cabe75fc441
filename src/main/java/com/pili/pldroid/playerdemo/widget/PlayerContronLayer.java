/*
 * A LinearLayout that changes focus moves in the player control layer. Up or down onto an empty
 * ll_menu_content is blocked. Moving left from menu_id_lines clears the menu selection and jumps
 * to iv_next. Moving up between radio buttons turns the button being left orange.
 */
package com.pili.pldroid.playerdemo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.xl.tvlive.R;

public class PlayerContronLayer extends LinearLayout {
    public PlayerContronLayer(Context context) {
        super(context);
    }

    public PlayerContronLayer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ResourceType")
    @Override
    public View focusSearch(View currentFocused, int direction) {
        View view = super.focusSearch(currentFocused, direction);
        // Returning null when ll_menu_content has no children means no focus target is found, so
        // focus never lands on an empty menu.
        if ((direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) && view != null && view.getId() == R.id.ll_menu_content && ((ViewGroup)view).getChildCount() == 0) {
            return null;
        } else if (direction == View.FOCUS_LEFT && currentFocused.getId() == R.id.menu_id_lines) {
            ((RadioGroup) findViewById(R.id.ll_menu)).clearCheck();
            // The menu is unchecked before focus leaves it for iv_next.
            return findViewById(R.id.iv_next);
        } else if (direction == View.FOCUS_UP && currentFocused instanceof RadioButton && view instanceof RadioButton) {
            ((RadioButton)currentFocused).setTextColor(getResources().getColor(R.color.orange));
        }
        return view;
    }
}
