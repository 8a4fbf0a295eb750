package de.cm.osm2po.demos;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.BidiVertexRouter;
import de.cm.osm2po.routing.Graph;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class TrafficSignalsRouterTest {

	@Test
	void avoidsSignalThatBidiRouterPasses() {
		// 1-2-4 over the signal 2 (0.020 h, 2 km), 1-3-4 without (0.030 h, 4 km).
		Graph graph = new Graph(new int[] {12, 24, 13, 34}, new int[] {1, 2, 1, 3}, new int[] {2, 4, 3, 4},
				new float[] {1, 1, 2, 2}, new float[] {0.010f, 0.010f, 0.015f, 0.015f},
				new byte[4], new byte[] {0, 0, 1, 0, 0});
		int[] viaSignal = {1, 3}; // edge indexes of 12, 24
		int[] roundSignal = {2, 4}; // edge indexes of 13, 34
		Log log = new Log();
		BidiVertexRouter bidi = AbstractRouter.newRouter(BidiVertexRouter.class, graph, log);
		assertArrayEquals(viaSignal, bidi.findFastestPath(1, 4));
		TrafficSignalsRouter router = AbstractRouter.newRouter(TrafficSignalsRouter.class, graph, log);
		assertArrayEquals(roundSignal, router.findFastestPath(1, 4));
		assertArrayEquals(roundSignal, router.findShortestPath(1, 4));
	}

}
