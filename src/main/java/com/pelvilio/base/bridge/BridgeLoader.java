/*
 * Instantiates BBridge through its no-argument constructor and casts it to AppBridge; any failure,
 * including a failed cast, throws RuntimeException.
 */
package com.pelvilio.base.bridge;

import com.pelvilio.bridge.BBridge;

public abstract class BridgeLoader
{
	public static AppBridge loadBridge()
	{
		try
		{
			return (AppBridge) BBridge.class.newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException("No se pudo cargar la clase BBridge");
		}
	}
}
