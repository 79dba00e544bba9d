/*
 * Resolves a charset name for tests by comparing normalized names against three standard charsets.
 * The standard library consults a CharsetProvider only for lookups by name when it is installed as
 * a service.
 */
package com.pelvilio;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Charset names matched as Android's ICU matches them, ignoring case and all but letters and
 * digits, so that a name such as "UTF_8" (AppConfig.TextEncoding) finds UTF-8 in tests as on a
 * device. The JVM alone knows no such alias.
 */
public class IcuCharsetNames extends CharsetProvider {

	@Override
	public Iterator<Charset> charsets() {
		// The empty iterator keeps these charsets out of Charset.availableCharsets; they are
		// reachable only through charsetForName.
		return Collections.emptyIterator();
	}

	@Override
	public Charset charsetForName(String name) {
		for (Charset c : List.of(StandardCharsets.UTF_8, StandardCharsets.US_ASCII, StandardCharsets.ISO_8859_1)) {
			if (strip(c.name()).equals(strip(name))) return c;
		}
		// Returning null tells the lookup that this provider does not know the name, so names
		// other than the three still fail.
		return null;
	}

	private static String strip(String name) {
		// Example: "UTF_8" and "UTF-8" both become "utf8", and "ISO_8859_1" becomes "iso88591".
		return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
	}
}
