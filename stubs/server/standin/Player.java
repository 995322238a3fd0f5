/*
 * Stand-in game server (see GameServer): a player of one world.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class Player {
	public final int id;
	public final String name;
	public String password;
	/** On vacation: login answers the vacation page. */
	public boolean vacation;
	/** Shown as the member status in the alliance: "online", "offline" or "inactive". */
	public String status = "offline";
	public int score = 1000;
	public int gold = 12000;
	/** Trade ships: all and free. */
	public int transporters = 5, freeTransporters = 5;
	public Alliance ally;
	public final List<City> cities = new ArrayList<City>();
	/** The city the header shows: one of cities, or a city where the player's troops stand. */
	public City current;
	/** The sciences the player has researched (ids such as 2020, 2060, 2100). */
	public final java.util.Set<Integer> research = new java.util.HashSet<Integer>();

	Player(int id, String name, String password) {
		this.id = id;
		this.name = name;
		this.password = password;
	}
}
