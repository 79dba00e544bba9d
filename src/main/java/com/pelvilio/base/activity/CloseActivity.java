/*
 * Does no UI work: as soon as it is created it ends its own task and then kills its own process.
 */
package com.pelvilio.base.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by BlinkApp.logout on top of the app's task; it closes every activity of that task,
 * itself included, removes the task from recents and ends the process, so the next launch starts
 * the app afresh.
 */
public class CloseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
        // Kills the whole process, so all static state in memory is lost as well.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
