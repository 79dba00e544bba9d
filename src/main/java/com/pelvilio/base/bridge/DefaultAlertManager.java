/*
 * Default AlertManager: showDialog opens a titled message dialog on the given activity with one OK
 * button, and showToast shows a short toast through the application context.
 */
package com.pelvilio.base.bridge;

import android.view.View;
import android.widget.Toast;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.activity.BaseActivity;

public class DefaultAlertManager implements AlertManager
{
    @Override
    public void showDialog(final BaseActivity activity)
    {
        activity.showDialog(activity,
                activity.getString(StringRes.alertTitle),
                activity.getString(StringRes.alertMessage),
                activity.getString(android.R.string.ok),
				(View v) -> activity.dialog.dismiss(),
                null,
                null);
    }

    @Override
	public void showToast(BaseActivity activity)
    {
        Toast.makeText(activity.getApplicationContext(), StringRes.toastMessage, Toast.LENGTH_SHORT).show();
    }
}
