/*
 * Stores a pin's fields in a Widget annotation's unique ID as a pipe-separated string, and reads
 * them back. Encoding writes url, kind ordinal, page, style ordinal, name, id and video URL in
 * that order. Decoding splits on '|' and reads by position, skipping the id. The constructor tries
 * each TextEncoding charset in declaration order and stops at the first one whose numbers parse.
 */
package com.pelvilio.pdfview.structs;

import com.pelvilio.base.config.AppConfig.PopoverMode;
import com.pelvilio.base.config.AppConfig.ResourceKind;
import com.pelvilio.base.config.AppConfig.TextEncoding;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.Pin;
import com.soldebex.pdf.annots.Widget;

import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;

/**
 * Clase para leer y codificar el uniqueId.
 * Los pines elásticos se almacenan como anotaciones Widget y usan el UniqueID para guardar la información.
 */

public class UniqueIdCodec {

    private String url = null;
    private int kindIndex = 0;
    private int page = 0;
    private int pinStyleIndex = PopoverMode.undefined.ordinal();
    private String text = "";
    private String videoUrl="";

    public UniqueIdCodec(Widget annotation) {

        if (hasUniqueId(annotation)) {
            for( TextEncoding textEncoding : TextEncoding.values() ) { //Recorremos las posibles codificaciones
                Charset charset = Charsets.toCharset(textEncoding.name());
                if ( tryParseUniqueId(annotation, charset) )
                    break; //Es buena. Dejamos de buscar
            }
        }
    }

    public static boolean hasUniqueId(Widget annotation) {

        return (annotation.getUniqueID() != null);
    }

    private Boolean tryParseUniqueId(Widget annotation, Charset charset) {

        try {
            parseUniqueId(annotation, charset);

        } catch (NumberFormatException ex) {
            return false;
        }

        return true;
    }

    // MARK: PRIVATE

    private void parseUniqueId(Widget annotation, Charset charset) {

        byte[] data = annotation.getUniqueID().k();

        String strData = new String(data, charset);
        String[] components = strData.split("\\|");

        url = components[0];
        kindIndex = Integer.parseInt(components[1]);
        page = Integer.parseInt(components[2]);
        pinStyleIndex = Integer.parseInt(components[3]);
        text = components[4];


        try {
            // Index 6 holds the video URL. If it is missing, the error is logged and videoUrl
            // keeps its earlier value.
            videoUrl = components[6];
        }
        catch (Exception ex)
        {
            DebugLog.error("Error parsing urlVideo" + ex.getMessage());
        }

    }

    // MARK: PUBLIC

    public static void encodeUniqueId(Widget annotation, Pin pin) {

        if ( pin.name.isEmpty() ) pin.name = " ";
        // The space stops split from dropping a trailing empty field, so index 6 exists when
        // decoding. Both replacements change the pin that was passed in.
        if ( pin.getVideoUrl().isEmpty() ) pin.setVideoUrl( " ");

        // For example, url "a", kind 1, page 3, style 0, name "b", id 7 and video " " give
        // "a|1|3|0|b|7| ". No field may contain '|'.
        String strData = pin.url + "|" + pin.kind.ordinal() + "|" + pin.page + "|" + pin.pinStyle.ordinal() + "|" + pin.name + "|" + pin.id
                + "|" + pin.getVideoUrl() ;

        annotation.setUniqueID(strData);

    }

    public int getPage() {
        return page;
    }

    public PopoverMode getPinStyle() {
        return PopoverMode.values()[pinStyleIndex];
    }

    public String getText() {
        return text;
    }

    public ResourceKind getKind() {
        return ResourceKind.values()[kindIndex];
    }

    public String getUrl() {
        return url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
