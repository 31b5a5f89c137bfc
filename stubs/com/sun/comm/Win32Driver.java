/* Stand-in for the serial driver class com.sun.comm.Win32Driver of the javax.comm API (not
 * served), which the proxy loads by name; it hands initialize() on to gnu.io's driver
 * (Maven com.neuronrobotics:nrjavaserial). */
package com.sun.comm;

import javax.comm.CommDriver;

public class Win32Driver implements CommDriver
{
	public void initialize()
	{
		new gnu.io.RXTXCommDriver().initialize();
	}
}
