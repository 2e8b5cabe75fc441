/*
 * Builds a player settings panel with a row of three menu entries (source, playback speed and play
 * mode) and a horizontally scrolling area below them. The scrolling area holds the options for
 * whichever entry is checked. Focusing a menu entry checks it. The group's checked-change listener
 * then empties the option area and calls showCheck, which builds an AbsMenuGroup of option buttons
 * for that entry. Choices are reported through OnMenuClickCallback with the menu id and the chosen
 * value, and the source and play-mode choices write their state back first. The host context must
 * be an IjkVideoViewActivity, because showCheck reads the current program and speed from it.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.PlayURL;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.xl.tvlive.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPlaySet extends RelativeLayout {

    /**
     * Receives the id of the active menu entry and the chosen value: the updated ProgramChild for
     * sources, the mode label for play mode, or the Float speed.
     */
    public interface OnMenuClickCallback {
        void onClick(int id, Object object);
    }

    OnMenuClickCallback onMenuClickCallback;

    public void setOnMenuClickCallback(OnMenuClickCallback onMenuClickCallback) {
        this.onMenuClickCallback = onMenuClickCallback;
    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * A single LayoutParams instance with a right margin of the s10 dimension, assigned to every
     * option button that showCheck builds.
     */
    private RadioGroup.LayoutParams layoutParams;


    public MenuPlaySet(Context context) {
        super(context);
        init();
    }

    public MenuPlaySet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private RadioGroup ll_menu;
    private HorizontalScrollView ll_menu_content;

    /**
     * Inflates the layout, creates the shared option LayoutParams, installs the checked-change
     * listener and then adds one RadioButton per Menu entry, using the entry's id as the button
     * id.
     */
    private void init() {
        List<Menu> menuList = new ArrayList<>();
        menuList.add(new Menu(R.id.menu_id_lines, "播放源"));
        menuList.add(new Menu(R.id.menu_id_play_speed, "多倍速"));
        menuList.add(new Menu(R.id.menu_id_play_mode, "播放模式"));
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_play_set, this);
        layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, (int) this.getContext().getResources().getDimension(R.dimen.s10), 0);
        ll_menu = findViewById(R.id.ll_menu);
        ll_menu_content = findViewById(R.id.ll_menu_content);

        onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Resetting the scroll position and emptying the area first means only the newly
                // checked entry's options are shown. A clearCheck passes -1, which leaves the area
                // empty because showCheck falls to its default case.
                ll_menu_content.scrollTo(0, 0);
                ll_menu_content.removeAllViews();
                showCheck(checkedId);
            }
        };
        ll_menu.setOnCheckedChangeListener(onCheckedChangeListener);

        for (int i = 0; i < menuList.size(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.item_rb_play_set_main, null);
            radioButton.setText(menuList.get(i).name);
            radioButton.setId(menuList.get(i).id);
            // The tag records the entry's index in menuList.
            radioButton.setTag(R.id.pos, i);
            // Making the button focusable in touch mode lets a click move focus onto it, and
            // gaining focus is what checks it.
            radioButton.setFocusableInTouchMode(true);
            radioButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    RadioButton rb = (RadioButton) view;
                    // Gaining focus checks the entry, so moving across the menu with a remote
                    // switches the option area without a separate click. Losing focus changes
                    // nothing here.
                    if (hasFocus) {
                        rb.setTextColor(getResources().getColor(R.color.white));
                        ll_menu.check(rb.getId());
                    }
                }
            });
            radioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are routed through focus so that touch and key input share the same
                    // check path.
                    view.requestFocus();
                }
            });
            ll_menu.addView(radioButton);
        }
        // swallow touches so they don't reach the views underneath
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Forwards to the registered callback if there is one. With none set, the choice is dropped
     * after its state change has been made.
     */
    private void onMenuClick(int menuId, Object object) {
        if (onMenuClickCallback != null) {
            onMenuClickCallback.onClick(menuId, object);
        }
    }

    /**
     * Rebuilds the option area when the sources or speed entry is checked, for example after the
     * current program's URL list changes. With play mode or nothing checked, it does nothing.
     */
    public void reloadSources() {
        if (onCheckedChangeListener != null) {
            if (ll_menu.getCheckedRadioButtonId() == R.id.menu_id_lines || ll_menu.getCheckedRadioButtonId() == R.id.menu_id_play_speed) {
                onCheckedChangeListener.onCheckedChanged(ll_menu, ll_menu.getCheckedRadioButtonId());
            }
        }
    }

    /**
     * Acts only when options are showing. It resets the checked entry's text to white, and
     * clearCheck then fires the listener with -1, which empties the area and adds nothing.
     */
    public void clear() {
        if (ll_menu_content.getChildCount() > 0) {
            ll_menu_content.scrollTo(0, 0);
            ll_menu_content.removeAllViews();
            if(ll_menu.findViewById(ll_menu.getCheckedRadioButtonId()) != null) {
                ((RadioButton)ll_menu.findViewById(ll_menu.getCheckedRadioButtonId())).setTextColor(getResources().getColor(R.color.white));
            }
            ll_menu.clearCheck();
        }
    }

    /**
     * Re-read from the activity on every showCheck. The sources group's getDatas and onCheck read
     * this field when they run, so they see the program from the latest rebuild.
     */
    private ProgramChild curProgramChild;

    public void showCheck(final int checkedId) {
        // Throws ClassCastException if the view was created with any context other than an
        // IjkVideoViewActivity.
        curProgramChild = ((IjkVideoViewActivity) getContext()).getCurProgramChild();
        View view = null;
        switch (checkedId) {
            default:
                break;
            case R.id.menu_id_lines:
                // With no program, or with an empty URL list, no view is built and the option area
                // stays empty.
                if (curProgramChild == null || curProgramChild.getUrls() == null || curProgramChild.getUrls().size() == 0) {
                    break;
                } else {
                    // A stored source index outside 0..size-1 falls back to 0. For example, with 3
                    // URLs an index of 5 or -1 selects the first source.
                    int pos = curProgramChild.getScoure();
                    if (!(pos >= 0 && pos <= curProgramChild.getUrls().size() - 1)) {
                        pos = 0;
                    }
                    view = new AbsMenuGroup<String, Integer>(getContext(), 0, pos, new AbsMenuGroup.OnCheckListener<String>() {
                        @Override
                        public void onCheck(int pos, String label) {
                            // The chosen index is written into the shared ProgramChild before the
                            // callback, so the receiver gets the object with its new source
                            // already set.
                            curProgramChild.setScoure(pos);
                            onMenuClick(checkedId, curProgramChild);
                        }
                    }) {
                        @Override
                        public View focusSearch(View focused, int direction) {
                            return getNextView(this,focused,direction);
                        }

                        @Override
                        public void set(RadioButton radioButton, String label, Integer cur, int pos) {
                            radioButton.setLayoutParams(layoutParams);
                            // Each menu offsets its option ids by its own base. For example, the
                            // third source gets id 6002, the second play mode 7001 and the fourth
                            // speed 12003.
                            radioButton.setId(pos + 6000);
                            radioButton.setText(label);
                            // cur is unboxed, so this compares index values.
                            if (cur == pos) {
                                radioButton.setChecked(true);
                            }
                        }

                        @Override
                        public List<String> getDatas() {
                            List<String> sources = new ArrayList<>();
                            ArrayList<PlayURL> urls = curProgramChild.getUrls();
                            for (int i = 0; i < urls.size(); i++) {
                                // A label is a fixed prefix, then the 1-based index, then the
                                // URL's name. For example, index 0 named HD becomes the prefix
                                // followed by 1HD.
                                sources.add("源" + (i + 1) + urls.get(i).getName());
                            }
                            return sources;
                        }

                        @Override
                        protected int itemLayout() {
                            return R.layout.item_rb_play_set;
                        }
                    };
                }
                break;
            case R.id.menu_id_play_mode:
                // The checked mode is the stored play_mode value, or 0 when none is saved.
                // Choosing a mode saves its index and reports the label text.
                view = new AbsMenuGroup<String, Integer>(getContext(), 0, AppContext.config.getInt("play_mode", 0), new AbsMenuGroup.OnCheckListener<String>() {
                    @Override
                    public void onCheck(int pos, String label) {
                        AppContext.config.save("play_mode", pos);
                        onMenuClick(checkedId, label);
                    }
                }) {
                    @Override
                    public void set(RadioButton radioButton, String label, Integer cur, int pos) {
                        radioButton.setLayoutParams(layoutParams);
                        radioButton.setId(pos+7000);
                        radioButton.setText(label);
                        if (cur == pos) {
                            radioButton.setChecked(true);
                        }
                    }

                    @Override
                    public View focusSearch(View focused, int direction) {
                        return getNextView(this,focused,direction);
                    }

                    @Override
                    public ArrayList<String> getDatas() {
                        ArrayList<String> datas = new ArrayList<>();
                        // Indexes 0 and 1 are the values persisted as play_mode, so the order of
                        // this list defines what each stored value means.
                        datas.add("连续播放");
                        datas.add("单集循环");
                        return datas;
                    }

                    @Override
                    protected int itemLayout() {
                        return R.layout.item_rb_play_set;
                    }
                };
                break;
            case R.id.menu_id_play_speed:
                 // The checked item is the activity's current speed. The choice is sent as the
                 // Float value rather than the index.
                 view = new AbsMenuGroup<Float, Float>(getContext(), 0, ((IjkVideoViewActivity)getContext()).getPlaySpeed(), new AbsMenuGroup.OnCheckListener<Float>() {
                    @Override
                    public void onCheck(int pos, Float speed) {
                        onMenuClickCallback.onClick(checkedId,speed);
                    }
                }) {
                    @Override
                    public View focusSearch(View focused, int direction) {
                        return getNextView(this,focused,direction);
                    }

                    @Override
                    public void set(RadioButton radioButton, Float speed, Float curSpeed, int pos) {
                        radioButton.setLayoutParams(layoutParams);
                        radioButton.setId(pos + 12000);
                        // Only exactly 1.0 gets the normal-speed suffix. For example, 1.0 shows as
                        // 1.0X plus that suffix, 1.5 as 1.5X and 2 as 2.0X.
                        if (Float.compare(speed,1) == 0) {
                            radioButton.setText(speed + "X正常");
                        } else {
                            radioButton.setText(speed + "X");
                        }
                        // Float.equals compares exact values, so a current speed that is not one
                        // of the seven listed leaves every option unchecked.
                        if (curSpeed.equals(speed)) {
                            radioButton.setChecked(true);
                        }
                    }

                    @Override
                    public ArrayList<Float> getDatas() {
                        ArrayList<Float> datas = new ArrayList<>();
                        datas.add(0.5f);
                        datas.add(0.75f);
                        datas.add(1.0f);
                        datas.add(1.25f);
                        datas.add(1.5f);
                        datas.add(1.75f);
                        datas.add(2f);
                        return datas;
                    }

                    @Override
                    protected int itemLayout() {
                        return R.layout.item_rb_play_set;
                    }
                };
                break;
        }
        // Only the default case and a program without URLs leave view null.
        if (view != null) {
            ll_menu_content.addView(view);
        }
    }

    // moving down from the options returns focus to the checked menu entry
    private View getNextView(ViewGroup parent ,View focused ,int direction){
        // Other directions use the ordinary nearest-view search within the option group. On
        // FOCUS_DOWN with nothing checked, findViewById(-1) gives null, so focus does not move.
        View v = FocusFinder.getInstance().findNextFocus(parent, focused, direction);
        if (direction == FOCUS_DOWN){
            return ll_menu.findViewById(ll_menu.getCheckedRadioButtonId());
        }
        return v;
    }

    /**
     * Id and display-name pair for one top menu entry. The id becomes the RadioButton id that
     * showCheck switches on.
     */
    private class Menu {
        int id;
        String name;

        Menu(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
