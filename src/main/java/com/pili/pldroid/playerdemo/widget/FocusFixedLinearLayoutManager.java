/*
 * Layout manager that steps in on up and down focus moves in a RecyclerView. If the target
 * position lies past the last visible row, it scrolls there first and then runs the normal focus
 * search.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

public class FocusFixedLinearLayoutManager extends LinearLayoutManager {
    public FocusFixedLinearLayoutManager(Context context) {
        super(context);
    }

    public FocusFixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FocusFixedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        // Assumes a child currently holds focus.
        int currentPos = getPosition(getFocusedChild());
        int itemCount = getItemCount();
        int lastVisiblePos = findLastVisibleItemPosition();
        int pos = currentPos;
        // Any other direction leaves pos at the focused position. That position is not past the
        // last visible row, so nothing scrolls.
        switch (direction) {
            case View.FOCUS_UP:
                pos = currentPos - 1;
                break;
            case View.FOCUS_DOWN:
                pos = currentPos + 1;
                break;
        }
        // Example: focus is on position 5, position 5 is the last visible row, and the move is
        // FOCUS_DOWN. That gives pos 6, which is scrolled to before the normal search. Moving up
        // from position 0 gives -1, and the focused view is returned unchanged.
        if (pos >= 0 && pos <= itemCount) {
            // scroll the next item into view so it can take focus
            if (pos > lastVisiblePos) {
                scrollToPosition(pos);
            }
            focused = super.onInterceptFocusSearch(focused, direction);
        }
        return focused;
    }
}
