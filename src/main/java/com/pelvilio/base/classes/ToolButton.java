/*
 * A toolbar button built from a JSON description sent by a web page, with clicks turned into
 * JavaScript run in a WebView. The constructor parses the fields, loads the icon from disk or
 * downloads it, and looks in the toolbar for a view already tagged with the button's id. refresh
 * then creates and adds a text or image view, or updates the one found. Passive buttons are
 * skipped. Long clicks either open a color picker for ink tools or run a script.
 */
package com.pelvilio.base.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.webview.WebViewScripts;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ToolButton
{
	/**
	 * Ids in this set are still refreshed when they have no action.
	 */
	private static HashSet noActionIds = new HashSet(Arrays.asList("tool-resources"));

	private Activity activity;
	private WebView webView;
	private LinearLayout container;
	private View view;

	public String action = null;
	public String title = null;
	public String id = "";
	public String iconPath = null;
	public Drawable icon = null;
	public String color = null;

	public boolean active = false;
	public boolean enabled = false;
	public boolean visible = false;
	public boolean off = false;

	public String onLongClickAction = null;

	/**
	 * title, id, enabled and visible are required, and org.json throws JSONException when one is
	 * missing; the icon may be downloaded here, so construction can block on the network.
	 */
	public ToolButton(Activity activity, WebView webView, String data, LinearLayout toolbar) throws JSONException
	{
		this.activity = activity;
		this.webView = webView;

		JSONObject json = new JSONObject(data);

		if (json.has("action"))
		{
			action = json.getString("action");
		}

		title = json.getString("title");

		id = json.getString("id");

		if (id == null)
		{
			id = "";
		}

		if (json.has("icon"))
		{
			iconPath = json.getString("icon");
		}

		if (json.has("color"))
		{
			color = json.getString("color");
		}

		if (json.has("active"))
		{
			active = json.getBoolean("active");
		}

		enabled = json.getBoolean("enabled");

		visible = json.getBoolean("visible");

		if (json.has("off"))
		{
			off = json.getBoolean("off");
		}

		if (json.has("onLongClick"))
		{
			onLongClickAction = json.getString("onLongClick");
		}

		icon = loadIcon();

		container = toolbar;

		// Reuses a view tagged by an earlier ToolButton with the same id, so refresh updates it
		// instead of adding a second one.
		view = container.findViewWithTag(id);
	}

	private void createView()
	{
		// A missing or failed icon falls back to a text button showing the title.
		if (icon == null)
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;

			view = new TextView(activity);
			view.setLayoutParams(lp);

			((TextView) view).setText(title);
		}
		else
		{
			// Matching the parent's height lets ScaledImageView take the toolbar height and derive
			// its width from it.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_VERTICAL;

			view = new ScaledImageView(activity);
			view.setLayoutParams(lp);

			((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setContentDescription(title);
		}

		// Only tagged views can be found again by a later ToolButton with the same id.
		if (!id.isEmpty())
		{
			view.setTag(id);
		}

		updateView();

		container.addView(view);
	}

	private Drawable loadIcon()
	{
		if (iconPath == null)
		{
			return null;
		}

		// A missing local copy is downloaded from the server URL to the remote path, and the
		// drawable is then read from there; a failed download returns null.
		String iconLocalPath = UrlHelper.toLocalFilePath(iconPath);

		if (!new File(iconLocalPath).exists())
		{
			iconLocalPath = UrlHelper.toRemotePath(iconPath);
			String iconUrl = UrlHelper.toServerUrl(iconPath);

			try
			{
				HttpRequestTask.downloadFile(iconUrl, 7, iconLocalPath);
			}
			catch (Exception e)
			{
				DebugLog.logException(e, "No se pudo descargar icono " + iconPath, true);
				return null;
			}
		}

		return Drawable.createFromPath(iconLocalPath);
	}

	// Image view whose width follows the drawable's aspect ratio for the measured height
	class ScaledImageView extends AppCompatImageView
	{
		public ScaledImageView(Context context)
		{
			super(context);
		}

		/**
		 * With a measured height of 48 and a 96 by 64 drawable, k is 0.75 and the width becomes
		 * 72; the incoming width spec is ignored.
		 */
		@Override
		protected void onMeasure(int width, int height)
		{
			Drawable drawable = this.getDrawable();
			if (drawable != null)
			{
				height = MeasureSpec.getSize(height);
				float k = (float) height / (float) drawable.getIntrinsicHeight();
				width = (int) ((float) drawable.getIntrinsicWidth() * k);
				setMeasuredDimension(width, height);
			}
			else
			{
				super.onMeasure(width, height);
			}
		}
	}

	private boolean isInkToolId(String id)
	{
		return id.equals("boton_rotulador") || id.equals("boton_subrayador") || id.equals("tool-ink") || id.equals("tool-highlight");
	}

	private void updateView()
	{
		// Text buttons get only the title, visibility and listeners; active and enabled are not
		// applied to them.
		if (icon == null)
		{
			((TextView) view).setText(title);
		}
		else
		{
			ImageView imageView = (ImageView) view;
			imageView.setImageDrawable(icon);

			if (active)
			{
				// Active buttons are tinted with the ACTIVE_TOOL color, and inactive ones get a
				// transparent filter that clears any earlier tint.
				imageView.setColorFilter(ContextCompat.getColor(activity, AppColors.ACTIVE_TOOL));
			}
			else
			{
				imageView.setColorFilter(android.graphics.Color.TRANSPARENT);
			}

			imageView.setClickable(enabled);
			imageView.setEnabled(enabled);
			// Disabled image buttons stay visible at 30% opacity and do not take clicks.
			if (enabled)
			{
				imageView.setAlpha(1f);
			}
			else
			{
				imageView.setAlpha(0.3f);
			}
		}

		view.setVisibility(visible ? View.VISIBLE : View.GONE);

		if (action != null)
		{
			// Each refresh installs a new listener that replaces the previous one.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					WebViewScripts.runScript(webView, action);
				}
			});
		}

		// A color function takes precedence over onLongClick: ink tool ids open the picker, and
		// other ids run the click action.
		if (color != null)
		{
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					if (isInkToolId(id))
					{
						AmbilWarnaDialog picker = new AmbilWarnaDialog(activity, 0, new AmbilWarnaDialog.OnAmbilWarnaListener()
						{
							@Override
							public void onOk(AmbilWarnaDialog dialog, int selectedColor)
							{
								// Masking drops the alpha byte, so 0xFFFF0000 gives #FF0000; if
								// color is f, the script is f('#FF0000').
								String hexColor = String.format("#%06X", (0xffffff & selectedColor));
								String script = color + "('" + hexColor + "')";
								WebViewScripts.runScript(webView, script);
								// The active field is read at selection time, and an inactive tool
								// is switched on by running its click action.
								if (!active)
								{
									WebViewScripts.runScript(webView, action);
								}
							}

							@Override
							public void onCancel(AmbilWarnaDialog dialog)
							{
							}
						});
						picker.show();
					}
					else
					{
						WebViewScripts.runScript(webView, action);
					}

					return true;
				}
			});
		}
		else if (onLongClickAction != null)
		{
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					WebViewScripts.runScript(webView, onLongClickAction);
					return true;
				}
			});
		}
	}

	public boolean hasView()
	{
		return (view != null);
	}

	public View getView()
	{
		return view;
	}

	/**
	 * A button with no action is passive unless its id is in noActionIds; tool-resources with no
	 * action is still refreshed.
	 */
	public boolean isPassive()
	{
		return (action == null) && (!noActionIds.contains(id));
	}

	/**
	 * The first refresh builds and adds the view unless the constructor found one; later refreshes
	 * update it in place.
	 */
	public void refresh()
	{
		if (isPassive())
		{
			return;
		}

		if (view == null)
		{
			createView();
		}
		else
		{
			updateView();
		}
	}
}
