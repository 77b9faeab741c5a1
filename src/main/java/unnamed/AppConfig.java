/*
 * Reads the App-Link application property from the MIDlet passed as an Object.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppConfig
{
	public static String link;
	
	public static String readLink(Object app)
	{
		return ((MIDlet) app).getAppProperty("App-Link");
	}
}
