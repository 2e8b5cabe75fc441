/*
 * A LinearLayout that changes how D-pad focus moves inside the player bottom bar. Moving up from
 * sb_play always goes to menu_id_lines. Moving down onto sb_play first clears the checked item of
 * the ll_menu radio group.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.selmenia.library.toolkit.UIKit;
import com.xl.tvlive.R;

public class PlayerBottom extends LinearLayout {
    public PlayerBottom(Context context) {
        super(context);
    }

    public PlayerBottom(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(View currentFocused, int direction) {
        // The search covers only this layout's own views, so it returns null when no view inside
        // it fits.
        View view = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (direction == View.FOCUS_UP && currentFocused.getId() == R.id.sb_play) {
            return findViewById(R.id.menu_id_lines);
        } else if (direction == View.FOCUS_DOWN && view != null && view.getId() == R.id.sb_play) {
            ((RadioGroup) findViewById(R.id.ll_menu)).clearCheck();
        }
        UIKit.dLog("player contron focusSearch:" + currentFocused + ":" + view);
        return view;
    }
}
