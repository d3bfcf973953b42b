package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

/** A text label on a canvas. */
public class TextNode extends Node {
	private static final long serialVersionUID = 1L;

	public TextNode(String text) {
		super(text);
	}
}
