package de.cm.osm2po.routing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.stream.IntStream;

/**
 * <p>
 * A standard one-directional Vertex-Based Dijkstra-Routing, to one, many or all vertices.</p>
 */
public class VertexRouter extends AbstractRouter<Graph> {

    private int[] wgbs; // wgbs[vertexId] pointer to predEdge, flagged once settled

    public VertexRouter() {
    }

    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
        if (null == params) {
            params = new RouterParameters();
        }
        final boolean ignoreRestrictions = params.isIgnoreRestrictions();
        final boolean ignoreOneWays = params.isIgnoreOneWays();
        final float[] edgeCosts = params.isFindShortestPath() ? graph.getEdgeCostsKm() : graph.getEdgeCostsH();
        final int[] edgeIds = graph.getEdgeIds();
        final int[] edgeEntries = graph.getEdgeEntries();
        final int[] edgeSourceIds = graph.getEdgeSourceIds();
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        final byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        final int[] targetIds = IntStream.of(constraints.targetIds).sorted().distinct().toArray();
        int nTargetsLeft = targetIds.length;
        wgbs = new int[edgeEntries.length];
        wgbs[0] = BidiVertexRouter.FLAG_SETTLED; // vertex 0 is never entered

        // Entries {cost, edgeIdx}, a vertex queued once per edge into it; edge index 0 stands for
        // the source, which has no predecessor.
        PriorityQueue<double[]> pq = new PriorityQueue<>(Comparator.comparingDouble(entry -> entry[0]));
        pq.add(new double[] {0d, 0d});
        while (!pq.isEmpty() && !(constraints.maxCost < pq.peek()[0])) {
            final double[] pqr = pq.poll();
            final int fromEdgeIdx = (int) pqr[1];
            final int vertexId = 0 == fromEdgeIdx ? sourceId : edgeTargetIds[fromEdgeIdx];
            if (isVisited(vertexId)) {
                continue;
            }
            wgbs[vertexId] = fromEdgeIdx | BidiVertexRouter.FLAG_SETTLED;
            if (Arrays.binarySearch(targetIds, vertexId) >= 0 && 0 == --nTargetsLeft) {
                return true;
            }
            // Oneways and turn restrictions as in BidiVertexRouter.expandFwd.
            final int noTurnBits = edgeNoTurnBits[fromEdgeIdx];
            int noTurnBit = 1;
            for (int edgeIdx = edgeEntries[vertexId]; vertexId == edgeSourceIds[edgeIdx]; edgeIdx++, noTurnBit <<= 1) {
                final int targetId = edgeTargetIds[edgeIdx];
                if (!ignoreRestrictions && (noTurnBits & noTurnBit) != 0
                        || !ignoreOneWays && (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE) {
                    continue;
                }
                if (!isVisited(targetId)) {
                    pq.add(new double[] {pqr[0] + edgeCosts[edgeIdx] + calcVertexCost(targetId), edgeIdx});
                }
            }
        }
        return 0 == nTargetsLeft;
    }

    /**
     * @param vertexId
     * @return whether the last traversal settled the vertex
     */
    @Override
    public boolean isVisited(int vertexId) {
        return 0 != (BidiVertexRouter.FLAG_SETTLED & wgbs[vertexId]);
    }

    @Override
    public int[] makePath(int targetId) {
        if (!isVisited(targetId)) {
            return null;
        }
        return BidiVertexRouter.makePath(wgbs, graph.getEdgeSourceIds(), targetId, false);
    }

    /**
     * Hook for subclasses: the extra cost of entering a vertex.
     */
    protected double calcVertexCost(int vertexId) {
        return 0d;
    }

}
