package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BidiVertexRouterTest {

    static final Log LOG = new Log();

    /** One row per edge: id, source, target, km, hours, no-turn bits. */
    static Graph graph(double[]... edges) {
        final int n = edges.length;
        int[] ids = new int[n], sourceIds = new int[n], targetIds = new int[n];
        float[] km = new float[n], hours = new float[n];
        byte[] noTurnBits = new byte[n];
        int maxVertexId = 0;
        for (int i = 0; i < n; i++) {
            ids[i] = (int) edges[i][0];
            sourceIds[i] = (int) edges[i][1];
            targetIds[i] = (int) edges[i][2];
            km[i] = (float) edges[i][3];
            hours[i] = (float) edges[i][4];
            noTurnBits[i] = (byte) edges[i][5];
            maxVertexId = Math.max(maxVertexId, Math.max(sourceIds[i], targetIds[i]));
        }
        return new Graph(ids, sourceIds, targetIds, km, hours, noTurnBits, new byte[maxVertexId + 1]);
    }

    /** @return the edge ids of a path of edge indexes, null for no path */
    static int[] ids(Graph graph, int[] path) {
        return null == path ? null : Arrays.stream(path).map(i -> graph.getEdgeIds()[i]).toArray();
    }

    /** Short and slow over 3, long and fast over 2. */
    static Graph twoRoutes() {
        return graph(new double[] {12, 1, 2, 1, 1, 0}, new double[] {24, 2, 4, 1, 1, 0},
                new double[] {13, 1, 3, 0.5, 5, 0}, new double[] {34, 3, 4, 0.5, 5, 0});
    }

    @Test
    void routesShortestAndFastestOverDifferentPaths() {
        Graph graph = twoRoutes();
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class, graph, LOG);
        assertArrayEquals(new int[] {13, 34}, ids(graph, router.findShortestPath(1, 4)));
        assertArrayEquals(new int[] {12, 24}, ids(graph, router.findFastestPath(1, 4)));
        assertArrayEquals(new int[] {13, 34}, ids(graph, router.findPath(1, 4, true, true)));
        assertArrayEquals(new int[] {12, 24}, ids(graph, router.findPath(1, 4, 0d, null)));
    }

    @Test
    void noPathGivesNull() {
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class, twoRoutes(), LOG);
        assertNull(router.findShortestPath(4, 1));
    }

    /** Over 2, or straight on the closed oneway -2. */
    static Graph closedOneway() {
        return graph(new double[] {1, 1, 2, 1, 1, 0}, new double[] {3, 2, 3, 1, 1, 0},
                new double[] {-2, 1, 3, 0.5, 0.5, 0});
    }

    @Test
    void closedOnewayHoldsUnlessOneWaysIgnored() {
        Graph graph = closedOneway();
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class, graph, LOG);
        RouterParameters ignore = new RouterParameters().setFindShortestPath(true).setIgnoreRestrictions(true);
        assertArrayEquals(new int[] {1, 3}, ids(graph, router.findShortestPath(1, 3)));
        assertArrayEquals(new int[] {1, 3}, ids(graph, router.findPath(1, 3, 0d, ignore)));
        ignore.setIgnoreRestrictions(false).setIgnoreOneWays(true);
        assertArrayEquals(new int[] {-2}, ids(graph, router.findPath(1, 3, 0d, ignore)));
    }

    @Test
    void turnRestrictionHoldsInBothSearches() {
        // Forward search: long last edge, no turn from 1-2 into 2-3 (bit 0: 2's first edge).
        Graph fwd = graph(new double[] {12, 1, 2, 1, 1, 1}, new double[] {23, 2, 3, 1, 1, 0},
                new double[] {25, 2, 5, 1, 1, 0}, new double[] {53, 5, 3, 1, 1, 0},
                new double[] {34, 3, 4, 10, 10, 0});
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class, fwd, LOG);
        assertArrayEquals(new int[] {12, 25, 53, 34}, ids(fwd, router.findShortestPath(1, 4)));
        RouterParameters ignore = new RouterParameters().setFindShortestPath(true).setIgnoreRestrictions(true);
        assertArrayEquals(new int[] {12, 23, 34}, ids(fwd, router.findPath(1, 4, 0d, ignore)));

        // Reverse search: long first edge, no turn from 2-3 into 3-4.
        Graph rev = graph(new double[] {12, 1, 2, 10, 10, 0}, new double[] {23, 2, 3, 1, 1, 1},
                new double[] {25, 2, 5, 1, 1, 0}, new double[] {53, 5, 3, 1, 1, 0},
                new double[] {34, 3, 4, 1, 1, 0});
        router = AbstractRouter.newRouter(BidiVertexRouter.class, rev, LOG);
        assertArrayEquals(new int[] {12, 25, 53, 34}, ids(rev, router.findShortestPath(1, 4)));
    }

    @Test
    void costLimitCutsPathOff() {
        Graph graph = graph(new double[] {1, 1, 2, 1, 1, 0}, new double[] {2, 2, 3, 1, 1, 0},
                new double[] {3, 3, 4, 1, 1, 0}, new double[] {4, 4, 5, 1, 1, 0});
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class, graph, LOG);
        RouterParameters shortest = new RouterParameters().setFindShortestPath(true);
        assertNull(router.findPath(1, 5, 1.5, shortest));
        assertArrayEquals(new int[] {1, 2, 3, 4}, ids(graph, router.findPath(1, 5, 4, shortest)));
    }

    @Test
    void visitedVerticesOfBothSearches() {
        BidiVertexRouter router = AbstractRouter.newRouter(BidiVertexRouter.class,
                graph(new double[] {1, 1, 2, 1, 1, 0}), LOG);
        router.findShortestPath(1, 2);
        VisitedVerticesAware visitedAware = router;
        assertArrayEquals(new int[] {1, 2, 2}, visitedAware.getVisited());
    }

    @Test
    @SuppressWarnings("unchecked")
    void routerOfClassChosenAtRunTimeRoutes() throws Exception {
        Class<? extends AbstractRouter<?>> routerClass = (Class<? extends AbstractRouter<?>>)
                Config.loadClass("de.cm.osm2po.routing.BidiVertexRouter");
        assertEquals(Graph.class, AbstractRouter.graphClassOf(routerClass));
        Graph graph = twoRoutes();
        AbstractRouter<?> router = AbstractRouter.newAbstractRouter(routerClass, graph, LOG);
        assertArrayEquals(new int[] {13, 34}, ids(graph, router.findShortestPath(1, 4)));
    }

    @Test
    void checkMembersRefusesNullGraphNullLogAndOtherGraphType() {
        assertEquals("Parameter Graph must not be null", refusal(null, LOG));
        assertEquals("Parameter Log must not be null", refusal(twoRoutes(), null));
        assertEquals("OverlayGraph in BidiVertexRouter does not match generic type T of Graph",
                refusal(new OverlayGraph(), LOG));
    }

    private static String refusal(Object graph, Log log) {
        Throwable t = assertThrows(RuntimeException.class,
                () -> AbstractRouter.newAbstractRouter(BidiVertexRouter.class, graph, log));
        while (null != t.getCause()) {
            t = t.getCause();
        }
        return t.getMessage();
    }

}
