/*
 * Turns one pin's JSON object into a Pin that places an icon on a numbered page and records what
 * the pin opens. The main constructor first reads the icon type and the menu flag. For pins that
 * are not menu pins it then reads the geometry. After that it reads the id, url, texts, icon
 * drawable and style, and last sets kind and label from the JSON "type". Audio pins may get a
 * transcripts query parameter from the label map. Video pins with a non-empty url_app swap their
 * url for it and keep the old one in videoUrl. loadBitmap later uses iconType, basePath and
 * mediaType to fetch the icon image.
 */
package com.pelvilio.base.pines;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvilio.base.StringRes;
import com.pelvilio.base.Drawables;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.BitmapCache;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.log.DebugLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pin {

    public String url;
    private String basePath;  // used to build the icon path
    private String mediaType; // used to build the icon path
    private String videoUrl = "";  // original url of a video that is opened through its url_app
    public double width;
    public double height;
    public double pageX;
    public double pageY;
    /**
     * Defaults from AppConfig and is replaced only when the JSON has imageWidth or imageHeight, so
     * menu pins always keep the defaults.
     */
    public double imageWidth = AppConfig.pinImageWidth;
    public double imageHeight = AppConfig.pinImageHeight;
    public int page;   // pages start in 1
    public boolean cropboxApply;
    public String origin;
    public AppConfig.ResourceKind kind;
    public String description;
    public String name;
    public String label;
    public int id;
    /**
     * Holds a Drawables id, or -2 when iconType is -2, which resolveIconResource passes through
     * unchanged.
     */
    public int iconResource;   // The icon resource
    /**
     * Any non-zero value makes the constructor skip readGeometry, so size, position and page stay
     * 0.
     */
    public int menu;
    public AppConfig.PopoverMode pinStyle = AppConfig.PopoverMode.undefined; // undefined/popover
    public int iconType;   // specialicon or type from the JSON. Selects the icon

    /**
     * Passes zero page and cropbox sizes and a null mediaType and basePath to the main
     * constructor.
     */
    public Pin(JSONObject json, String origin, Map bankOrAudioLabels) throws JSONException {
        this(json, 0, 0, 0, 0, origin, null, null, bankOrAudioLabels);
    }

    /**
     * Reads size, position and page, then keeps the pin inside the page by moving it left and up.
     * Example: pageWidth 600, pageX 580 and width 40 give 620 > 600, so pageX becomes 560. Only
     * the right and bottom edges are adjusted; no lower bound is applied.
     */
    private void readGeometry(JSONObject json, double pageWidth, double pageHeight,
                              double cropboxWidth, double cropboxHeight) throws JSONException {
        this.width = json.getDouble("width");
        this.height = json.getDouble("height");
        this.pageX = json.getDouble("pageX");
        this.pageY = json.getDouble("pageY");
        this.page = json.getInt("page") + 1;  // pages start in 1

        if (json.has("imageWidth"))
            this.imageWidth = json.getDouble("imageWidth");

        if (json.has("imageHeight"))
            this.imageHeight = json.getDouble("imageHeight");

        // if pin is beyond the page, make it stay in the page
        if (this.pageX + this.width > pageWidth)
            this.pageX = pageWidth - this.width;

        // Moves pageY up by the height before the bottom check. Example: pageY 300 and height 50
        // give 250; with pageHeight 260, 250 + 50 = 300 > 260, so pageY becomes 210.
        this.pageY = this.pageY - this.height;
        if (this.pageY + this.height > pageHeight)
            this.pageY = pageHeight - this.height;
    }

    /**
     * Maps iconType, not the JSON "type", to a drawable, so a specialicon can give a pin an icon
     * different from its kind. When mediaType equals "medi", each branch picks the Alt drawable,
     * and any unlisted iconType falls to the document icon.
     */
    private int resolveIconResource(JSONObject json, String mediaType) {
        boolean isAudio = (mediaType != null) && mediaType.equals("medi");
        switch (iconType) {
            case -2:
                return -2;
            case -1:    // no type
                return Drawables.iconGeneric;
            case 1:     // task
            case 6:
            case 9:
                return isAudio ? Drawables.iconTaskAlt : Drawables.iconTask;

            case 2:     // video
                return isAudio ? Drawables.iconVideoAlt : Drawables.iconVideo;

            case 3:     // audio
                return isAudio ? Drawables.iconAudioAlt : Drawables.iconAudio;

            case 7:     // link
                return isAudio ? Drawables.iconLinkAlt : Drawables.iconLink;

            case 8:     // image
                return isAudio ? Drawables.iconImageAlt : Drawables.iconImage;

            default:    // document
                return isAudio ? Drawables.iconDocumentAlt : Drawables.iconDocument;
        }
    }

    /**
     * iconType -1 decodes the bundled generic drawable. Every other value, -2 included, builds a
     * URL from basePath, iconType and mediaType and asks the shared BitmapCache for it.
     */
    public Bitmap loadBitmap() {
        Bitmap result = null;
        if (iconType == -1) {
            // No type: use the built-in icon
            BlinkApp app = BlinkApp.getInstance();
            Resources res = app.getResources();
            result = BitmapFactory.decodeResource(res, Drawables.iconGeneric);
        } else {
            String path = UrlHelper.buildPinIconUrl(basePath, iconType, mediaType);
            result = BitmapCache.getInstance().getBitmap(path);
        }

        return result;
    }

    public String getMediaType() { return mediaType; }

    public String getBasePath() { return basePath; }

    public String getVideoUrl() { return videoUrl; }

    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    /**
     * pageWidth and pageHeight bound the clamp in readGeometry. bankOrAudioLabels must be non-null
     * when the JSON type is 3, because it is looked up for audio pins.
     */
    public Pin(JSONObject inJson, double pageWidth, double pageHeight,   // cropbox size
               double width, double height,
               String origin, String mediaType, String basePath,
               Map bankOrAudioLabels)
            throws JSONException
    {
        Context context = BlinkApp.getInstance();
        this.basePath = basePath; // used to build urls using a basePath
        this.mediaType = mediaType;  // used to build urls using a basePath

        // A present url_app alone is not enough for the video swap below, which also needs it to
        // be non-empty.
        String urlApp =  inJson.has("url_app")? inJson.getString("url_app"): "";
        boolean isUrlApp = inJson.has("url_app");
        iconType = -1;
        // iconType comes from specialicon when that key exists, otherwise from "type". getInt
        // throws JSONException when specialicon holds a non-numeric string.
        if (inJson.has("specialicon") && inJson.getString("specialicon").equals(""))
            iconType = -1;   // an empty specialicon means no icon type
        else
            iconType = inJson.has("specialicon") ? inJson.getInt("specialicon"):  inJson.getInt("type");
        DebugLog.verbose("SPine JSON:" +  inJson.toString());
        this.origin = origin;

        int menuInt = inJson.has("menu") ? inJson.getInt("menu"): 0;
        this.menu = menuInt;
        if( menuInt == 0 ){
            readGeometry(inJson, pageWidth, pageHeight, width, height);
        }

        this.id = inJson.has("ID") ? inJson.getInt("ID") : 0;
        this.url = inJson.has("url") ? inJson.getString("url") : "";
        this.name = inJson.has("nombre") ? inJson.getString("nombre") : "";
        this.description = inJson.has("desc") ? inJson.getString("desc") : "";
        this.cropboxApply = inJson.has("cropboxApply") ? inJson.getBoolean("cropboxApply") : true;
        this.iconResource = resolveIconResource(inJson, mediaType);

        if (inJson.has("pintype") && inJson.getString("pintype").equals("popover")) {
            pinStyle = AppConfig.PopoverMode.popover;
        }

        if (inJson.getInt("type") == 3) {  // Audio pins
            // The lookup uses the url as read from the JSON. A label that is found is URL-encoded
            // and appended as the transcripts parameter.
            String key = (String)bankOrAudioLabels.get(url);  // find labels for the audio pin
            if (key != null) {
                this.url = UrlHelper.appendQueryParam(this.url, "transcripts", UrlHelper.urlEncode(key));
                DebugLog.debug("pin audio with subtitles. Adding it to the url:" + this.url);
            }
        }

        // kind and label come from "type", independent of iconType. Java matches cases by value,
        // so case -1 below default still catches -1 and gives UNKNOWN with an empty label.
        switch (inJson.getInt("type")) {
            case 1:  // task
            case 6:
            case 9:
                this.kind = AppConfig.ResourceKind.TAREA;
                this.label = context.getResources().getString(StringRes.labelTask);
                break;
            case 2:  // video
                this.kind = AppConfig.ResourceKind.VIDEO;
                this.label = context.getResources().getString(StringRes.labelVideo);
                if (isUrlApp  && !urlApp.isEmpty()) {
                     DebugLog.verbose("video with subtitle");
                     DebugLog.verbose("url_app:" + urlApp);
                     // keep the video url and open url_app as a document
                     this.kind = AppConfig.ResourceKind.DOCUMENTO;
                     // Order matters: url is copied to videoUrl before url_app overwrites it. The
                     // label stays the video label even though kind becomes DOCUMENTO.
                     this.videoUrl = this.url;
                     this.url = urlApp;
                 }
                break;
            case 3:  // audio
                this.kind = AppConfig.ResourceKind.AUDIO;
                this.label = context.getResources().getString(StringRes.labelAudio);
                break;
            case 7:  // link
                this.kind = AppConfig.ResourceKind.LINK;
                this.label = context.getResources().getString(StringRes.labelLink);
                break;
            case 8:  // image
                this.kind = AppConfig.ResourceKind.IMAGEN;
                this.label = context.getResources().getString(StringRes.labelImage);
                break;
            default:
                this.kind = AppConfig.ResourceKind.DOCUMENTO;
                this.label = context.getResources().getString(StringRes.labelDocument);
                break;
            case -1:
                this.kind = AppConfig.ResourceKind.UNKNOWN;
                this.label = "";
                break;
        }
    }
}
