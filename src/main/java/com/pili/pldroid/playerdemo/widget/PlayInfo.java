/*
 * An overlay that shows a channel's zero-padded number, its name, and the names of the channels
 * before and after it, then hides itself after about five seconds. The Program overload fills the
 * neighbours from the channel list, while the ProgramChild overload shows dashes for them. Every
 * setVisibility(VISIBLE), including the ones inside showInfo, records the time and restarts
 * hideRunnable. That runnable checks every 2 s and hides the view once 5 s have passed, so calling
 * showInfo again keeps it on screen.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.xl.tvlive.R;

import java.util.List;

public class PlayInfo extends RelativeLayout{
    private TextView tv_program_info_num;
    private TextView tv_program_info_name;
    private TextView tv_program_info_pre;
    private TextView tv_program_info_next;
    public PlayInfo(Context context) {
        super(context);
        init();
    }

    public PlayInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_program_info, this);
        tv_program_info_num = findViewById(R.id.tv_info_program_number);
        tv_program_info_name = findViewById(R.id.tv_info_program_name);
        tv_program_info_pre = findViewById(R.id.tv_info_program_pre);
        tv_program_info_next = findViewById(R.id.tv_info_program_next);
    }
    public void showInfo(ProgramChild programChild, int position) {
        if(programChild == null || position < 0) {
            return;
        }
        setVisibility(VISIBLE);
        // Positions are 0-based, so the number shown starts at 1.
        tv_program_info_num.setText(getNumber(position+1));
        tv_program_info_name.setText(programChild.getName());
        tv_program_info_pre.setText("---");
        tv_program_info_next.setText("---");
    }
    public void showInfo(Program chlidPrograms, int postionInProgram) {
        // A null program, a missing list or an index out of range returns without changing what is
        // shown.
        if(chlidPrograms == null ||chlidPrograms.getChannelsList() == null || postionInProgram < 0 || postionInProgram >= chlidPrograms.getChannelsList().size()) {
            return;
        }
        List<ProgramChild> channels = chlidPrograms.getChannelsList();
        setVisibility(VISIBLE);
        tv_program_info_num.setText(getNumber(postionInProgram+1));
        tv_program_info_name.setText(channels.get(postionInProgram).getName());
        // Dashes stand in for a missing neighbour: both for a single channel, the previous one at
        // the first index, the next one at the last index.
        if(channels.size() == 1) {
            tv_program_info_pre.setText("---");
            tv_program_info_next.setText("---");
        } else if(postionInProgram == 0) {
            tv_program_info_pre.setText("---");
            tv_program_info_next.setText(channels.get(postionInProgram+1).getName());
        } else if(postionInProgram == channels.size()-1) {
            tv_program_info_pre.setText(channels.get(postionInProgram-1).getName());
            tv_program_info_next.setText("---");
        } else {
            tv_program_info_pre.setText(channels.get(postionInProgram-1).getName());
            tv_program_info_next.setText(channels.get(postionInProgram+1).getName());
        }

    }

    /**
     * Left-pads with zeros to four digits: 7 becomes "0007", and 12345 is left as it is.
     */
    private String getNumber(int position) {
        String result = String.valueOf(position);
        if(result.length() < 4) {
            int length = result.length();
            for(int i=0;i<4-length;i++) {
                result = "0"+result;
            }
        }
        return result;
    }

    private long lastShowTime;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(getVisibility() == VISIBLE) {
                // Example: shown at t=0, the first check runs almost at once and reposts, checks
                // again at 2 s and 4 s, and hides the view at about 6 s.
                if(System.currentTimeMillis()-lastShowTime>=5000) {
                    setVisibility(GONE);
                } else {
                    postDelayed(this, 2000);
                }

            }
        }
    };

    @Override
    public void setVisibility(int visibility) {
        // A pending check is removed first, so only one chain runs at a time, and hiding cancels
        // it.
        removeCallbacks(hideRunnable);
        if(visibility == VISIBLE) {
            post(hideRunnable);
            lastShowTime = System.currentTimeMillis();
        }
        super.setVisibility(visibility);
    }
}
