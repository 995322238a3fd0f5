/*
 * Stand-in game server (see GameServer): a city with its goods and buildings.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class City {
	public static final int POSITIONS = 15;
	public final int id;
	public String name;
	public final Player owner;
	public final Island island;
	public final int place;
	/** wood, wine, marble, crystal, sulfur. */
	public final int[] goods = {1500, 800, 600, 400, 300};
	public int capacity = 4000;
	/** Building positions 0..POSITIONS-1 (0 is the town hall); null is empty ground. */
	public final Building[] buildings = new Building[POSITIONS];
	/** Unit id -> number on hand. */
	public final Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();

	City(int id, String name, Player owner, Island island, int place) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.island = island;
		this.place = place;
		island.places[place] = this;
	}

	/** The building at pos; null for empty ground or a position out of range. */
	public Building building(int pos) {
		return pos >= 0 && pos < POSITIONS ? buildings[pos] : null;
	}

	/** The town hall's level, the city's size. */
	public int level() {
		return buildings[0] == null ? 1 : buildings[0].level;
	}
}
