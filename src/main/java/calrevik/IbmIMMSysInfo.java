/*
 * Holds a controller's version string, console port and HTTPS flag.
 */
package calrevik;

public class IbmIMMSysInfo
{
	public String immVersion;
	public int consolePort;
	public boolean httpsEnabled; 
}
