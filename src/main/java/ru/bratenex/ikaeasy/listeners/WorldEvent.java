package ru.bratenex.ikaeasy.listeners;

import java.util.EventObject;

/**
 * Event that carries a message text alongside its source object. EventObject takes no null
 * source, so an event made without one has this class as its source.
 */
public class WorldEvent extends EventObject {

	private static final long serialVersionUID = -6326247162271636387L;
	
	private String messages;

	public WorldEvent(Object source, String messages) {
		super(source);
		this.messages = messages;
	}
	
	public WorldEvent(Object source) {
		this(source, "");
	}	
	
	public WorldEvent(String messages) {
		this(WorldEvent.class, messages);
	}

	public WorldEvent() {
		this(WorldEvent.class, "");
	}

	public String getMessages() {
		return messages;
	}
}
