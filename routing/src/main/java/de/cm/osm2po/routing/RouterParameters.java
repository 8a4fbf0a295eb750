package de.cm.osm2po.routing;

/**
 * Options of a traversal. Defaults: fastest path, restrictions and oneways hold, no heuristic.
 */
public class RouterParameters {

    private boolean findShortestPath;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;
    private double heuristicFactor;

    public boolean isFindShortestPath() {
        return findShortestPath;
    }

    public RouterParameters setFindShortestPath(boolean findShortestPath) {
        this.findShortestPath = findShortestPath;
        return this;
    }

    public boolean isIgnoreRestrictions() {
        return ignoreRestrictions;
    }

    public RouterParameters setIgnoreRestrictions(boolean ignoreRestrictions) {
        this.ignoreRestrictions = ignoreRestrictions;
        return this;
    }

    public boolean isIgnoreOneWays() {
        return ignoreOneWays;
    }

    public RouterParameters setIgnoreOneWays(boolean ignoreOneWays) {
        this.ignoreOneWays = ignoreOneWays;
        return this;
    }

    public RouterParameters setHeuristicFactor(double heuristicFactor) {
        this.heuristicFactor = heuristicFactor;
        return this;
    }

}
