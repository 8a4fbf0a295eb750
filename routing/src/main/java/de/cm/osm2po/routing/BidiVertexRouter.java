/*
 * Finds a route between two vertices with two Dijkstra searches that take turns: one runs forward
 * from the source over outgoing edges, the other runs backward from the target over incoming
 * edges, and the route is found when some vertex is settled by both. traverse resets per-call
 * state through initParams and initPqAndWgb, then traverseInternal always advances the side whose
 * last extracted cost is lower. Each side has its own 1-based binary heap of edge indexes and one
 * int per vertex in its wgb array, which serves as heap position, settled marker and predecessor
 * edge. makePath and getVisited must run on the same instance after traverse, because they read
 * the wgb arrays and the junction it leaves behind.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;

/**
 * <p>
 * A standard bi-directional Vertex-Based Dijkstra-Routing.</p>
 *
 */
public class BidiVertexRouter extends AbstractRouter<Graph> implements VisitedVerticesAware {

    // When forward or reverse is settled, wgb-flag will be set to negative value
    // Thus Wgb will contain the predEdgeIdx.
    // This circumvents the creation of a secondary buffer.
    final static int FLAG_SETTLED = 0x80000000;

    // Start caption of priority queue's fields
    private final static int PQ_INITIAL_CAPACITY = 10000;

    /**
     * Number of queued entries; heap positions 1 to size are occupied and slot 0 is unused.
     */
    private int fwdPqSize;
    private int revPqSize;

    private int fwdPqCapacity;
    private int revPqCapacity;

    /**
     * Each slot holds the edge that reached a queued vertex. That vertex is the edge's target in
     * the forward heap and its source in the reverse heap, which is how the swap methods find
     * whose wgb to update.
     */
    private int[] fwdPqEdgeIdxs;
    private int[] revPqEdgeIdxs;

    private double[] fwdPqCost;
    private double[] revPqCost;

    /**
     * Edge and cost of the entry removed last. The expand methods read them as the incoming edge
     * and the cost so far, and the loop in traverseInternal compares the two costs.
     */
    private int fwdPqrEdgeIdx; // extracted values
    private int revPqrEdgeIdx;
    private double fwdPqrCost;
    private double revPqrCost;
    // End caption of PriorityQueue

    private int[] fwdWgbs; // fwdWgb[vertexId] pointer to predEdge
    private int[] revWgbs;

    private int[] edgeSourceIds;
    private int[] edgeTargetIds;
    private int[] edgeIds;
    private int[] edgeEntries;
    private int[] edgeIdxsR;
    private int[] edgeEntriesR;
    private byte[] edgeNoTurnBits;
    private byte[] edgeNoTurnBitsR;
    private float[] edgeCosts;

    // context extracted from params
    private boolean ignoreOneWays;
    private boolean findShortestPath;
    private boolean ignoreRestrictions;

    // point of juncture. initially zero. set when both searches meet.
    private int junctionVertexId;

    /**
     * Kept so that isVisited and makePath accept only the target of the last traversal.
     */
    private int targetVertexId;

    @Override
    public <R extends AbstractRouter<Graph>> R init(Graph graph, Log log) {
        // This check runs before super.init, so an unsupported graph fails before checkMembers
        // runs and before any array is fetched.
        if (!graph.isSupported(Graph.SUPPORTS_REVERSE_ROUTING)) {
            throw new IllegalStateException("Graph does not support Reverse-Routing");
        }

        this.edgeIds = graph.getEdgeIds();
        this.edgeEntries = graph.getEdgeEntries();
        this.edgeSourceIds = graph.getEdgeSourceIds();
        this.edgeTargetIds = graph.getEdgeTargetIds();
        this.edgeNoTurnBits = graph.getEdgeNoTurnBits();
        this.edgeEntriesR = graph.getEdgeEntriesR();
        this.edgeIdxsR = graph.getEdgeIdxsR();
        this.edgeNoTurnBitsR = graph.getEdgeNoTurnBitsR();

        return super.init(graph, log);
    }

    private void initParams(RouterParameters params) {
        if (null == params) {
            params = new RouterParameters();
        }
        // The cost array is chosen on every traversal: km costs when the shortest path is
        // requested, hour costs otherwise. The same router can therefore switch cost types between
        // calls.
        this.findShortestPath = params.isFindShortestPath();
        this.ignoreRestrictions = params.isIgnoreRestrictions();
        this.ignoreOneWays = params.isIgnoreOneWays();
        if (this.findShortestPath) {
            this.edgeCosts = graph.getEdgeCostsKm();
        } else {
            this.edgeCosts = graph.getEdgeCostsH();
        }
    }
    
    private void initPqAndWgb() {
        // edgeEntries has one entry per vertex id, so its length sizes both wgb arrays.
        final int nVertices = this.edgeEntries.length;

        fwdPqSize = 0;
        fwdPqCapacity = PQ_INITIAL_CAPACITY;
        fwdPqEdgeIdxs = new int[fwdPqCapacity];
        fwdPqCost = new double[fwdPqCapacity];
        // Edge index 0 means "no incoming edge": the first expansion reads the no-turn bits of
        // edge 0, and makePath stops when a predecessor resolves to 0.
        fwdPqrEdgeIdx = 0; // extracted values
        fwdPqrCost = 0d;
        // An entry is 0 while the vertex is unseen, a positive heap position while it is queued,
        // and FLAG_SETTLED combined with the predecessor edge index once it is settled.
        fwdWgbs = new int[nVertices];
        fwdWgbs[0] = FLAG_SETTLED; // vertex 0 is never entered

        revPqSize = 0;
        revPqCapacity = PQ_INITIAL_CAPACITY;
        revPqEdgeIdxs = new int[revPqCapacity];
        revPqCost = new double[revPqCapacity];
        revPqrEdgeIdx = 0; // extracted values
        revPqrCost = 0d;
        revWgbs = new int[nVertices];
        revWgbs[0] = FLAG_SETTLED; // vertex 0 is never entered
    }

    @Override
    public boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params) {
        if (constraints.targetIds.length > 1) {
            throw new IllegalArgumentException("OneToMany-Routing with more than One Target not supported");
        }
        // Only the first target id is used.
        this.targetVertexId = constraints.targetIds[0];

        this.initParams(params);
        this.initPqAndWgb();

        this.junctionVertexId = traverseInternal(sourceId, this.targetVertexId, constraints.maxCost);

        // traverseInternal returns 0 when the searches never meet, so a positive junction means
        // success.
        return this.junctionVertexId > 0;
    }

    /**
     * @param targetId
     * @return whether a path to the given target was found by the last traversal
     */
    @Override
    public boolean isVisited(int targetId) {
        return this.junctionVertexId > 0 && this.targetVertexId == targetId;
    }

    @Override
    public int[] makePath(int targetId) {
        // Example: source 1, edge 5 to vertex 2, edge 7 to target 3, junction 2. The forward walk
        // yields [5] and the reverse walk yields [7], so the path is [5, 7].
        if (!isVisited(targetId)) {
            return null;
        }
        int[] fwdPath = makePath(fwdWgbs, edgeSourceIds, junctionVertexId, false);
        int[] revPath = makePath(revWgbs, edgeTargetIds, junctionVertexId, true);
        int[] path = new int[fwdPath.length + revPath.length];
        System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
        System.arraycopy(revPath, 0, path, fwdPath.length, revPath.length);
        return path;
    }

    private int traverseInternal(final int sourceId, final int targetId, final double maxCost) {

        // Predecessor 0 keeps each start vertex out of its own queue and ends path reconstruction
        // there. The other side can still meet it, because the meeting test checks only the flag.
        fwdWgbs[sourceId] = FLAG_SETTLED;
        revWgbs[targetId] = FLAG_SETTLED;

        // expand manually 1st step
        expandFwd(sourceId);
        // Both fronts are seeded before the loop because the queues start empty.
        expandRev(targetId);

        // The loop runs while the sum of both last extracted costs stays at or below maxCost; once
        // the sum exceeds it, the search returns 0.
        while (!(maxCost < fwdPqrCost + revPqrCost)) {

            // Ties go to the forward side.
            if (fwdPqrCost <= revPqrCost) {
                // An empty queue means this side cannot reach any further vertex, so no path
                // exists.
                if (0 == fwdPqSize) {
                    return 0;
                }
                pqRemoveFwd();
                final int settledTargetId = edgeTargetIds[fwdPqrEdgeIdx];
                // pqRemoveFwd left a stale heap position in this wgb entry; it is replaced here
                // with the predecessor edge plus the flag.
                fwdWgbs[settledTargetId] = fwdPqrEdgeIdx | FLAG_SETTLED;
                // If the vertex was already settled by the reverse search, the two searches have
                // met and it becomes the junction.
                if (0 != (revWgbs[settledTargetId] & FLAG_SETTLED)) {
                    return settledTargetId;
                }
                expandFwd(settledTargetId);
            } else {
                if (0 == revPqSize) {
                    return 0;
                }

                pqRemoveRev();
                final int settledSourceId = edgeSourceIds[revPqrEdgeIdx];
                revWgbs[settledSourceId] = revPqrEdgeIdx | FLAG_SETTLED;
                if (0 != (fwdWgbs[settledSourceId] & FLAG_SETTLED)) {
                    return settledSourceId;
                }
                expandRev(settledSourceId);
            }
        }
        return 0;
    }

    private int expandFwd(int sourceId) {
        final int fromEdgeIdx = fwdPqrEdgeIdx;

        final int noTurnBits = edgeNoTurnBits[fromEdgeIdx];
        int noTurnBit = 1;

        // The outgoing edges of a vertex are stored one after another from edgeEntries[sourceId].
        // The loop walks them until the source changes, and the first edge is read without
        // checking its source.
        int edgeIdx = edgeEntries[sourceId];
        do {
            final int targetId = edgeTargetIds[edgeIdx];
            // Skipping settled vertices also keeps their negative wgb values away from
            // pqInsertOrUpdateFwd, which reads any nonzero wgb as a heap position.
            if (0 == (FLAG_SETTLED & fwdWgbs[targetId])) { // not yet visited
                boolean mayTurn = true;
                // Bit k of the incoming edge's no-turn byte forbids the k-th edge of this run, and
                // noTurnBit shifts once per edge. Example: bits 0b10 block only the second
                // outgoing edge.
                if (0 != noTurnBits && !ignoreRestrictions) {
                    mayTurn &= (noTurnBits & noTurnBit) == 0;
                }

                if (!ignoreOneWays) {
                    // An edge is refused when its id has the sign bit set and bit 0 clear, which
                    // is exactly when the masked value equals Integer.MIN_VALUE.
                    mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;
                }

                if (mayTurn) {
                    final double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, fwdPqrCost, false);
                    // A negative cost from calcEdgeCost drops the edge.
                    if (cost >= 0d) {
                        pqInsertOrUpdateFwd(edgeIdx, fwdPqrCost + cost, targetId);
                    }
                }
            }
            edgeIdx++;
            noTurnBit <<= 1;
        } while (sourceId == edgeSourceIds[edgeIdx]);
        return 0;
    }

    private int expandRev(int targetId) {
        final int fromEdgeIdx = revPqrEdgeIdx;

        final int noTurnBits = edgeNoTurnBitsR[fromEdgeIdx];
        int noTurnBit = 1;

        // Incoming edges are reached indirectly: edgeEntriesR gives the start position in
        // edgeIdxsR, which lists the edges into targetId one after another.
        int edgeIdxIdx = edgeEntriesR[targetId];
        int edgeIdx = edgeIdxsR[edgeIdxIdx];
        do {
            final int sourceId = edgeSourceIds[edgeIdx];
            if (0 == (FLAG_SETTLED & revWgbs[sourceId])) { // not yet visited
                boolean mayTurn = true;
                if (0 != noTurnBits && !ignoreRestrictions) {
                    mayTurn &= (noTurnBits & noTurnBit) == 0;
                }
                if (!ignoreOneWays) {
                    mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    final double cost = calcEdgeCost(edgeIdx, fromEdgeIdx, revPqrCost, true);
                    if (cost >= 0d) {
                        pqInsertOrUpdateRev(edgeIdx, revPqrCost + cost, sourceId);
                    }
                }
            }
            edgeIdxIdx++;
            // The next edge index is read before the loop test, which compares that edge's target
            // with targetId.
            edgeIdx = edgeIdxsR[edgeIdxIdx];
            noTurnBit <<= 1;
        } while (targetId == edgeTargetIds[edgeIdx]);
        return 0;
    }

    /**
     * Follows the predecessor edges of one search from a vertex back to where that search began.
     */
    static int[] makePath(final int[] wgbs, final int[] edgeVertexIds, final int junctionId, final boolean reverse) {
        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0;
        int edgeIdx, vertexId = junctionId;
        while (true) {
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            // Masking the flag yields the predecessor edge; 0 marks the vertex where this search
            // began.
            edgeIdx = wgbs[vertexId] & 0x7fffffff;
            if (edgeIdx == 0) {
                break;
            }
            // The forward search passes edgeSourceIds, so each step moves back to the
            // predecessor's source. The reverse search passes edgeTargetIds, so each step moves on
            // toward the target.
            vertexId = edgeVertexIds[edgeIdx];
            pathIds[n++] = edgeIdx;
        }
        pathIds = Arrays.copyOf(pathIds, n);
        // The forward edges were collected from the junction back to the source and are reversed
        // here to run from source to junction. The reverse edges already run from junction to
        // target.
        if (!reverse) {
            // reverse array inplace
            for (int i = 0, j = n - 1; i < j; i++, j--) {
                int z = pathIds[i];
                pathIds[i] = pathIds[j];
                pathIds[j] = z;
            }
        }
        return pathIds;
    }

    /**
     * @see VisitedVerticesAware
     * @return the ids of all vertices settled by the forward and the reverse search
     */
    @Override
    public final int[] getVisited() {
        // A vertex settled by both searches appears twice, as the junction does after a successful
        // traversal.
        int[] fwdVisited = getVisited(false);
        int[] revVisited = getVisited(true);
        int[] visited = new int[fwdVisited.length + revVisited.length];
        System.arraycopy(fwdVisited, 0, visited, 0, fwdVisited.length);
        System.arraycopy(revVisited, 0, visited, fwdVisited.length, revVisited.length);
        return visited;
    }

    private final int[] getVisited(boolean reverse) {
        int[] wgbs = reverse ? revWgbs : fwdWgbs;
        int edgeIdx;
        final int len = wgbs.length;
        // Growth is keyed on vertexId, which keeps n below the buffer length because n never
        // exceeds vertexId - 1; the + 1 lets a buffer of length 1 grow.
        int[] buffer = new int[len / 2];
        int n = 0;
        // The loop starts at 1, skipping the sentinel flag on vertex 0. Only settled entries are
        // negative.
        for (int vertexId = 1; vertexId < len; vertexId++) {
            edgeIdx = wgbs[vertexId];
            if (edgeIdx < 0) {
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, (int) (buffer.length * 1.5) + 1);
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * This is an extension point for subclasses. Returning a negative value excludes the edge, and
     * the base version returns the stored cost of the type chosen in initParams.
     */
    protected double calcEdgeCost(int edgeIdx, int fromEdgeIdx, double costToHere, boolean reverse) {
        return edgeCosts[edgeIdx];
    }

    // BEGIN Priority Queue Forward
    private void pqGrowFwd() {
        // Capacity grows by a fixed step rather than by doubling.
        fwdPqCapacity += PQ_INITIAL_CAPACITY;
        fwdPqEdgeIdxs = Arrays.copyOf(fwdPqEdgeIdxs, fwdPqCapacity);
        fwdPqCost = Arrays.copyOf(fwdPqCost, fwdPqCapacity);
        log.debug("Forward priority queue capacity increased to " + fwdPqCapacity);
    }

    private void pqInsertOrUpdateFwd(int edgeIdx, double cost, int targetId) {
        // A wgb of 0 means the vertex is not queued; otherwise it holds the vertex's current heap
        // position.
        int pqPos = fwdWgbs[targetId];
        if (0 == pqPos) {
            pqPos = ++fwdPqSize;
            // The queue grows before the write. Example: size reaches 10000 at capacity 10000, so
            // capacity becomes 20000 and index 10000 is valid.
            if (fwdPqSize >= fwdPqCapacity) {
                pqGrowFwd();
            }
            fwdPqEdgeIdxs[pqPos] = edgeIdx;
            fwdPqCost[pqPos] = cost;
            fwdWgbs[targetId] = pqPos;
        } else if (fwdPqCost[pqPos] > cost) {
            fwdPqEdgeIdxs[pqPos] = edgeIdx;
            fwdPqCost[pqPos] = cost;
        } else {
            return;
        }
        pqUpheapFwd(pqPos);
    }

    private void pqRemoveFwd() {
        // The root is read, swapped with the last entry, and the heap is then sifted down from the
        // root.
        fwdPqrEdgeIdx = fwdPqEdgeIdxs[1];
        fwdPqrCost = fwdPqCost[1];
        pqSwapFwd(1, fwdPqSize);
        fwdPqSize--;
        pqDownheapFwd(1);
    }

    private void pqSwapFwd(int pos1, int pos2) {
        int edgeIdx1 = fwdPqEdgeIdxs[pos1];
        int edgeIdx2 = fwdPqEdgeIdxs[pos2];
        double cost1 = fwdPqCost[pos1];
        double cost2 = fwdPqCost[pos2];

        fwdPqEdgeIdxs[pos1] = edgeIdx2;
        fwdPqCost[pos1] = cost2;
        fwdPqEdgeIdxs[pos2] = edgeIdx1;
        fwdPqCost[pos2] = cost1;

        // Both moved vertices get their new heap positions written back, keeping each wgb entry
        // consistent with the heap.
        int targetId1 = edgeTargetIds[edgeIdx1];
        int targetId2 = edgeTargetIds[edgeIdx2];
        fwdWgbs[targetId1] = pos2;
        fwdWgbs[targetId2] = pos1;
    }

    private void pqUpheapFwd(int pos) {
        int parentPos;
        while (pos != 1) {
            parentPos = pos >> 1;
            // Sift-up stops only when the parent is strictly cheaper, so entries with equal costs
            // keep moving up.
            if (fwdPqCost[parentPos] < fwdPqCost[pos]) {
                break;
            }
            pqSwapFwd(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheapFwd(int pos) {
        int childPos = pos << 1;
        while (childPos <= fwdPqSize) {
            int childRightPos = childPos + 1;
            // Sift-down descends toward the cheaper child and stops when the current entry is
            // strictly cheaper than that child.
            if (childRightPos <= fwdPqSize && fwdPqCost[childRightPos] < fwdPqCost[childPos]) {
                childPos = childRightPos;
            }
            if (fwdPqCost[pos] < fwdPqCost[childPos]) {
                break;
            }
            pqSwapFwd(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
    // END Priority Queue Forward

    // BEGIN Priority Queue Rev
    private void pqGrowRev() {
        // Mirrors pqGrowFwd for the reverse heap.
        revPqCapacity += PQ_INITIAL_CAPACITY;
        revPqEdgeIdxs = Arrays.copyOf(revPqEdgeIdxs, revPqCapacity);
        revPqCost = Arrays.copyOf(revPqCost, revPqCapacity);
        log.debug("Reverse priority queue capacity increased to " + revPqCapacity);
    }

    private void pqInsertOrUpdateRev(int edgeIdx, double cost, int sourceId) {
        // Same scheme as the forward version, but the queue is keyed by the edge's source vertex.
        int pqPos = revWgbs[sourceId];
        if (0 == pqPos) {
            pqPos = ++revPqSize;
            if (revPqSize >= revPqCapacity) {
                pqGrowRev();
            }
            revPqEdgeIdxs[pqPos] = edgeIdx;
            revPqCost[pqPos] = cost;
            revWgbs[sourceId] = pqPos;
        } else if (revPqCost[pqPos] > cost) {
            revPqEdgeIdxs[pqPos] = edgeIdx;
            revPqCost[pqPos] = cost;
        } else {
            return;
        }
        pqUpheapRev(pqPos);
    }

    private void pqRemoveRev() {
        // Same removal steps as pqRemoveFwd.
        revPqrEdgeIdx = revPqEdgeIdxs[1];
        revPqrCost = revPqCost[1];
        pqSwapRev(1, revPqSize);
        revPqSize--;
        pqDownheapRev(1);
    }

    private void pqSwapRev(int pos1, int pos2) {
        int edgeIdx1 = revPqEdgeIdxs[pos1];
        int edgeIdx2 = revPqEdgeIdxs[pos2];
        double cost1 = revPqCost[pos1];
        double cost2 = revPqCost[pos2];

        revPqEdgeIdxs[pos1] = edgeIdx2;
        revPqCost[pos1] = cost2;
        revPqEdgeIdxs[pos2] = edgeIdx1;
        revPqCost[pos2] = cost1;

        // Reverse heap entries belong to their edge's source vertex, so the positions are written
        // back there.
        int sourceId1 = edgeSourceIds[edgeIdx1];
        int sourceId2 = edgeSourceIds[edgeIdx2];
        revWgbs[sourceId1] = pos2;
        revWgbs[sourceId2] = pos1;
    }

    private void pqUpheapRev(int pos) {
        int parentPos;
        while (pos != 1) {
            parentPos = pos >> 1;
            // Same tie handling as pqUpheapFwd.
            if (revPqCost[parentPos] < revPqCost[pos]) {
                break;
            }
            pqSwapRev(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheapRev(int pos) {
        int childPos = pos << 1;
        while (childPos <= revPqSize) {
            int childRightPos = childPos + 1;
            if (childRightPos <= revPqSize && revPqCost[childRightPos] < revPqCost[childPos]) {
                childPos = childRightPos;
            }
            // Same stopping rule as pqDownheapFwd.
            if (revPqCost[pos] < revPqCost[childPos]) {
                break;
            }
            pqSwapRev(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
    // END Priority Queue Rev
}
