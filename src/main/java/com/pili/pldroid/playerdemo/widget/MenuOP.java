/*
 * A slide-in side menu for the player screen. init() inflates ten text items into ll_menu.
 * Clicking or focusing one of four setting items fills ll_menu_content with a radio group built by
 * showCheck(). Any other item reports its id through OnMenuClickCallback and hides the menu.
 * setVisibility() animates the panel, moves focus to the first item and starts hideRunnable, which
 * closes the menu after about ten idle seconds; key and touch events push lastShowTime forward to
 * reset that timer. Each chosen option is saved in AppContext.config before it is reported.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.media.IjkVideoView;
import com.xl.tvlive.R;

import java.util.ArrayList;
import java.util.List;

public class MenuOP extends RelativeLayout{
	private ProgramChild curProgramChild;

	public void setOnMenuClickCallback(OnMenuClickCallback onMenuClickCallback) {
		this.onMenuClickCallback = onMenuClickCallback;
	}

	/**
	 * Receiver of menu results. The private onMenuClick() skips the call when this is null.
	 */
	OnMenuClickCallback onMenuClickCallback;
	private LinearLayout ll_menu, ll_menu_content;
	/**
	 * The setting item whose options are shown in ll_menu_content, kept selected. It is null after
	 * an action item is clicked. The option groups also send FOCUS_RIGHT to it.
	 */
	private View lastCheckedView;
	/**
	 * Idle-close loop. The first run happens right after showing, and while visible it rechecks
	 * every 3 s. Example: shown at 0 s with no input, the checks at 0, 3, 6 and 9 s see under 10
	 * s, and the check at 12 s hides the menu. A key press at 8 s moves the close to 18 s.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() == VISIBLE) {
				if ((System.currentTimeMillis() - lastShowTime) >= 10 * 1000) {
					setVisibility(GONE);
				} else {
					postDelayed(this, 3000);
				}
			}
		}
	};
	private int codeType=0;

	public MenuOP(Context context) {
		super(context);
		init();
	}

	public MenuOP(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		List<Menu> menus = new ArrayList<>();
		menus.add(new Menu(R.id.menu_id_refresh_data, "刷新数据"));
		menus.add(new Menu(R.id.menu_id_device_info, "设备信息"));
		menus.add(new Menu(R.id.menu_id_guide, "操作指南"));
		menus.add(new Menu(R.id.menu_id_screen_scale, "屏幕显示"));
		menus.add(new Menu(R.id.menu_id_decode, "播放解码"));
		menus.add(new Menu(R.id.menu_id_show_netspeed, "显示网速"));
		menus.add(new Menu(R.id.menu_id_auto_refresh, "自动刷新"));
		menus.add(new Menu(R.id.menu_id_check_update, "检查更新"));
		menus.add(new Menu(R.id.menu_id_clear_cache, "清空缓存"));
		menus.add(new Menu(R.id.menu_id_exit, "退出应用"));
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu, this);
		ll_menu = findViewById(R.id.ll_menu);
		ll_menu_content = findViewById(R.id.ll_menu_content);
		for (int i = 0; i < menus.size(); i++) {
			final TextView menu = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_menu_op, null, false);
			menu.setText(menus.get(i).name);
			menu.setId(menus.get(i).id);
			// The item's list index is stored under the R.id.pos tag.
			menu.setTag(R.id.pos, i);
			menu.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Moving focus onto a setting item clicks it, so its options appear without
					// pressing OK. Focusing an action item deselects the previous setting and
					// empties the options panel. lastCheckedView itself is not cleared here.
					if (hasFocus) {
						//播放解码，显示网速，屏幕显示比例，自动刷新
						switch (menu.getId()) {
							case R.id.menu_id_auto_refresh:
							case R.id.menu_id_decode:
							case R.id.menu_id_screen_scale:
							case R.id.menu_id_show_netspeed:
								v.performClick();
								break;
							default:
								if (lastCheckedView != null) {
									lastCheckedView.setSelected(false);
									((ScrollView) ll_menu_content.getParent()).scrollTo(0, 0);
									ll_menu_content.removeAllViews();
								}
								break;
						}
					}
				}
			});
			menu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ll_menu_content == null) return;
					((ScrollView) ll_menu_content.getParent()).scrollTo(0, 0);
					// The panel is cleared before every click, so at most one option group is
					// present. focusSearch() relies on that when it takes child 0.
					ll_menu_content.removeAllViews();
					switch (v.getId()) {
						// 播放解码 屏幕显示 显示网速 自动刷新
						case R.id.menu_id_decode:
						case R.id.menu_id_screen_scale:
						case R.id.menu_id_show_netspeed:
						case R.id.menu_id_auto_refresh:
							// lastCheckedView changes only when a different setting is clicked.
							// Clicking the same one again keeps it selected and rebuilds its
							// group.
							if (lastCheckedView == null || lastCheckedView.getId() != v.getId()) {
								if (lastCheckedView != null) {
									lastCheckedView.setSelected(false);
								}
								lastCheckedView = v;
							}
							lastCheckedView.setSelected(true);

							showCheck(menu);
							break;
						// Action items clear the selection, pass their id with null params to the
						// callback, and close the menu.
						default:
							if (lastCheckedView != null) {
								lastCheckedView.setSelected(false);
								lastCheckedView = null;
							}
							ll_menu_content.removeAllViews();
							MenuOP.this.onMenuClick(menu.getId(), null);
							setVisibility(GONE);
					}
				}
			});
			ll_menu.addView(menu);
		}
		// A touch that reaches the menu's own listener, rather than a child, closes the menu and
		// is consumed.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getVisibility() == VISIBLE) {
					setVisibility(GONE);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch passing through this layout restarts the idle timer, before children handle
		// it.
		lastShowTime = System.currentTimeMillis();
		return super.onInterceptTouchEvent(ev);
	}

	private class Menu {
		int id;
		String name;

		Menu(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private void onMenuClick(int id, Object params) {
		if (onMenuClickCallback != null)
			onMenuClickCallback.onClick(id, params);
	}

	public interface OnMenuClickCallback {
		void onClick(int id, Object params);
	}

	/**
	 * Builds the option group for one setting item. The context must be an IjkVideoViewActivity,
	 * because it is cast here to read the current program. Each branch subclasses AbsMenuGroup
	 * with the stored value, an option list, an id offset for the buttons and an onCheck that
	 * saves and reports. Ids outside the four settings add nothing to the panel.
	 */
	public void showCheck(final View menu) {
		if (menu == null) return;
		curProgramChild = ((IjkVideoViewActivity)getContext()).getCurProgramChild();
		switch (menu.getId()) {
			case R.id.menu_id_auto_refresh:
				// Stored refresh interval in minutes, 30 when unset.
				Integer cur= AppContext.config.getInt("key_reload",30);
				final AbsMenuGroup<Integer,Integer> autoRefreshMenuGroup=new AbsMenuGroup<Integer,Integer>(getContext(),cur,new AbsMenuGroup.OnCheckListener<Integer>() {
					@Override
					public void onCheck(int pos, Integer minutes) {
						AppContext.config.save("key_reload",minutes.intValue());
						// Reported in milliseconds: choosing 15 sends 15*60*1000 = 900000.
						MenuOP.this.onMenuClickCallback.onClick(menu.getId(), minutes*60*1000);
						UIKit.toastShort("已设置每"+minutes+"分钟自动刷新数据");
					}
				}) {
					@Override
					public View focusSearch(View focused, int direction) {
						// Right moves focus back to lastCheckedView; other directions use the
						// normal focus search.
						View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
						if (direction == View.FOCUS_RIGHT) {
							return lastCheckedView;
						}
						return view;
					}

					@Override
					public void set(RadioButton radioButton, Integer minutes, Integer cur, int i) {
						// The offsets 8000, 9000, 10000 and 11000 give the buttons of each group
						// distinct ids.
						radioButton.setId(i+11000);
						radioButton.setText(minutes+"");
						if(cur==minutes){
							radioButton.setChecked(true);
						}
					}

					@Override
					public ArrayList<Integer> getDatas() {
						ArrayList<Integer> data=new ArrayList<>();
						data.add(15);
						data.add(30);
						data.add(60);
						data.add(120);
						return data;
					}

				};
				ll_menu_content.addView(autoRefreshMenuGroup);
				break;
			case R.id.menu_id_decode:
				// Decode mode is stored as the chosen index into IjkVideoView.decodeTypes, 0 when
				// unset.
				final Integer curType=AppContext.config.getInt("pre_key_decode",0);
				final AbsMenuGroup<String,Integer> decodeMenuGroup=new AbsMenuGroup<String,Integer>(getContext(),curType,new AbsMenuGroup.OnCheckListener<String>() {
					@Override
					public void onCheck(int pos, String label) {
						AppContext.config.save("pre_key_decode",pos);
						MenuOP.this.onMenuClick(menu.getId(),pos);
					}
				}) {
					@Override
					public void set(RadioButton radioButton, String label, Integer cur, int i) {
						radioButton.setId(i+8000);
						radioButton.setText(label);
						// The Integer cur is unboxed here, so the stored index is compared by
						// value with the button index.
						if(cur==i){
							radioButton.setChecked(true);
						}
					}

					@Override
					public View focusSearch(View focused, int direction) {
						View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
						if (direction == View.FOCUS_RIGHT) {
							return lastCheckedView;
						}
						return view;
					}

					@Override
					public ArrayList<String> getDatas() {
						return IjkVideoView.decodeTypes;
					}
				};
				ll_menu_content.addView(decodeMenuGroup);
				break;
			case R.id.menu_id_screen_scale:
				// Stored index into the list below, 2 (the third entry) when unset.
				final int curBili = AppContext.config.getInt("bili",2);
				final AbsMenuGroup<String,Integer> mbiliMenoGroup=new AbsMenuGroup<String,Integer>(getContext(),curBili,new AbsMenuGroup.OnCheckListener<String>() {
					@Override
					public void onCheck(int pos, String label) {
						AppContext.config.save("bili",pos);
						// maps the chosen entry to the player's aspect ratio code
						int codeType=4;
						// Example: pos 1 reports 5, pos 3 reports 3, pos 4 reports 1. pos 0 and
						// any index beyond 4 report 0.
						if(pos==0){
							codeType=0;
						}else if(pos==1){
							codeType=5;
						}else if(pos==2){
							codeType=4;
						}else if(pos==3){
							codeType=3;
						}else if(pos==4){
							codeType=1;
						}else {
							codeType=0;
						}

						MenuOP.this.onMenuClick(menu.getId(),codeType);
					}
				}) {
					@Override
					public View focusSearch(View focused, int direction) {
						View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
						if (direction == View.FOCUS_RIGHT) {
							return lastCheckedView;
						}
						return view;
					}

					@Override
					public void set(RadioButton radioButton, String label, Integer cur, int i) {
						radioButton.setId(i+ 9000);
						radioButton.setText(label);
						if(cur==i){
							radioButton.setChecked(true);
						}
					}

					@Override
					public ArrayList<String> getDatas() {
						ArrayList<String> data=new ArrayList<>();
						data.add("默认");
						data.add("4:3");
						data.add("16:9");
						data.add("适应屏幕");
						data.add("全屏裁切");
						return data;
					}
				};
				ll_menu_content.addView(mbiliMenoGroup);
				break;
			case R.id.menu_id_show_netspeed:
				// Stored index, 1 (the second option) when unset.
				final int curShowSpeed=AppContext.config.getInt("netspeed",1);
				AbsMenuGroup<String,Integer> showNetspeedMenuGroup=new AbsMenuGroup<String,Integer>(getContext(),curShowSpeed,new AbsMenuGroup.OnCheckListener<String>() {
					@Override
					public void onCheck(int pos, String label) {
						AppContext.config.save("netspeed",pos);
						// Index 0 sends View.VISIBLE, any other index sends View.GONE.
						MenuOP.this.onMenuClick(menu.getId(), pos==0?View.VISIBLE:View.GONE);
					}
				}) {

					@Override
					public View focusSearch(View focused, int direction) {
						View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
						if (direction == View.FOCUS_RIGHT) {
							return lastCheckedView;
						}
						return view;
					}

					@Override
					public void set(RadioButton radioButton, String label, Integer cur, int i) {
						radioButton.setId(i+10000);
						radioButton.setText(label);
						if(cur==i){
							radioButton.setChecked(true);
						}
					}

					@Override
					public ArrayList<String> getDatas() {
						ArrayList<String> data=new ArrayList<>();
						data.add("打开");
						data.add("关闭");
						return data;
					}
				};
				ll_menu_content.addView(showNetspeedMenuGroup);
				break;
		}

	}

	/**
	 * Time of the last show, key or touch. hideRunnable measures idle time from it.
	 */
	private long lastShowTime;

	@Override
	public void setVisibility(int visibility) {
		// The layout is focusable only while visible, so a hidden menu does not take D-pad focus.
		setFocusable(visibility == VISIBLE);
		if (visibility == VISIBLE) {
			lastShowTime = System.currentTimeMillis();
			// Slides in from one own width to the right to its place over 250 ms.
			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
					0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			animation.setDuration(250);
			startAnimation(animation);
			((ScrollView) ll_menu.getParent()).scrollTo(0, 0);
			// post() rather than postDelayed(), so the first idle check runs at once and then
			// re-posts itself.
			post(hideRunnable);
			// Focusing the first item runs its focus listener, which clears any previous selection
			// and panel.
			ll_menu.getChildAt(0).requestFocus();
		} else {
			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF,
					0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			animation.setDuration(250);
			startAnimation(animation);
			// Stops the idle loop and drops the option group, so the next show starts from an
			// empty panel.
			removeCallbacks(hideRunnable);
			ll_menu_content.removeAllViews();
		}
		super.setVisibility(visibility);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the menu only while it is visible; otherwise the key passes on normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
			setVisibility(GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View focusSearch(View focused, int direction) {
		View view = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		// When focus would leave a menu item for a radio button, it goes to the first button of
		// the shown group instead of the nearest one. This casts the panel's first child to
		// RadioGroup.
		if ((focused instanceof TextView) && (view instanceof RadioButton)) {
			return ((RadioGroup) ll_menu_content.getChildAt(0)).getChildAt(0);
		}
		return FocusFinder.getInstance().findNextFocus(this, focused, direction);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event restarts the idle timer before normal dispatch.
		lastShowTime = System.currentTimeMillis();
		return super.dispatchKeyEvent(event);
	}
}
