package de.cm.osm2po.routing;

/**
 * The second graph type that routers may be bound to, beside {@link Graph}.
 */
public class OverlayGraph {
}
