/*
 * Progress reporter for the login screen's content download. Each override first lets
 * ProgressNotifier update its own state, then posts view changes to the UI thread, so callers may
 * run on any thread. The views are the activity's progress fields, so bindProgressViews must have
 * set them before any callback arrives.
 */
package com.pelvilio.base.activity;

import android.view.View;

import com.pelvilio.base.classes.ProgressNotifier;

class DownloadProgressListener extends ProgressNotifier {
    final BaseLoginActivity outer;

    DownloadProgressListener(BaseLoginActivity outer, int initTotal, boolean initIsDownload) {
        super(initTotal, initIsDownload);
        this.outer = outer;
    }

    @Override
    public void start(final String message, String messageFormat, int icon) {
        super.start(message, messageFormat, icon);

        outer.runOnUiThread(new Runnable() {
            public void run() {
                outer.progressLayout.setVisibility(View.VISIBLE);

                // Each new download resets the bar to 0 and shows the percent text for 0.
                outer.progressBar.setProgress(0);
                outer.messageText.setText(message);
                outer.percentText.setText(formatMessage(0));
            }
        });
    }

    @Override
    protected void updateNotification(final int progress) {
        super.updateNotification(progress);

        outer.runOnUiThread(new Runnable() {
            public void run() {
                outer.progressBar.setProgress(progress);
                outer.percentText.setText(formatMessage(progress));
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        outer.runOnUiThread(new Runnable() {
            public void run() {
                outer.progressLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void logState(final boolean state) {
        super.logState(state);
        outer.runOnUiThread(new Runnable() {
            public void run() {
                // true makes the bar indeterminate, and false returns it to showing actual
                // progress.
                outer.progressBar.setIndeterminate(state);
            }
        });
    }
}
