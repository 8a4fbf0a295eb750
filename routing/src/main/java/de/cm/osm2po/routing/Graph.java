package de.cm.osm2po.routing;

import java.util.Comparator;
import java.util.stream.IntStream;

/**
 * The road graph that the routers read. Vertex ids start at 1; edge index 0 is a dummy edge
 * (source 0, target 0) meaning "no predecessor", and one entry after the last edge, again with
 * source and target 0, ends the routers' edge loops. Edges are ordered by source vertex.
 */
public class Graph {

    final static int SUPPORTS_REVERSE_ROUTING = 8;

    private final int[] edgeIds;
    private final int[] edgeSourceIds;
    private final int[] edgeTargetIds;
    private final float[] edgeCostsKm;
    private final float[] edgeCostsH;
    private final byte[] edgeNoTurnBits;
    private final byte[] edgeNoTurnBitsR;
    private final int[] edgeEntries; // edgeEntries[vertexId]: first outgoing edge index or 0
    private final int[] edgeIdxsR; // edge indexes grouped by target vertex, 0 first and last
    private final int[] edgeEntriesR; // edgeEntriesR[vertexId]: first position in edgeIdxsR or 0
    private final byte[] vertexClazzes;

    /**
     * Builds the graph from one entry per edge, in any order; among the edges of one source
     * vertex the given order is kept. Bit i of an edge's no-turn bits forbids turning into the
     * i-th outgoing edge of its target.
     *
     * @param ids edge ids; a negative id with the lowest bit clear is a closed (oneway) direction
     * @param sourceIds source vertex per edge
     * @param targetIds target vertex per edge
     * @param km length per edge
     * @param hours travel time per edge
     * @param noTurnBits turn restrictions per edge
     * @param vertexClazzes clazz per vertex id (index 0 unused), 1 being a traffic signal
     */
    public Graph(int[] ids, int[] sourceIds, int[] targetIds, float[] km, float[] hours,
            byte[] noTurnBits, byte[] vertexClazzes) {
        final int nEdges = ids.length;
        this.vertexClazzes = vertexClazzes;
        this.edgeIds = new int[nEdges + 2];
        this.edgeSourceIds = new int[nEdges + 2];
        this.edgeTargetIds = new int[nEdges + 2];
        this.edgeCostsKm = new float[nEdges + 2];
        this.edgeCostsH = new float[nEdges + 2];
        this.edgeNoTurnBits = new byte[nEdges + 2];
        this.edgeNoTurnBitsR = new byte[nEdges + 2];
        this.edgeEntries = new int[vertexClazzes.length];
        this.edgeIdxsR = new int[nEdges + 2];
        this.edgeEntriesR = new int[vertexClazzes.length];

        final int[] order = sortedBy(sourceIds, 0, nEdges);
        for (int i = 0; i < nEdges; i++) {
            final int e = order[i];
            final int edgeIdx = i + 1;
            edgeIds[edgeIdx] = ids[e];
            edgeSourceIds[edgeIdx] = sourceIds[e];
            edgeTargetIds[edgeIdx] = targetIds[e];
            edgeCostsKm[edgeIdx] = km[e];
            edgeCostsH[edgeIdx] = hours[e];
            edgeNoTurnBits[edgeIdx] = noTurnBits[e];
            if (0 == edgeEntries[sourceIds[e]]) {
                edgeEntries[sourceIds[e]] = edgeIdx;
            }
        }

        final int[] orderR = sortedBy(edgeTargetIds, 1, nEdges + 1);
        for (int i = 0; i < nEdges; i++) {
            final int edgeIdx = orderR[i];
            final int vertexId = edgeTargetIds[edgeIdx];
            if (0 == edgeEntriesR[vertexId]) {
                edgeEntriesR[vertexId] = i + 1;
            }
            edgeIdxsR[i + 1] = edgeIdx;
            // The rule "edgeIdx may not turn into the n-th outgoing edge" becomes, for that
            // outgoing edge in the reverse search, "may not be reached by the j-th incoming edge".
            final int noTurnBitR = 1 << (i + 1 - edgeEntriesR[vertexId]);
            int toIdx = edgeEntries[vertexId];
            for (int noTurnBit = 1; toIdx > 0 && vertexId == edgeSourceIds[toIdx]; toIdx++, noTurnBit <<= 1) {
                if (0 != (edgeNoTurnBits[edgeIdx] & noTurnBit)) {
                    edgeNoTurnBitsR[toIdx] |= noTurnBitR;
                }
            }
        }
    }

    /** @return the indexes from..to-1, stably sorted by their keys */
    private static int[] sortedBy(int[] keys, int from, int to) {
        return IntStream.range(from, to).boxed()
                .sorted(Comparator.comparingInt(i -> keys[i]))
                .mapToInt(Integer::intValue).toArray();
    }

    /**
     * @param feature {@link #SUPPORTS_REVERSE_ROUTING} for reverse routing
     * @return whether this graph holds what the feature needs
     */
    public boolean isSupported(int feature) {
        return SUPPORTS_REVERSE_ROUTING == feature;
    }

    public int[] getEdgeIds() {
        return edgeIds;
    }

    public int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }

    public int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }

    public float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }

    public float[] getEdgeCostsH() {
        return edgeCostsH;
    }

    public byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }

    public byte[] getEdgeNoTurnBitsR() {
        return edgeNoTurnBitsR;
    }

    public int[] getEdgeEntries() {
        return edgeEntries;
    }

    public int[] getEdgeIdxsR() {
        return edgeIdxsR;
    }

    public int[] getEdgeEntriesR() {
        return edgeEntriesR;
    }

    public byte[] getVertexClazzes() {
        return vertexClazzes;
    }

}
