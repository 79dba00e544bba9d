/*
 * Contract for showing an alert as a dialog or a toast on an activity.
 */
package com.pelvilio.base.bridge;

import com.pelvilio.base.activity.BaseActivity;

public interface AlertManager
{
	void showDialog(BaseActivity activity);
	void showToast(BaseActivity activity);
}
