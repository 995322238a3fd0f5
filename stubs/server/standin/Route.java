/*
 * Stand-in game server (see GameServer): answers one view or action with the page to show.
 */
package standin;

public interface Route {
	String handle(World w, Request r);
}
