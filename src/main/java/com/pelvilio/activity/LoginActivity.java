/*
 * Turns the base login screen into a screen with two modes: an email and password form, and a code
 * form that shows in place of it on phones. One submit button reads whichever panel is visible and
 * calls the matching base login method. The Enter key in either field triggers that button. Panel
 * switching changes view visibility and the background drawable. Buttons that are optional in a
 * layout are wired only when their view exists. The Google and Microsoft buttons are wired only
 * when the other_login container is present.
 */
package com.pelvilio.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilio.R;
import com.pelvilio.base.activity.BaseLoginActivity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.ProConfig;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.UrlHelper;

public class LoginActivity extends BaseLoginActivity 
{

	@Override
	protected void setupLinks() 
	{
		super.setupLinks();

		// One button serves both panels, and visibility of the LoginCode panel at click time picks
		// the branch. The button is looked up without a null check, so every layout must contain
		// form_button.
		findViewById(R.id.form_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				if (findViewById(R.id.LoginCode).getVisibility() == View.VISIBLE)
				{
					String code = ((EditText)findViewById(R.id.form_code)).getText().toString();
					// The typed code goes to openLoginFromLink exactly as entered, with no
					// trimming or empty check.
					openLoginFromLink(code);
				}
				else
				{
					TextView edtMail = (TextView) findViewById(R.id.form_email);
					TextView edtPass = (TextView) findViewById(R.id.form_password);
					String mail = edtMail.getText().toString();
					String pass = edtPass.getText().toString();
					
					// The soft keyboard is closed for both fields' windows before doLogin runs.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtMail.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
					
					doLogin(mail, pass);
				}
			}
		});
		
		if (findViewById(R.id.form_password) != null)
		{
			findViewById(R.id.form_password).setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					// Enter on the password field acts as a tap on form_button. Returning false
					// lets the view still handle the key itself.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
					{
						findViewById(R.id.form_button).performClick();
					} 
					return false;
				}
			});

		}
		
		if (findViewById(R.id.text_not_registered) != null)
		{
			findViewById(R.id.text_not_registered).setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// Tablets skip the in-screen code panel and call openLoginFromLink with an
					// empty code. Phones hide the email form and the link, show the code panel and
					// switch to the blue background.
					if (DisplayHelper.isTablet())
						openLoginFromLink("");
					else
					{
						findViewById(R.id.BolaBackground).setBackgroundResource(R.drawable.bola_azul);
						findViewById(R.id.text_not_registered).setVisibility(View.GONE);
	
						findViewById(R.id.LoginCode).setVisibility(View.VISIBLE);

						findViewById(R.id.LoginForm).setVisibility(View.GONE);
					}
				}
			});
		}
		
		// The demo button appears only outside the pro build. Its label is the default
		// environment's enum name plus a fixed suffix, so an environment named X shows "X
		// VERSIÓN".
		if (!BlinkApp.isProVersion() && findViewById(R.id.btn_demo) != null)
		{
			findViewById(R.id.btn_demo).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.btn_demo)).setText(ProConfig.defaultEnvironment.name() + " VERSIÓN");
			findViewById(R.id.btn_demo).setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View v) 
				{
					UrlHelper.openUrl(activity, UrlHelper.buildSecureUrl("/LMS/index.php?section=1#contacto"));
				}
			});
		}
		if (findViewById(R.id.text_cancel) != null)
		{
			findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// Reverses the phone-side swap made by text_not_registered. The background is
					// restored only on phones, because tablets never changed it.
					if (!DisplayHelper.isTablet())
						findViewById(R.id.BolaBackground).setBackgroundResource(R.drawable.bola);
					
					findViewById(R.id.LoginCode).setVisibility(View.GONE);
					
					findViewById(R.id.LoginForm).setVisibility(View.VISIBLE);

					findViewById(R.id.text_not_registered).setVisibility(View.VISIBLE);
				}
			});
		}
		
		if (findViewById(R.id.form_code) != null)
		{
			findViewById(R.id.form_code).setOnKeyListener(new View.OnKeyListener() 
			{
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					// Same Enter-to-submit handling as the password field. Here the click handler
					// takes the code branch, because the code panel is visible.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) 
					{
						findViewById(R.id.form_button).performClick();
					} 
					return false;
				}
			});
		}
		
		// The other_login container signals that the external login buttons are present. Neither
		// button id is null-checked on its own. saveTestServerUrl runs once, before they are
		// wired.
		if (findViewById(R.id.other_login) != null)
		{
			saveTestServerUrl();

			findViewById(R.id.login_button_google).setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					// The Google button goes through openLoginOrAge, while the Microsoft button
					// opens openLoginWeb directly.
					openLoginOrAge(UrlHelper.googleLoginUrl());					
				}
			});
			
			findViewById(R.id.login_button_microsoft).setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					openLoginWeb(UrlHelper.microsoftLoginUrl());		
				}
			});
		}
		
	}
	
	@Override
	protected void initLayout() 
	{
		// Both background views get the same drawable. CENTER_CROP fills each view without
		// distortion and trims what overflows. Neither lookup is null-checked, so both ids must be
		// in the layout.
		ImageView backgroundLogin = (ImageView) findViewById(R.id.image_fondo_login);
		ImageView backgroundPrelogin = (ImageView) findViewById(R.id.image_fondo_prelogin);	

		backgroundLogin.setImageResource(R.drawable.background_prelogin_and_lms);
		backgroundPrelogin.setImageResource(R.drawable.background_prelogin_and_lms);
		backgroundLogin.setScaleType(ImageView.ScaleType.CENTER_CROP);
		backgroundPrelogin.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
}
