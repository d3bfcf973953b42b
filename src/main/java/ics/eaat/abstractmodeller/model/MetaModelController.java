package ics.eaat.abstractmodeller.model;

/** Gives access to the class model in use. */
public interface MetaModelController {
}
