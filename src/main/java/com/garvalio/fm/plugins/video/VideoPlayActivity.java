/*
 * Runs in one of two modes chosen by the "type" extra. Play mode sets the orientation, inflates
 * vedio_play, and hands playback to a GiraffePlayer whose handler sets the result. Pick mode
 * queries video file paths into a multiple-choice list and answers the checked ones, with the
 * lifecycle methods forwarding to the player only in play mode.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garvalio.fm.plugins.video.giraffeplayer.GiraffePlayer;

import java.util.ArrayList;

/**
 * Type TYPE_VIDEO_PLAY plays "path" from "currentPosition", portrait or landscape by
 * "ishorizontal"; its full-screen control leaves with result 1 and "currentPosition". Type
 * TYPE_VIDEO_PICK lists the device's videos and answers the chosen ones in "SELECTED_PHOTOS".
 */
public class VideoPlayActivity extends Activity {

    /**
     * Stays null in pick mode, so the lifecycle forwards check it.
     */
    private GiraffePlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" means play.
        if (getIntent().getIntExtra("type", VideoApi.TYPE_VIDEO_PLAY) == VideoApi.TYPE_VIDEO_PICK) {
            pick();
            return;
        }
        setRequestedOrientation(getIntent().getBooleanExtra("ishorizontal", false)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The layout must be set before the player is built, because the player's constructor
        // looks up video_view at once when it is called on the UI thread.
        setContentView(R.layout.vedio_play);
        player = new GiraffePlayer(this, true, new GiraffePlayer.ResultHandler() {
            @Override
            public void handle(int resultCode, int currentPosition, int videoHeight, int videoWidth) {
                if (resultCode == 1) {
                    // A close (result 0) finishes with no result set, so the caller gets
                    // RESULT_CANCELED; a full-screen tap passes the position in milliseconds for
                    // the caller to resume from.
                    setResult(1, new Intent().putExtra("currentPosition", currentPosition));
                }
                finish();
            }
        });
        // Both calls are queued on the UI thread in this order, so the seek follows setVideoPath.
        player.play(getIntent().getStringExtra("path"));
        player.seekTo(getIntent().getIntExtra("currentPosition", 0), false);
    }

    private void pick() {
        final ArrayList<String> videos = new ArrayList<>();
        // File paths of the device's videos, newest first.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        while (cursor != null && cursor.moveToNext()) {
            videos.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, videos));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                // Keys are list positions and come in ascending order, so checking rows 2 then 0
                // answers videos 0 and 2 in that order. A row checked and then unchecked has the
                // value false and is skipped.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        selected.add(videos.get(checked.keyAt(i)));
                    }
                }
                // RESULT_OK is set even when nothing is checked.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", selected));
                finish();
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        screen.addView(done);
        setContentView(screen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) player.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) player.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) player.onDestroy();
    }
}
