/*
 * Mutable pair with public fields that callers read and assign directly.
 */
package ics.eaat.abstractmodeller.utilities;

public class BiTuple<A, B> {
	public A firstParameter;
	public B secondParameter;

	public BiTuple(A firstParameter, B secondParameter) {
		this.firstParameter = firstParameter;
		this.secondParameter = secondParameter;
	}
}
