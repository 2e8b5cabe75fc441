package com.pili.pldroid.playerdemo;

import android.widget.TextView;

import com.xl.tvlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTest {
    static final String FAVOURITE = "{\"categoryId\":-88888,\"categoryName\":\"收藏\",\"channelsList\":[{\"id\":101,\"name\":\"CCTV-1 综合\","
            + "\"urls\":[{\"source\":\"http://127.0.0.1:18080/live/cctv1.ts\",\"name\":\"线路1\"}]}]}";

    /** Jobs 2 and 12: a failed device init and notice show the default notice and are retried 30 s later, then sync, play and show the server's notice. */
    @Test
    public void failedInitAndNoticeRetriedAfter30s() throws Exception {
        String api = AppContext.API_URL;
        AppContext.API_URL = api + "/gone";
        launch();
        TextView notice = activity.findViewById(R.id.tv_notice);
        waitFor(() -> handler().hasMessages(100), 10000);
        assertEquals("欢迎使用银河直播", notice.getText().toString());
        AppContext.API_URL = api;
        idle(29000);
        assertTrue(handler().hasMessages(100));
        assertNull(activity.getCurProgramChild());
        idle(1000);
        waitFor(() -> activity.getCurProgramChild() != null && StartAppTest.NOTICE.contentEquals(notice.getText()), 20000);
        assertEquals(StartAppTest.NOTICE, AppContext.config.getString("notice"));
    }

    /** Job 2 and issue 7: a changed sync is saved with the favourites kept, the next comes SYNC_DELAY later, a failed one 30 s after, and unchanged data is not saved again. */
    @Test
    public void syncSavedWhenChangedAndRepeated() throws Exception {
        StartupTest.writeFile("LiveData", StartupTest.CACHE);
        StartupTest.writeFile("collectsData", FAVOURITE);
        launch();
        String syn = "onSuccess for " + AppContext.API_URL + "/api/device/program/syn";
        waitFor(() -> logged("LiveData save!") == 1, 20000);
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("LiveData");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("电信专区"));
        assertTrue(activity.getData().isCollected(101));

        String api = AppContext.API_URL;
        AppContext.API_URL = api + "/gone";
        idle(activity.SYNC_DELAY - 1000);
        assertEquals(0, logged("syncPrograms onFailure"));
        idle(1000);
        waitFor(() -> logged("syncPrograms onFailure") == 1, 10000);
        AppContext.API_URL = api;
        idle(30000);
        waitFor(() -> logged(syn) == 2, 10000);
        assertEquals(1, logged("LiveData save!"));
        assertTrue(activity.getData().isCollected(101));
    }
}
