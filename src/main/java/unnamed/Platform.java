/*
 * Passes a URL to the MIDlet's platformRequest; its exceptions reach the caller.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Platform
{
	public static void openUrl(Object app, String url) throws Exception
	{
		((MIDlet) app).platformRequest(url);
	}
}
