/*
 * Base of the model elements: a name plus an id taken from a class-wide counter.
 */
package ics.eaat.abstractnode.node;

import java.io.Serializable;

/** A named model element; ids start from the clock, so those read from files don't clash with new ones. */
public class Node implements Serializable {
	private static final long serialVersionUID = 1L;
	private static long lastId = System.currentTimeMillis() * 1000;

	private final long id;
	private String name;

	public Node(String name) {
		this.name = name;
		// Pre-increment: if the clock read 5 ms at class load, the counter starts at 5000 and the
		// first node gets 5001.
		id = ++lastId;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
