package com.pili.pldroid.playerdemo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xl.tvlive.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app past its guide, waits for the first channel to render, then records the streams opened.
 */
abstract class PlayingTest extends AppTest {
    protected final List<DataSource> played = new ArrayList<>();

    protected void start() throws Exception {
        AppContext.config.save("key_use_guide", true);
        launch();
        waitFor(() -> activity.getCurProgramChild() != null
                && view(R.id.app_video_loading).getVisibility() == View.GONE, 20000);
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return live();
        });
    }

    protected void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    protected int current() {
        return activity.getCurProgramChild().getId();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The panel the program menu shows now. */
    protected View panel() {
        ViewGroup content = view(R.id.rl_content);
        return content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /** The first text of each row a list shows, top to bottom. */
    protected static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row instanceof TextView ? (TextView) row : row.findViewById(R.id.btn_program);
            out.add(t.getText().toString());
        }
        return out;
    }
}
