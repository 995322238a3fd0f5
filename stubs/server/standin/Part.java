/*
 * Stand-in game server (see GameServer): one group of pages and actions. Each part keeps its own
 * state and registers its routes with the world.
 */
package standin;

public interface Part {
	/** Adds the part's views and actions (World.view, World.action). */
	void register(World w);

	/** Fills the part's share of the world as it starts (the seeded players and cities). */
	default void seed(World w) {}

	/** Fills the part's share of a new account (its cities are made already). */
	default void newAccount(World w, Player p) {}
}
