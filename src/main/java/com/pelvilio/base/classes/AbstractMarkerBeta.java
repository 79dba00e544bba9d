package com.pelvilio.base.classes;

/**
 * Abstract class with no members, so it cannot be instantiated and declares nothing.
 */
public abstract class AbstractMarkerBeta
{
	// No contenido
}
