/*
 * Parsing helpers that each handle bad input differently. isInteger reports failure as false,
 * parseIntOrNull throws on non-numeric text, and toStringList returns null.
 */
package com.pelvilio.base.helpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.pelvilio.base.log.DebugLog;

public abstract class ParseUtils {

    /**
     * Null also gives false, because Integer.parseInt(null) throws NumberFormatException.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }


    /**
     * Only null and "" map to null. Text such as " " or "abc" throws NumberFormatException.
     */
    public static Integer parseIntOrNull(String s) {
        if(s == null || s.equals(""))
            return null;
        else
            return Integer.parseInt(s);
    }

    public static ArrayList toStringList(JSONArray jsonArray) {

        if(jsonArray == null)
            return null;
        ArrayList list = new ArrayList<>();
        try{
            DebugLog.verbose("jsonArray to parse: "+ jsonArray);
            for (int i=0;i<jsonArray.length();i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            DebugLog.error("parsing jsonArray to Arraylist: "+e.getMessage());
            list=null;
        }

        return list;
    }
}
