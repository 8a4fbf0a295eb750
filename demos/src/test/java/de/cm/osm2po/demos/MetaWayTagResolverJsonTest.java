package de.cm.osm2po.demos;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetaWayTagResolverJsonTest {

	@Test
	void storesEachWaysOwnIdAndTagsAsJson() {
		MetaWayTagResolverJson resolver = new MetaWayTagResolverJson();
		assertNull(resolver.getCustom());

		resolver.onTags(7L);
		resolver.onTag("name", "Say \"hi\"");
		String first = (String) resolver.getCustom().getValue();
		assertTrue(first.equals("{\"id\":\"7\",\"name\":\"Say \\\"hi\\\"\"}")
				|| first.equals("{\"name\":\"Say \\\"hi\\\"\",\"id\":\"7\"}"), first);

		resolver.onTags(8L);
		resolver.onTag("highway", "primary");
		String second = (String) resolver.getCustom().getValue();
		assertTrue(second.equals("{\"id\":\"8\",\"highway\":\"primary\"}")
				|| second.equals("{\"highway\":\"primary\",\"id\":\"8\"}"), second);
	}

}
