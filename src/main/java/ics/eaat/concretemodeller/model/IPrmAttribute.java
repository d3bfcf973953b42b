/*
 * Holds one attribute's state on one object: its evidence text and the values Sampler writes.
 * getMean averages those values, and IPrm's Excel dump reports them.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.Attribute;

import java.io.Serializable;

/** An attribute of an object: its evidence (set through IPrm.setEvidence) and calculated values. */
public class IPrmAttribute implements Serializable {
	private static final long serialVersionUID = 1L;
	private IPrmClass parentIPrmClass;
	private Attribute attribute;
	String continuousEvidence;
	/**
	 * Sampler replaces the whole array: an empty one when a calculation starts, then one entry per
	 * kept sample, 1 for true and 0 for false.
	 */
	double[] calculatedValues;

	IPrmAttribute(IPrmClass parentIPrmClass, Attribute attribute) {
		this.parentIPrmClass = parentIPrmClass;
		this.attribute = attribute;
	}

	public IPrmClass getParentIPrmClass() {
		return parentIPrmClass;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	/** "" or null when there is no evidence. */
	public String getContinuousEvidence() {
		return continuousEvidence;
	}

	/** Null or empty when not calculated. */
	public double[] getCalculatedValues() {
		return calculatedValues;
	}

	/** The mean of the calculated values, NaN when there are none. */
	public double getMean() {
		if (calculatedValues == null || calculatedValues.length == 0) {
			return Double.NaN;
		}
		double sum = 0;
		for (double value : calculatedValues) {
			sum += value;
		}
		// Example: {1, 0, 1} sums to 2 over 3 values, so the mean is about 0.667, the share of
		// samples that were true.
		return sum / calculatedValues.length;
	}

	public String toString() {
		return parentIPrmClass.getName() + "." + attribute.getName();
	}
}
