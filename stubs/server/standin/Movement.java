/*
 * Stand-in game server (see GameServer): troops, ships or goods on their way.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class Movement {
	public final int id;
	public final Player owner;
	/** transport, deployarmy, deployfleet, plunder, occupy, defend, blockade, defend_port. */
	public final String mission;
	public final City from, to;
	/** Unit ids or goods ("wood", ...) -> amount. */
	public final Map<String, Integer> cargo = new LinkedHashMap<String, Integer>();
	public final long start, arrival;

	Movement(int id, Player owner, String mission, City from, City to, long start, long arrival) {
		this.id = id;
		this.owner = owner;
		this.mission = mission;
		this.from = from;
		this.to = to;
		this.start = start;
		this.arrival = arrival;
	}
}
