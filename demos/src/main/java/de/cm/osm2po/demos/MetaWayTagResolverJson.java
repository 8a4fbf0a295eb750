/*
 * Gathers the tags of the current entity into a map, along with its id, so that getCustom can
 * return them as one JSON string. Each onTags call clears the map before the following onTag calls
 * fill it.
 */
package de.cm.osm2po.demos;

import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.misc.JsonBuilder;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.util.HashMap;
import java.util.Map;

public class MetaWayTagResolverJson extends DefaultWayTagResolver {

	Map<String,String> tagMap = new HashMap<>();

	@Override
	public void onTags(long entityId) {
		super.onTags(entityId);
		tagMap.clear();
		tagMap.put("id", entityId+"");
	}

	@Override
	public void onTag(String key, String value) {
		super.onTag(key, value);
		tagMap.put(key, value);
	}

	public Var<?> getCustom() {
		if (tagMap.isEmpty()) {
			// The map is empty only before the first onTags call, because onTags always adds "id".
			return null;
		}
		return new VarString(JsonBuilder.build(tagMap));
	}

}
