/*
 * Empty interface that declares no methods and only marks implementing types.
 */
package ics.eaat.abstractmodeller.model;

public interface MetaModelController {
}
