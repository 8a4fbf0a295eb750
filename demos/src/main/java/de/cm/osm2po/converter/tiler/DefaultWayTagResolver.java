package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.Var;

/**
 * The per-way hooks that the converter calls while it reads a way's tags; subclasses override
 * them. This base holds no tag rules and gives no custom value.
 */
public class DefaultWayTagResolver {

	/**
	 * Opens a way; its tags follow through {@link #onTag(String, String)}.
	 */
	public void onTags(long entityId) {
	}

	/**
	 * Passes one tag of the way opened last.
	 */
	public void onTag(String key, String value) {
	}

	/**
	 * @return the custom value to store with the way, null for none
	 */
	public Var<?> getCustom() {
		return null;
	}

}
