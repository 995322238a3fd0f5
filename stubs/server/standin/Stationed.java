/*
 * Stand-in game server (see GameServer): a player's troops that stand in another player's city,
 * deployed there or occupying it.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Stationed {
	public final Player owner;
	public City home;
	public final City at;
	public final boolean occupying;
	/** Unit id -> number. */
	public final Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();

	Stationed(Player owner, City home, City at, boolean occupying) {
		this.owner = owner;
		this.home = home;
		this.at = at;
		this.occupying = occupying;
	}
}
