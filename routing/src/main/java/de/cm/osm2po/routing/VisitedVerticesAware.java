package de.cm.osm2po.routing;

/**
 * A router that can tell which vertices its last traversal settled.
 */
public interface VisitedVerticesAware {

    /**
     * @return the ids of the vertices settled by the last traversal
     */
    int[] getVisited();

}
