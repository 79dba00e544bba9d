/*
 * An empty abstract class with no members; it can only serve as a supertype.
 */
package com.pelvilio.base.barcodeReader;

public abstract class AbstractBarcodeHandler {

}
