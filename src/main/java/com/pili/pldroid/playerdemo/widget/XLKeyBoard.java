/*
 * On-screen numeric keypad built in code as four rows of three inflated buttons. The buttons hold
 * positions 1 to 12, each tagged under R.id.pos. A shared click listener maps the tag to events: 1
 * to 9 and 11 send a digit through onInput, 10 calls onDel and 12 calls onSure. Each button's key
 * listener also turns hardware digit keys and DEL into onInput and onDel, so remote input works
 * while a button has focus. All events go to the one XLKeyBoardCallback from
 * setXlKeyBoardCallback; with none set, presses do nothing.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.xl.tvlive.R;

import java.util.HashMap;

public class XLKeyBoard extends LinearLayout {
    public void setXlKeyBoardCallback(XLKeyBoardCallback xlKeyBoardCallback) {
        this.xlKeyBoardCallback = xlKeyBoardCallback;
    }

    public interface XLKeyBoardCallback {
        void onSure();

        void onDel();

        void onInput(String info);
    }

    private XLKeyBoardCallback xlKeyBoardCallback;
    /**
     * Maps digit key codes to their values. The instance initializer fills it before any
     * constructor body calls initView, so the key listeners can use it.
     */
    private HashMap<Integer, Integer> numberMaps = new HashMap<>();

    public XLKeyBoard(Context context) {
        super(context);
        initView(context);
    }

    public XLKeyBoard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void addButtonIcon(Button button, int res) {
        // Ids below 1 mean no icon; otherwise the drawable goes on the left, 10 pixels from the
        // text.
        if (res < 1) return;
        button.setCompoundDrawablePadding(10);
        button.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
    }

    {
        numberMaps.put(KeyEvent.KEYCODE_0, 0);
        numberMaps.put(KeyEvent.KEYCODE_1, 1);
        numberMaps.put(KeyEvent.KEYCODE_2, 2);
        numberMaps.put(KeyEvent.KEYCODE_3, 3);
        numberMaps.put(KeyEvent.KEYCODE_4, 4);
        numberMaps.put(KeyEvent.KEYCODE_5, 5);
        numberMaps.put(KeyEvent.KEYCODE_6, 6);
        numberMaps.put(KeyEvent.KEYCODE_7, 7);
        numberMaps.put(KeyEvent.KEYCODE_8, 8);
        numberMaps.put(KeyEvent.KEYCODE_9, 9);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = (int) view.getTag(R.id.pos);
            // For positions 1 to 9 the tag is also the digit sent.
            if (pos < 10) {
                if (xlKeyBoardCallback != null) xlKeyBoardCallback.onInput(String.valueOf(pos));
                return;
            }
            if (pos == 10) {
                if (xlKeyBoardCallback != null) xlKeyBoardCallback.onDel();
                return;
            }
            // Position 11 is the bottom-middle key and stands for zero.
            if (pos == 11) {
                if (xlKeyBoardCallback != null) xlKeyBoardCallback.onInput(String.valueOf(0));
                return;
            }
            if (pos == 12) {
                if (xlKeyBoardCallback != null) xlKeyBoardCallback.onSure();
            }
        }
    };

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 4; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int j = 0; j < 3; j++) {
                // Positions run row by row: i=0 gives 1, 2, 3 and i=3 gives 10, 11, 12.
                int pos = i * 3 + j + 1;
                Button button = (Button) inflate(context, R.layout.item_keyborad_button, null);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A 3-pixel right margin separates columns and is dropped in the last column,
                // where pos is a multiple of 3 (3, 6, 9, 12).
                layoutParams.rightMargin = pos % 3 == 0 ? 0 : 3;
                layoutParams.bottomMargin = 3;
                button.setTag(R.id.pos, pos);
                // The default label is the position number; the last row replaces it with the
                // delete label, "0" and the confirm label, matching the click handling.
                String text = String.valueOf(pos);
                if (pos == 10) {
                    text = "删除";
                } else if (pos == 11) {
                    text = "0";
                } else if (pos == 12) {
                    text = "确定";
                }
                button.setText(text);
                button.setOnClickListener(onClickListener);
                button.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        // Only ACTION_DOWN is handled, so each press fires once; key-up and other
                        // keys return false and keep their normal handling, such as D-pad focus
                        // moves.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            if (numberMaps.containsKey(keyCode)) {
                                if (xlKeyBoardCallback != null) {
                                    // Example: KEYCODE_7 maps to 7 and sends "7", the same as
                                    // clicking position 7. The key is consumed even when no
                                    // callback is set.
                                    xlKeyBoardCallback.onInput(String.valueOf(numberMaps.get(keyCode)));
                                }
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                                if (xlKeyBoardCallback != null) {
                                    xlKeyBoardCallback.onDel();
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
                linearLayout.addView(button, layoutParams);
            }
            addView(linearLayout);
        }
    }
}
