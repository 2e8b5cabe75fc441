/*
 * Implements a slide-in program menu: a column of tab RadioButtons on the left and a content area,
 * rl_content, that holds one panel view at a time. Giving a tab focus makes it perform a click,
 * and the click handler swaps the matching panel into rl_content, creating it on first use and
 * reusing it afterwards. setVisibility drives showing and hiding: it wires listeners once,
 * restores focus to the last tab, animates the menu and starts an auto-hide check. That check
 * reads lastShowTime, which key and touch events keep refreshing. focusSearch links key navigation
 * between the tabs and the active panel.
 */
package com.pili.pldroid.playerdemo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.selmenia.library.toolkit.UIKit;
import com.xl.tvlive.R;

public class MenuProgram extends RelativeLayout {
    public MenuProgram(@NonNull Context context) {
        super(context);
        initView();
    }

    public MenuProgram(@NonNull Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    private void initView() {
        // Only inflates the layout. Listeners and view references are set up by init on the first
        // show.
        inflate(getContext(), R.layout.layout_program_menu, this);
    }

    private RelativeLayout rl_content;
    private RadioGroup rg_group;

    private FragmentAllPrograms fragmentAllPrograms;
    private FragmentMyCollect fragmentMyCollect;
    private FragmentAreaPrograms fragmentAreaPrograms;
    private FragmentProgramOrders fragmentProgramOrders;
    private FragmentShareCodePrograms shareCodePrograms;

    /**
     * Time in milliseconds of the last show, key event or touch. hideRunnable measures idle time
     * from it.
     */
    private long lastShowTime;

    /**
     * Runs on every show but does its work only once, using a null rl_content as the not-yet-wired
     * flag. Touches that reach the menu itself, meaning no child consumed them, hide it.
     */
    private void init() {

        if (rl_content == null) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (getVisibility() == VISIBLE) {
                        setVisibility(GONE);
                    }
                    return true;
                }
            });
            rl_content = findViewById(R.id.rl_content);
            rg_group = findViewById(R.id.rg_group);
            findViewById(R.id.btn_collect).setOnClickListener(onClickListener);
            findViewById(R.id.btn_collect).setOnFocusChangeListener(onFocusChangeListener);
            findViewById(R.id.all_programs).setOnClickListener(onClickListener);
            findViewById(R.id.all_programs).setOnFocusChangeListener(onFocusChangeListener);
            findViewById(R.id.all_are_programs).setOnClickListener(onClickListener);
            findViewById(R.id.all_are_programs).setOnFocusChangeListener(onFocusChangeListener);
            findViewById(R.id.btn_program_order).setOnClickListener(onClickListener);
            findViewById(R.id.btn_program_order).setOnFocusChangeListener(onFocusChangeListener);
            findViewById(R.id.btn_share_code).setOnClickListener(onClickListener);
            findViewById(R.id.btn_share_code).setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    /**
     * setVisibility(VISIBLE) first restores focus to the last tab, which may load that tab's
     * panel. The click then replaces it with the panel for showId. An id not found in this menu
     * does nothing.
     */
    public void show(@IdRes int showId) {
        if (findViewById(showId) != null) {
            setVisibility(VISIBLE);
            findViewById(showId).performClick();
        }
    }

    /**
     * Each update method refreshes a panel only if it has been created and its own visibility is
     * VISIBLE. updateAll calls all five.
     */
    public void updateShareCode() {
        if (shareCodePrograms != null && shareCodePrograms.getVisibility() == VISIBLE) {
            shareCodePrograms.update();
        }
    }

    public void updateCollect() {
        if (fragmentMyCollect != null && fragmentMyCollect.getVisibility() == VISIBLE) {
            fragmentMyCollect.update();
        }
    }

    public void undateProgramOrders() {
        if (fragmentProgramOrders != null && fragmentProgramOrders.getVisibility() == VISIBLE) {
            fragmentProgramOrders.update();
        }
    }

    public void undateAllProgram() {
        if (fragmentAllPrograms != null && fragmentAllPrograms.getVisibility() == VISIBLE) {
            fragmentAllPrograms.update();
        }
    }

    public void undateAreaProgram() {
        if (fragmentAreaPrograms != null && fragmentAreaPrograms.getVisibility() == VISIBLE) {
            fragmentAreaPrograms.update();
        }
    }

    /**
     * Focusing the order tab fires the focus listener, which clicks the tab and so loads the
     * orders panel.
     */
    public void showProgramOrders() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        findViewById(R.id.btn_program_order).requestFocus();
    }

    /**
     * Records the touch time so the auto-hide idle count restarts, while leaving the interception
     * decision to the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastShowTime = System.currentTimeMillis();
        return super.onInterceptTouchEvent(ev);
    }

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing first keeps a single panel in rl_content, and an unknown id leaves it
            // empty. Panels are built once per menu instance and re-added later, so they keep
            // their state between tab switches.
            rl_content.removeAllViews();
            switch (view.getId()) {
                default:
                    break;
                case R.id.btn_collect:
                    if (fragmentMyCollect == null) {
                        fragmentMyCollect = new FragmentMyCollect(getContext());
                    }
                    rl_content.addView(fragmentMyCollect);
                    break;
                case R.id.all_programs:
                    if (fragmentAllPrograms == null) {
                        fragmentAllPrograms = new FragmentAllPrograms(getContext());
                    }
                    rl_content.addView(fragmentAllPrograms);
                    break;
                case R.id.all_are_programs:
                    if (fragmentAreaPrograms == null) {
                        fragmentAreaPrograms = new FragmentAreaPrograms(getContext());
                    }
                    rl_content.addView(fragmentAreaPrograms);
                    break;
                case R.id.btn_program_order:
                    if (fragmentProgramOrders == null) {
                        fragmentProgramOrders = new FragmentProgramOrders(getContext());
                    }
                    rl_content.addView(fragmentProgramOrders);
                    break;
                case R.id.btn_share_code:
                    if (shareCodePrograms == null) {
                        shareCodePrograms = new FragmentShareCodePrograms(getContext());
                    }
                    rl_content.addView(shareCodePrograms);
                    break;
            }
        }
    };

    private View lastFoucesView;
    private View.OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                if (lastFoucesView != null) {
                    ((RadioButton) lastFoucesView).setTextColor(getContext().getResources().getColor(R.color.white));
                }
                lastFoucesView = view;
                view.performClick();
                UIKit.dLog("focus:" + view);
            }
        }
    };


    public void updateAll() {
        updateCollect();
        undateAllProgram();
        undateProgramOrders();
        undateAreaProgram();
        updateShareCode();
    }

    @Override
    @SuppressLint("ResourceType")
    public View focusSearch(View focused, int direction) {
        // Starts from the default nearest-view result and overrides it only for a right move from
        // a tab or a left move onto a tab.
        View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        if (focused instanceof RadioButton && direction == FOCUS_RIGHT) {
            switch (focused.getId()) {
                default:
                    break;
                case R.id.btn_program_order:
                    if (fragmentProgramOrders != null && fragmentProgramOrders.isAttachedToWindow()) {
                        // Returning null keeps focus on the order tab when its attached panel has
                        // no list to move into.
                        if (!fragmentProgramOrders.isHasList()) {
                            return null;
                        }
                    }
                    break;
                case R.id.all_are_programs:
                    if (fragmentAreaPrograms != null && fragmentAreaPrograms.isAttachedToWindow()) {
                        // For the other tabs, moving right jumps to the panel's first focus view
                        // when the panel is attached. Otherwise the default result stands.
                        view = fragmentAreaPrograms.getFirstFocusView();
                    }
                    break;
                case R.id.btn_collect:
                    if (fragmentMyCollect != null && fragmentMyCollect.isAttachedToWindow()) {
                        view = fragmentMyCollect.getFirstFocusView();
                    }
                    break;
                case R.id.all_programs:
                    if (fragmentAllPrograms != null && fragmentAllPrograms.isAttachedToWindow()) {
                        view = fragmentAllPrograms.getFirstFocusView();
                    }
                    break;
                case R.id.btn_share_code:
                    if (shareCodePrograms != null && shareCodePrograms.isAttachedToWindow()) {
                        view = shareCodePrograms.getFirstFocusView();
                    }
                    break;
            }

            // When focus is about to leave the tab, the last tab is coloured orange and the group
            // is unchecked, so the tab stays marked while focus is inside the panel.
            if (view != null) {
                ((RadioButton) lastFoucesView).setTextColor(getContext().getResources().getColor(R.color.orange));
                rg_group.clearCheck();
            }
        } else if (view instanceof RadioButton && direction == View.FOCUS_LEFT) {
            // Any left move that would land on a tab goes to the last focused tab instead of the
            // nearest one, so leaving a panel returns to the tab it belongs to.
            return lastFoucesView;
        }

        return view;
    }

    /**
     * Focuses the last used tab, or the all-programs tab if no tab has had focus yet. Either way,
     * the focus listener loads that tab's panel.
     */
    public void select() {
        if (lastFoucesView == null) {
            findViewById(R.id.all_programs).requestFocus();
        } else {
            lastFoucesView.requestFocus();
        }
    }

    // hides the menu after 10 seconds without interaction
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The check reruns every 3 seconds while the menu is visible and stops once it is
            // hidden. For example, with no input after a show at t=0, the runs at 0, 3, 6 and 9
            // seconds find less than 10 seconds idle, and the run at 12 seconds hides the menu.
            if (getVisibility() == VISIBLE) {
                if (System.currentTimeMillis() - lastShowTime >= 10 * 1000) {
                    MenuProgram.this.setVisibility(GONE);
                } else {
                    postDelayed(this, 3000);
                }
            }
        }
    };

    @Override
    public void setVisibility(int visibility) {
        // Only a visible menu can take focus.
        setFocusable(visibility == VISIBLE);
        if (visibility == VISIBLE) {
            init();
            if (lastFoucesView == null) {
                findViewById(R.id.all_programs).requestFocus();
            } else {
                lastFoucesView.requestFocus();
            }

            lastShowTime = System.currentTimeMillis();
            // Slides in from one full width to the left over 250 ms. Hiding slides back out the
            // same way.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(250);
            startAnimation(translateAnimation);
            // The hide check starts immediately. Hiding removes it so that no check runs while the
            // menu is hidden.
            post(hideRunnable);
        } else {
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            translateAnimation.setDuration(250);
            startAnimation(translateAnimation);
            removeCallbacks(hideRunnable);
        }
        super.setVisibility(visibility);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes a visible menu and consumes the key. Other keys fall through to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
                return true;
            }
        }
        UIKit.dLog("menu program focused view:" + findFocus());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event while the menu is visible counts as interaction and postpones the
        // auto-hide, before the event is dispatched.
        if (getVisibility() == VISIBLE) {
            lastShowTime = System.currentTimeMillis();
        }
        return super.dispatchKeyEvent(event);
    }
}
