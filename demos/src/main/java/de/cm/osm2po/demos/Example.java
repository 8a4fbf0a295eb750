package de.cm.osm2po.demos;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.BidiVertexRouter;
import de.cm.osm2po.routing.Graph;

import java.util.Arrays;

/**
 * The start: does the host program's part (builds a graph, loads routers, feeds tags) and prints
 * what the routers and the tag resolver give.
 */
public class Example {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// Routes from 1 to 5: over the signal 2 (clazz 1), over 3, over 4, or the closed oneway -8.
		Graph graph = new Graph(new int[] {1, 2, 3, 4, 5, 6, -8},
				new int[] {1, 2, 1, 3, 1, 4, 1}, new int[] {2, 5, 3, 5, 4, 5, 5},
				new float[] {1, 1, 2, 2, 0.6f, 0.6f, 0.5f},
				new float[] {0.010f, 0.010f, 0.015f, 0.015f, 0.050f, 0.050f, 0.001f},
				new byte[7], new byte[] {0, 0, 1, 0, 0, 0});
		Log log = new Log();

		BidiVertexRouter bidi = AbstractRouter.newRouter(BidiVertexRouter.class, graph, log);
		print("BidiVertexRouter shortest", graph, bidi.findShortestPath(1, 5));
		print("BidiVertexRouter fastest", graph, bidi.findFastestPath(1, 5));

		// As a host does with the router class named in its settings.
		Class<? extends AbstractRouter<?>> routerClass = (Class<? extends AbstractRouter<?>>)
				Config.loadClass("de.cm.osm2po.demos.TrafficSignalsRouter");
		System.out.println(routerClass.getSimpleName() + " routes on a "
				+ AbstractRouter.graphClassOf(routerClass).getSimpleName());
		AbstractRouter<?> signalsRouter = AbstractRouter.newAbstractRouter(routerClass, graph, log);
		print("TrafficSignalsRouter fastest", graph, signalsRouter.findFastestPath(1, 5));

		// As the converter does with each way's tags.
		MetaWayTagResolverJson resolver = new MetaWayTagResolverJson();
		String[][] wayTags = {{"highway", "primary", "name", "Main Street"}, {"highway", "residential", "maxspeed", "30"}};
		for (int way = 0; way < wayTags.length; way++) {
			resolver.onTags(100 + way);
			for (int tag = 0; tag < wayTags[way].length; tag += 2) {
				resolver.onTag(wayTags[way][tag], wayTags[way][tag + 1]);
			}
			System.out.println("way " + (100 + way) + ": " + resolver.getCustom().getValue());
		}
	}

	private static void print(String label, Graph graph, int[] path) {
		System.out.println(label + ": " + (null == path ? "no path"
				: Arrays.toString(Arrays.stream(path).map(edgeIdx -> graph.getEdgeIds()[edgeIdx]).toArray())));
	}

}
