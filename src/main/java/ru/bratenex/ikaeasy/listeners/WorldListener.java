/*
 * Callback contract whose single method receives a WorldEvent carrying message text.
 */
package ru.bratenex.ikaeasy.listeners;

public interface WorldListener {
	public void IsWorldListener(WorldEvent e);
}
