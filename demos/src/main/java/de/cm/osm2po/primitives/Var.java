package de.cm.osm2po.primitives;

/**
 * A typed value.
 */
public interface Var<T> {

	T getValue();

}
