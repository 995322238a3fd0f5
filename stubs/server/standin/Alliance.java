/*
 * Stand-in game server (see GameServer): an alliance and its members.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class Alliance {
	public final int id;
	public final String name, tag;
	public String description, circular;
	public final List<Player> members = new ArrayList<Player>();

	Alliance(int id, String name, String tag) {
		this.id = id;
		this.name = name;
		this.tag = tag;
	}
}
