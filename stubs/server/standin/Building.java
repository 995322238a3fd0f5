/*
 * Stand-in game server (see GameServer): a building at one position of a city.
 */
package standin;

public class Building {
	/** The view name the game uses for it (townHall, academy, port, ...). */
	public final String view;
	public int level;
	/** While it is being upgraded: when it ends, in seconds; 0 otherwise. */
	public long upgradeEnd;

	Building(String view, int level) {
		this.view = view;
		this.level = level;
	}
}
