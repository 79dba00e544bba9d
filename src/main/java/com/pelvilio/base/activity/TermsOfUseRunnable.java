/*
 * Shows the terms of use panel on the UI thread. It hides the login form, sizes the text area to
 * the container and puts the fetched text and title in place. The accept button reports agreement
 * and then finishes login through completeLogin, which is the only way on from this screen.
 */
package com.pelvilio.base.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;

class TermsOfUseRunnable implements Runnable {
    final String termsText;
    final String title;
    final String username;

    final BaseLoginActivity outer;

    TermsOfUseRunnable(BaseLoginActivity outer, String termsText, String title, String username) {
        this.outer = outer;
        this.termsText = termsText;
        this.title = title;
        this.username = username;
    }

    public void run() {

        // Closes the loading dialog left by doLogin.
        outer.dismissProgress();

        if (outer.findViewById(IdRes.formLayout) != null) {
            outer.findViewById(IdRes.formLayout).setVisibility(View.GONE);
        }

        ((EditText) outer.findViewById(IdRes.termsText)).setText(termsText);

        // ancho del panel: al menos un tercio del contenedor, sin superarlo
        int rootWidth = outer.findViewById(IdRes.rootLayout).getWidth();
        int termsWidth = outer.findViewById(IdRes.termsLayout).getWidth();
        // Width is clamped between a third of the root and the full root. Root 900 and panel 200
        // give max(300, 200) = 300. A panel of 1200 gives min(1200, 900) = 900.
        int panelWidth = Math.min(Math.max(rootWidth / 3, termsWidth), rootWidth);
        outer.findViewById(IdRes.termsLayout).getLayoutParams().width = panelWidth;

        // The text area gets the root height minus header, footer, an optional title bar and 100.
        // Root 1000, header 100, footer 80 and no title bar give 720.
        int height = outer.findViewById(IdRes.rootLayout).getHeight() -
                    outer.findViewById(IdRes.termsHeader).getHeight() -
                    outer.findViewById(IdRes.termsFooter).getHeight();
        if (outer.findViewById(IdRes.titleBar) != null) {
            height -= outer.findViewById(IdRes.titleBar).getHeight();
        }
        height -= 100;

        ((EditText)outer.findViewById(IdRes.termsText)).setMaxHeight(height);
        ((TextView)outer.findViewById(IdRes.termsTitle)).setText(title);

        outer.findViewById(IdRes.acceptTermsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Timeout argument of 5. Any failure skips the visibility changes but still
                    // lets login go on below.
                    HttpRequestTask.sendRequestSimple(UrlHelper.buildSecureUrl("/LMS/ajax.php?op=agreedTOS&IDSESSIONDIRECT={userToken}"), 5);
                    outer.findViewById(IdRes.termsLayout).setVisibility(View.INVISIBLE);
                    outer.findViewById(IdRes.loginControls).setVisibility(View.VISIBLE);
                } catch (Exception e) {}

                // Runs whether or not the agreement request succeeded.
                BaseLoginActivity.callCompleteLogin(outer, username);
            }
        });

        // The login controls and the forgot-password link are hidden while the terms panel is
        // shown.
        outer.findViewById(IdRes.loginControls).setVisibility(View.INVISIBLE);
        if (outer.findViewById(IdRes.forgotPasswordLink) != null) {
            outer.findViewById(IdRes.forgotPasswordLink).setVisibility(View.INVISIBLE);
        }
        outer.findViewById(IdRes.termsLayout).setVisibility(View.VISIBLE);

    }
}
