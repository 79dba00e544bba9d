/*
 * Loads a pin document as JSON and turns its "elements" array into pins. The JSON is fetched from
 * the internal host, or read from a local file for any other source. The constructor reads DocID
 * and courseID and then runs three steps in a fixed order: subtitles, pins, display pins.
 * Subtitles must come first because each Pin receives the subtitle map when it is built. Display
 * pins come last because they look for duplicates across the full pin list. Other classes read the
 * public pins and displayPins lists directly.
 */
package com.pelvilio.base.classes;

import android.content.Context;
import android.os.Looper;

import com.pelvilio.base.Strings;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.ResponseParser;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.Pin;
import com.pelvilio.base.pines.PinItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinLoader {
	public String courseId;
	public String docId;
	protected JSONObject json = null;
	private String source = null;
	private Exception loadError = null;
	/**
	 * This list holds every element that is not marked borrado 1 or visible 0 and that parsed
	 * without an exception.
	 */
	public List pins;
	/**
	 * This list holds one PinItem for each pin whose menu is not 0, with its name, description and
	 * page already resolved.
	 */
	public List displayPins;
	/**
	 * The map goes from an audio url to the text of its subtitles JSON array, and it is filled
	 * before any Pin is built.
	 */
	protected Map subtitles = new HashMap();

	public PinLoader(final String source) throws Exception {
		this.source = source;
		if (UrlHelper.isInternalHost(source)) {
			// A network fetch is not allowed on Android's main thread. On that thread the fetch
			// runs on a worker thread and join() blocks until it ends, so the constructor still
			// returns only with data or an exception.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							PinLoader.this.json = ResponseParser.fetchJson(source);
						} catch (Exception e) {
							PinLoader.this.json = null;
							PinLoader.this.loadError = e;
						}
					}
				});
				t.start();
				// After join(), the worker's writes to json and loadError are visible here. A
				// failure is rethrown wrapped, with the cause attached when one was captured.
				t.join();
				if (this.json == null) {
					if (this.loadError != null)
						throw new Exception("Error al obtener JSON " + source, this.loadError);
					else
						throw new Exception("Error al obtener JSON " + source);
				}
			} else {
				this.json = ResponseParser.fetchJson(source);
			}
		} else {
			// Any source that is not on the internal host is treated as a local file path.
			this.json = new JSONObject(FileUtils.readFileAsString(this.source));
		}
		// getString throws JSONException when a key is missing, so a document without DocID or
		// courseID fails the whole constructor.
		docId = this.json.getString("DocID");
		courseId = this.json.getString("courseID");
		parseSubtitles();
		parsePins();
		buildDisplayPins();
	}

	/* Obtiene un pin con la misma url y distinto menu (el primero que encuentre). */
	private Pin findDuplicate(Pin root) {
		Pin result = null;
		for (Iterator it = this.pins.iterator(); it.hasNext(); ) {
			Pin pin = (Pin) it.next();
			if (pin.menu == root.menu)
				continue; // mismo menu
			if (!pin.url.equals(root.url)) continue;
			// menu distinto y misma url
			result = pin;
			break;
		}
		return result;
	}

	/* Construye la lista 'plana' de pines para mostrar en el menú.
	 * Si un pin tiene un duplicado (misma url en otro menu), su nombre y descripción vacíos
	 * se completan con los del duplicado.
	 * Si el nombre queda vacío, se usa la descripción, el label o un texto genérico.
	 */
	private void buildDisplayPins() {
		Context c = BlinkApp.getInstance();
		this.displayPins = new ArrayList();

		for (Iterator it = this.pins.iterator(); it.hasNext(); ) {
			Pin pin = (Pin) it.next();

			if (pin.menu == 0)
				continue; // los pines de menu 0 no se muestran

			Pin sibling = this.findDuplicate(pin); // sibling es opcional (misma url en otro menu)
			String pinName;
			String pinDescription;
			if (sibling == null) {
				pinName = pin.name;
				pinDescription = pin.description;
			} else {
				// los campos vacíos se completan con los del sibling
				pinName = pin.name.isEmpty() ? sibling.name : pin.name;
				pinDescription = pin.description.isEmpty() ? sibling.description : pin.description;
			}

			// Si nombre y descripción coinciden, no repetir la descripción
			if (pinName.equals(pinDescription)) pinDescription = "";
			if (pinName.isEmpty()) {
				if (!pinDescription.isEmpty()) {
					// si la description del pin no esta vacia, la usamos como name.
					pinName = pinDescription;
					pinDescription = "";
				} else { // Si todo esta vacio, usar el label o un mensaje genérico.
					// The fallback order is: description, then the pin's label, then the generic
					// Strings.pinWithoutName text.
					pinName = pin.label.isEmpty() ? c.getResources().getString(Strings.pinWithoutName) : pin.label;
				}
			}

			// Intentar encontrar numero de página
			int page = -1;
			if (pin.menu == 0) {
				page = pin.page;
			} else if (pin.menu == 1 && sibling != null) {
				page = sibling.page;
			}

			// Crear y agregar el pin
			this.displayPins.add(new PinItem(pinName, pinDescription, pin.iconResource, pin.url, page, pin.kind, pin.pinStyle, pin.getBasePath(), pin.getMediaType(), pin.iconType, pin.getVideoUrl()));
		}
	}

	/**
	 * This is a protected hook, so a subclass can build its own Pin from the same element and the
	 * shared subtitle map.
	 */
	protected Pin parsePin(JSONObject jsonPin) throws JSONException {
		return new Pin(jsonPin, this.courseId, this.subtitles);
	}

	/**
	 * Only elements of type 3 in menu 1 that have a "subtitles" key are used, and elements marked
	 * borrado 1 are skipped. A later element with the same url overwrites an earlier entry. Errors
	 * in a single element are logged and skipped, but a missing "elements" array throws.
	 */
	protected void parseSubtitles() throws JSONException {
		DebugLog.verbose("parsing subtitles to audio");
		JSONArray jsonElements = this.json.getJSONArray("elements");
		for (int i = 0; i < jsonElements.length(); i++) {
			try {
				JSONObject jsonElement = jsonElements.getJSONObject(i);
				if (jsonElement.has("borrado")) {
					if (jsonElement.getInt("borrado") == 1) {
						continue; // ignorado
					}
				}
				if (jsonElement.has("type")) {
					int type;
					type = jsonElement.getInt("type");
					if (type == 3) {
						if (jsonElement.has("menu")) {
							int menu = jsonElement.getInt("menu");
							if (menu == 1) {
								if (jsonElement.has("subtitles")) {
									String urlAudio = jsonElement.getString("url");
									String jsonSubtitles = jsonElement.getJSONArray("subtitles").toString();
									this.subtitles.put(urlAudio, jsonSubtitles);
									DebugLog.verbose("adding subtitles to pin audio:" + urlAudio);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				DebugLog.logException(e, "Error audio subtitles in pin (docid: " + this.docId + ")", true);
			}
		}
	}

	/**
	 * Elements without a "borrado" or "visible" key are kept. An exception from a single element,
	 * including one thrown while building the Pin, is logged with the docId and that element is
	 * dropped, so the others still load.
	 */
	protected void parsePins() throws JSONException {
		this.pins = new ArrayList();
		JSONArray jsonElements = this.json.getJSONArray("elements");
		for (int i = 0; i < jsonElements.length(); i++) {
			try {
				JSONObject jsonElement = jsonElements.getJSONObject(i);
				if (jsonElement.has("borrado")) {
					if (jsonElement.getInt("borrado") == 1) {
						continue; // ignorado
					}
				}
				if (jsonElement.has("visible")) {
					if (jsonElement.getInt("visible") == 0) {
						continue; // ignorado
					}
				}
				Pin pin = parsePin(jsonElement);
				this.pins.add(pin);
			} catch (Exception e) {
				DebugLog.logException(e, "Error al cargar pines (docid: " + this.docId + ")", true);
			}
		}
	}
}
