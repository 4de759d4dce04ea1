package com.brirovan.allbirdsoundsready;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, from its own network interfaces: no Context needed.
 */
public class NetworkChecker
{
	/**
	 * True when an interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ((interfaces != null) && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
