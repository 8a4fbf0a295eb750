package de.cm.osm2po.routing;

/**
 * Stop criteria of a traversal: the vertices to reach and the cost not to pass.
 */
public class RouterConstraints {

    public final int[] targetIds;
    public final double maxCost;

    /**
     * No target and no cost limit, e.g. for traversing the whole graph.
     */
    public RouterConstraints() {
        this(0d);
    }

    /**
     * @param maxCost the highest cost to traverse, 0 or less for no limit
     * @param targetIds the vertices to reach
     */
    public RouterConstraints(double maxCost, int... targetIds) {
        this.maxCost = maxCost > 0d ? maxCost : Double.MAX_VALUE;
        this.targetIds = targetIds;
    }

}
