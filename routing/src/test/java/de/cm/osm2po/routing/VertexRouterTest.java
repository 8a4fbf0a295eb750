package de.cm.osm2po.routing;

import org.junit.jupiter.api.Test;

import static de.cm.osm2po.routing.BidiVertexRouterTest.LOG;
import static de.cm.osm2po.routing.BidiVertexRouterTest.closedOneway;
import static de.cm.osm2po.routing.BidiVertexRouterTest.graph;
import static de.cm.osm2po.routing.BidiVertexRouterTest.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VertexRouterTest {

    /** 1-2 (3), 2-4 (3), 1-3 (4), 3-4 (1), 4-5 (1); vertex 6 stands alone. */
    private final Graph graph = graph(new double[] {12, 1, 2, 3, 3, 0}, new double[] {24, 2, 4, 3, 3, 0},
            new double[] {13, 1, 3, 4, 4, 0}, new double[] {34, 3, 4, 1, 1, 0},
            new double[] {45, 4, 5, 1, 1, 0}, new double[] {66, 6, 6, 1, 1, 0});
    private final VertexRouter router = AbstractRouter.newRouter(VertexRouter.class, graph, LOG);
    private final RouterParameters shortest = new RouterParameters().setFindShortestPath(true);

    @Test
    void findsCheapestPath() {
        assertArrayEquals(new int[] {13, 34}, ids(graph, router.findShortestPath(1, 4)));
        assertArrayEquals(new int[] {13, 34, 45}, ids(graph, router.findFastestPath(1, 5)));
        assertNull(router.findShortestPath(1, 6));
    }

    @Test
    void routesOneToMany() {
        assertTrue(router.traverse(1, new RouterConstraints(0d, 5, 2), shortest));
        assertArrayEquals(new int[] {12}, ids(graph, router.makePath(2)));
        assertArrayEquals(new int[] {13, 34, 45}, ids(graph, router.makePath(5)));
        assertFalse(router.traverse(1, new RouterConstraints(0d, 2, 6), shortest));
        assertTrue(router.isVisited(2));
    }

    @Test
    void traversesFully() {
        router.traverseFully(1, null);
        for (int vertexId = 1; vertexId <= 5; vertexId++) {
            assertTrue(router.isVisited(vertexId));
        }
        assertFalse(router.isVisited(6));
        assertNull(router.makePath(6));
    }

    @Test
    void closedOnewayHoldsUnlessOneWaysIgnored() {
        Graph oneway = closedOneway();
        VertexRouter onewayRouter = AbstractRouter.newRouter(VertexRouter.class, oneway, LOG);
        shortest.setIgnoreRestrictions(true);
        assertArrayEquals(new int[] {1, 3}, ids(oneway, onewayRouter.findPath(1, 3, 0d, shortest)));
        shortest.setIgnoreRestrictions(false).setIgnoreOneWays(true);
        assertArrayEquals(new int[] {-2}, ids(oneway, onewayRouter.findPath(1, 3, 0d, shortest)));
    }

    @Test
    void costLimitCutsPathOff() {
        assertNull(router.findPath(1, 4, 4.5, shortest));
        assertArrayEquals(new int[] {13, 34}, ids(graph, router.findPath(1, 4, 5d, shortest)));
    }

}
