/*
 * Keeps an in-memory map from URL to decoded object. Subclasses supply the FileDecoder through the
 * constructor. On a miss, and only when the app reports hasSpecialTier, it uses the local file, or
 * downloads the file first if the local copy is missing. It then decodes the file and stores the
 * result. A tier refusal, a failed download or a decode error returns null and caches nothing, so
 * the same URL is tried again on the next call.
 */
package com.pelvilio.base.helpers;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;

import java.io.File;
import java.util.HashMap;

public abstract class ResourceCache {


	private HashMap cache = new HashMap();

	private FileDecoder decoder;

	public ResourceCache(FileDecoder d){
		decoder = d;
	}

	public Object getResource(String url) {


		Object element = cache.get(url);
		
		if(element == null){

			DebugLog.debug("Getting resource");

            if(BlinkApp.getInstance().hasSpecialTier()){
                String localPath = UrlHelper.toLocalFilePath(url);

                File source = new File(localPath);

                //download file if doesnt exist
                if(!source.exists())
                {
                    String onlinePath = UrlHelper.toRemotePath(url);
                    String onlineUrl = UrlHelper.toServerUrl(url);

                    DebugLog.verbose("Getting resource online path:"+onlinePath);
                    DebugLog.verbose("Getting resource online url:"+ onlineUrl);

                    if(!FileUtils.downloadToFile(onlineUrl,onlinePath))
                        return null;

                    // After a download, decoding reads the file at the remote-side path, not at
                    // localPath.
                    source = new File(onlinePath);
                }

                //decode file
                if(source.exists()){
                    try {

                        element = decoder.decode(source);
                    } catch (Exception e) {
                        DebugLog.error("Error Decoding from resources cache:"+ e.getMessage());
                        return null;
                    }
                    cache.put(url, element);
                }

            }


		}
		return element;
	}

}
