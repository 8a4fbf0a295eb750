package de.cm.osm2po.primitives;

/**
 * A String value.
 */
public class VarString implements Var<String> {

	private final String value;

	public VarString(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

}
