/*
 * Stand-in game server (see GameServer): an island with its two mines and its city places.
 */
package standin;

public class Island {
	public static final String[] TRADEGOODS = {"wood", "wine", "marble", "crystal", "sulfur"};
	public static final int PLACES = 17;
	public final int id, x, y;
	public final String name;
	/** The island's second resource, 1 wine, 2 marble, 3 crystal, 4 sulfur; and its picture type. */
	public final int tradegood, type;
	public int woodLevel = 8, tradegoodLevel = 5;
	/** The places 0..PLACES-1; null where nobody lives. */
	public final City[] places = new City[PLACES];
	/** Places only a premium account may take. */
	public boolean[] premium = new boolean[PLACES];
	public boolean barbarians;

	Island(int id, String name, int x, int y, int tradegood, int type) {
		this.id = id;
		this.name = name;
		this.x = x;
		this.y = y;
		this.tradegood = tradegood;
		this.type = type;
	}
}
