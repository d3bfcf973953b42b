/*
 * Node that holds only text, kept as its name.
 */
package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

public class TextNode extends Node {
	private static final long serialVersionUID = 1L;

	public TextNode(String text) {
		super(text);
	}
}
