package com.pelvilio.base.classes;

/**
 * Abstract holder for a static no-op; it has no state.
 */
public abstract class Placeholders
{
	// No instances

	public static void doNothing()
	{
		// let it be empty
	}
}
