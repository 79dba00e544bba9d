/*
 * An empty abstract class with no members; it can only serve as a supertype.
 */
package com.pelvilio.base.activity;

public abstract class AbstractListener {

}
