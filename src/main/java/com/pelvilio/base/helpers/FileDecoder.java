/*
 * Turns a file into a decoded object for ResourceCache.
 */
package com.pelvilio.base.helpers;

import java.io.File;

interface FileDecoder {
	
	public Object decode(final File f) throws Exception;

}
