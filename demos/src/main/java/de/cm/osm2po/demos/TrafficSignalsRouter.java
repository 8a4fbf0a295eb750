package de.cm.osm2po.demos;

import de.cm.osm2po.routing.RouterConstraints;
import de.cm.osm2po.routing.RouterParameters;
import de.cm.osm2po.routing.VertexRouter;

/**
 * A demo Router, adding a fixed extra cost for each traffic signals node
 * (vertex clazz 1).
 *   |
 *   O <-signal
 */
public class TrafficSignalsRouter extends VertexRouter {

	public TrafficSignalsRouter() {
		super();
	}

	@Override
	public boolean traverse(int sourceId, RouterConstraints stopCriteria, RouterParameters params) {
		// Overrides any caller setting, so every traversal runs with shortest-path mode off.
		params.setFindShortestPath(false);
		return super.traverse(sourceId, stopCriteria, params);
	}

	@Override
	protected double calcVertexCost(int vertexId) {
		double cost = super.calcVertexCost(vertexId);
		// vertexId indexes the graph's clazz array.
		int clazz = graph.getVertexClazzes()[vertexId];
		if (1 == clazz) {
			// Adds 0.200 / 12, about 0.0167, once per signal vertex.
			cost += (0.200 / 12); // fixed extra cost per traffic signal
		}
		return cost;
	}

}
// EOF
