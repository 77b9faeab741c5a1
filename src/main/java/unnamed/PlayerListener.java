/*
 * Callback that receives a player and an integer event code.
 */
package unnamed;

public interface PlayerListener
{
	void onPlayerEvent(Player player, int event);
}
