/*
 * Connects a PinLoader's display list to a side panel in an activity layout, fades that panel in
 * and out, and opens the resource behind a pin. runResource resolves the url and refuses http
 * targets while offline. It then gives the bridge the first chance to handle the resource, and
 * finally dispatches on the resource kind: link, audio, video activity, image preview, task page
 * or document activity. The list, the adapter and the panel are all looked up inside the given
 * layout by ViewIds.
 */
package com.pelvilio.base.classes;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvilio.base.Strings;
import com.pelvilio.base.ViewIds;
import com.pelvilio.base.activity.VideoActivity;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.http.HttpRequestTask;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.PineAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PinViewController {
	private PinLoader pinLoader;
	private PineAdapter adapter;
	private RelativeLayout layout;
	private MenuItem menuItem;
	private com.pelvilio.base.activity.BaseActivity activity;

	/**
	 * Controla la lista de pines que se muestra de lado
	 *
	 * @param menuItem  puede ser null.
	 */
	public PinViewController(PinLoader pinLoader, com.pelvilio.base.activity.BaseActivity activity, RelativeLayout layout, MenuItem menuItem) {
		this.pinLoader = pinLoader;
		this.activity = activity;
		this.layout = layout;
		this.menuItem = menuItem;
	}

	public PinViewController(PinLoader pinLoader, com.pelvilio.base.activity.BaseActivity activity, RelativeLayout layout) {
		this(pinLoader, activity, layout, null);
	}

	/**
	 * Call this before refresh or getAdapter, because the adapter stays null until then. The
	 * adapter receives the loader's displayPins list itself, so changes to that list appear after
	 * refresh.
	 */
	public void setupList(AdapterView.OnItemClickListener listener) {
		ListView list = this.layout.findViewById(ViewIds.pinList);
		list.setOnItemClickListener(listener);
		this.adapter = new PineAdapter(this.activity, this.pinLoader.displayPins);
		list.setAdapter(this.adapter);
	}

	public String resolveUrl(String url, AppConfig.ResourceKind kind) {
		if (url.startsWith("www.")) {
			url = "http://" + url;
		}
		if (kind == AppConfig.ResourceKind.TAREA || UrlHelper.isExternalUrl(url)) {
			;// nada
		} else {
			// This is a relative URL
			url = UrlHelper.resolveOpenUrl(url);
		}
		return url;
	}

	public PineAdapter getAdapter() {
		return adapter;
	}

	public boolean isPanelVisible() {
		return this.layout.findViewById(ViewIds.pinPanel).getVisibility() == View.VISIBLE;
	}

	/**
	 * The early return keeps the fade-in from replaying on a panel that is already shown.
	 */
	public void showPanel() {
		if (this.layout.findViewById(ViewIds.pinPanel).getVisibility() == View.VISIBLE) {
			return;
		}
		Animation an = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_in);
		this.layout.findViewById(ViewIds.pinPanel).setVisibility(View.VISIBLE);
		this.layout.findViewById(ViewIds.pinPanel).startAnimation(an);
	}

	/**
	 * The fade-out starts before the view is set to GONE. Only GONE counts as hidden here, so an
	 * INVISIBLE panel still animates.
	 */
	public void hidePanel() {
		if (this.layout.findViewById(ViewIds.pinPanel).getVisibility() == View.GONE) {
			return;
		}
		Animation an = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_out);
		this.layout.findViewById(ViewIds.pinPanel).startAnimation(an);
		this.layout.findViewById(ViewIds.pinPanel).setVisibility(View.GONE);
	}

	public void refresh() {
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * When urlVideo is non-blank, it is resolved and checked only for connectivity: an http video
	 * url while offline shows a toast and stops. The main url then gets the same check. Only after
	 * both checks pass does dispatch begin.
	 */
	public void runResource(String url, AppConfig.ResourceKind kind, AppConfig.PopoverMode theme, String title, String base, boolean continueInSameWindow, String urlVideo) {
		boolean externo;
		BlinkApp app;
		String urlComputed;
		Intent intent;

		app = BlinkApp.getInstance();
		DebugLog.info("run resource url: " + url);
		intent = null;
		urlComputed = this.resolveUrl(url, kind);

		if (urlVideo != null && !urlVideo.trim().isEmpty()) {
			urlVideo = resolveUrl(urlVideo, kind);

			DebugLog.debug("Pin video web. urlVideo Computed:" + urlVideo);
			externo = UrlHelper.isHttpUrl(urlVideo);
			if (externo && !app.isConnected()) {
				Toast.makeText(this.activity, this.activity.getString(Strings.noConnection), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		externo = UrlHelper.isHttpUrl(urlComputed);
		if (externo && !app.isConnected()) {
			Toast.makeText(this.activity, this.activity.getString(Strings.noConnection), Toast.LENGTH_SHORT).show();
			return;
		}

		// A true result means the bridge handled the resource, so no kind-specific action runs.
		if (BridgeLoader.loadBridge().onRunResource(this.activity, urlComputed, kind, continueInSameWindow)) {
			return;
		}

		if (kind == AppConfig.ResourceKind.LINK) {
			UrlHelper.openUrl(this.activity, urlComputed); // Para mostrarlo en la webview interna o externa
		} else if (kind == AppConfig.ResourceKind.AUDIO) {
			this.activity.initAudioPlayer();
			// The transcript comes from the "transcripts" query parameter of the resolved url and
			// is null when that parameter is absent.
			String transcript = Uri.parse(urlComputed).getQueryParameter("transcripts");
			this.activity.audioPlayer.open(Uri.parse(urlComputed), true, transcript);
		} else if (kind == AppConfig.ResourceKind.VIDEO) {
			intent = new Intent(this.activity, VideoActivity.class);
			intent.putExtra("url", urlComputed);
		} else if (kind == AppConfig.ResourceKind.IMAGEN) {
			if (UrlHelper.isHttpUrl(urlComputed)) {
				// An http image maps to a local file path for the internal host, or to a remote
				// cache path otherwise. It is downloaded only when that file does not exist yet.
				final String path = UrlHelper.isInternalHost(urlComputed)
						? UrlHelper.toLocalFilePath(urlComputed)
						: UrlHelper.toRemotePath(urlComputed);
				File localFile = new File(path);
				if (!localFile.exists()) {
					final ProgressDialog progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(Strings.loading), true);
					// The download runs off the UI thread. Both the preview and the error toast
					// are posted back with runOnUiThread, and the progress dialog is dismissed in
					// finally on either outcome.
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								HttpRequestTask.downloadFile(urlComputed, 7
										, path);
								PinViewController.this.activity.runOnUiThread(new Runnable() {
									public void run() {
										PinViewController.this.activity.initImagePreview();
										PinViewController.this.activity.imagePreview.showImage(path);
									}
								});
							} catch (final Exception e) {
								PinViewController.this.activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(PinViewController.this.activity, PinViewController.this.activity.getString(Strings.errorLoadingImage), Toast.LENGTH_SHORT).show();
									}
								});
							} finally {
								progressDialog.dismiss();
							}
						}
					}, "PDFImage");
					t.start();
				} else {
					// ya descargada: mostrarla directamente
					this.activity.initImagePreview();
					this.activity.imagePreview.showImage(path);
				}
			} else {
				String local = UrlHelper.toLocalFilePath(urlComputed);
				this.activity.initImagePreview();
				this.activity.imagePreview.showImage(local);
			}

		} else if (kind == AppConfig.ResourceKind.TAREA) {
			// The raw url, not urlComputed, must consist only of digit-dash-digit groups. For
			// example, "12-34" removes to "" and opens the classes url for ids 12 and 34 with
			// base. Any other value does nothing.
			String TareaId = url.replaceAll("[0-9]+\\-[0-9]+", "");
			if (TareaId.isEmpty()) {
				String[] ids = url.split("\\-");
				String tareaUrl = UrlHelper.buildClassesUrl(base, ids[0], ids[1]);
				UrlHelper.openUrl(this.activity, tareaUrl);
			}

		} else if (kind == AppConfig.ResourceKind.DOCUMENTO) {
			HashMap extras = new HashMap();
			// The extras map carries two optional settings: the action bar flag, set when the url
			// contains that marker, and the popover theme with its title.
			if (urlComputed.contains("showActionBarInThisWindow=1")) {
				DebugLog.debug("pin Documento url constains showActionBarInThisWindow");
				extras.put("showActionBarInThisWindow", true);
			}
			if (theme == AppConfig.PopoverMode.popover) {
				DebugLog.debug("SHOW PINE POPOVER");
				extras.put("theme", "popover");
				extras.put("title", title);
			}

			UrlHelper.openActivity(this.activity, urlComputed, extras);
		}
		// Only the VIDEO branch sets intent, so this is the only place an activity is started
		// directly.
		if (intent != null) {
			this.activity.startActivity(intent);
		}
	}

	public void togglePanel() {
		if (this.isPanelVisible()) {
			this.hidePanel();
		} else {
			this.showPanel();
		}
	}
}
