/*
 * Shows a task's progress as a bar inside a dialog, driven by the inherited ProgressNotifier
 * calls. The constructor builds the dialog once and caches its container, bar, title and
 * percentage views. start resets the bar to zero, fills the title and percentage text and shows
 * the dialog. updateNotification moves the bar and rewrites the percentage, logState switches the
 * bar's indeterminate mode, and cancel hides the container and dismisses the dialog. Each override
 * calls the superclass first, and because the one Dialog instance is never recreated, start can be
 * called again after cancel.
 */
package com.pelvilio.base.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;
import com.pelvilio.base.StyleIds;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.log.DebugLog;

/**
 * show a progress bar inside a dialog
 */
public class ProgressDialogHelper extends ProgressNotifier {
    private Activity activity;
    private Dialog dialog;
    private ConstraintLayout container;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView percentView;

    public ProgressDialogHelper(Activity activity) {
        // The DIALOG content view type is passed as its ordinal, so reordering
        // AppConfig.ContentViewType changes the number the base class receives.
        super(AppConfig.ContentViewType.DIALOG.ordinal(), false);
        this.activity = activity;
        dialog = new Dialog(activity, StyleIds.progress_dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutIds.dialog_progress);
        container = dialog.findViewById(IdRes.progress_container);
        progressBar = dialog.findViewById(IdRes.progress_bar);
        titleView = dialog.findViewById(IdRes.progress_title);
        percentView = dialog.findViewById(IdRes.progress_percent);
        // The layout params are fetched, widened to fill the parent and set back so the bar
        // stretches across the dialog.
        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        progressBar.setLayoutParams(layoutParams);
        // Converts 5 dp of horizontal padding to pixels for this screen, keeping the stretched bar
        // off the dialog edges.
        int padding = dpToPx(progressBar.getResources(), 5);
        progressBar.setPadding(padding, 0, padding, 0);
    }

    @Override
    public void cancel() {
        super.cancel();
        DebugLog.debug("-->CLOSING Dialog progress");
        // The container is hidden before dismissal, and start makes it visible again.
        container.setVisibility(View.INVISIBLE);
        dialog.dismiss();
    }

    @Override
    public void start(String message, String messageFormat, int icon) {
        super.start(message, messageFormat, icon);
        container.setVisibility(View.VISIBLE);
        // Resetting to zero before showing keeps a reused dialog from briefly showing the last
        // run's value.
        progressBar.setProgress(0);
        titleView.setText(message);
        percentView.setText(formatMessage(0));
        DebugLog.debug("-->SHOWING Dialog progress");
        dialog.show();
    }

    @Override
    public void logState(boolean show) {
        super.logState(show);
        // true switches the bar to an animation with no fixed value, and false returns it to
        // showing the set percentage.
        progressBar.setIndeterminate(show);
    }

    @Override
    protected void updateNotification(int percentageDone) {
        super.updateNotification(percentageDone);
        DebugLog.debug("--> update:" + percentageDone);
        // The percentage goes straight into setProgress, so it is read against the bar's max as
        // set by the layout.
        progressBar.setProgress(percentageDone);
        percentView.setText(formatMessage(percentageDone));
    }

    /**
     * Scales by screen density and adds 0.5 so the cast rounds to the nearest pixel: 5 dp at
     * density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
     */
    public int dpToPx(Resources resources, int dp) {
        final float scale = resources.getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
