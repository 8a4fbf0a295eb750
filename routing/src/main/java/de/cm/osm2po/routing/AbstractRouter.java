package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base for routers over a graph of type T. The graph type is read back from the subclass's generic
 * declaration, so a subclass must bind T to a concrete class.
 */
public abstract class AbstractRouter<T> {

    protected T graph;
    protected Log log;

    /**
     * Creates a new router and initializes it with the given graph and log.
     *
     * @param <G> the used Graph class
     * @param <R> the Router type this function will return
     * @param routerClass the desired Router
     * @param graph the graph the router is operating with
     * @param log a Log
     * @return the initialized router
     */
    public static <G, R extends AbstractRouter<G>> R newRouter(Class<R> routerClass, G graph, Log log) {
        try {
            // Needs a no-argument constructor. Going through init runs any subclass override of
            // init as well as the member checks. Reflection and check failures surface as
            // RuntimeException.
            return routerClass.getDeclaredConstructor().newInstance().init(graph, log);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * utility
     * @param routerClass
     * @param graph
     * @param log a log
     * @return a new AbstractRouter
     */
    public static AbstractRouter<?> newAbstractRouter(Class<? extends AbstractRouter<?>> routerClass, Object graph, Log log) {
        try {
            AbstractRouter<?> router = routerClass.getDeclaredConstructor().newInstance();
            // The graph is set reflectively because T is unknown here, so that checkMembers
            // refuses a wrong graph or log before init, which then runs subclass overrides
            // (such as array setup) on the checked graph.
            Field graphField = AbstractRouter.class.getDeclaredField("graph");
            graphField.setAccessible(true);
            graphField.set(router, graph);
            router.log = log;
            router.checkMembers();
            return ((AbstractRouter<Object>) router).init(graph, log);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * utility
     * @param routerClass
     * @return the graph type of the given AbstractRouter implementation
     * @throws Exception if graph-type could not be retrieved
     */
    public static Class<?> graphClassOf(Class<? extends AbstractRouter<?>> routerClass) throws Exception {
        // Walks up from a non-generic subclass to the first ancestor whose superclass carries type
        // arguments, e.g. from a subclass of BidiVertexRouter up to BidiVertexRouter itself.
        while (!(routerClass.getGenericSuperclass() instanceof ParameterizedType)) {
            routerClass = (Class<? extends AbstractRouter<?>>) routerClass.getSuperclass();
        }
        ParameterizedType type = (ParameterizedType) routerClass.getGenericSuperclass();
        Type typeT = type.getActualTypeArguments()[0];
        String graphClassName = typeT.toString();
        // Class.toString() yields "class a.b.C", so the 6 characters of "class " are cut off.
        // Other type forms fall back to getTypeName().
        if (graphClassName.startsWith("class")) {
            graphClassName = graphClassName.substring(6).trim();
        } else {
            graphClassName = typeT.getTypeName();
        }
        return Config.loadClass(graphClassName);
    }

    private void checkMembers() {
        if (null == graph) {
            throw new IllegalStateException("Parameter Graph must not be null");
        }
        if (null == log) {
            throw new IllegalStateException("Parameter Log must not be null");
        }
        // Only Graph and OverlayGraph instances are accepted, whatever T says.
        if (!(graph instanceof Graph) && !(graph instanceof OverlayGraph)) {
            throw new IllegalStateException(graph.getClass().getSimpleName() + " not accepted as valid graph");
        }
        try {
            Class<?> expectedGraphClassT = graphClassOf((Class<? extends AbstractRouter<?>>) getClass());
            // Exact class identity is required, so a subclass of the declared graph type is
            // rejected.
            if (expectedGraphClassT != graph.getClass()) {
                throw new IllegalStateException(
                        graph.getClass().getSimpleName() + " in " + getClass().getSimpleName()
                        + " does not match generic type T of " + expectedGraphClassT.getSimpleName());
            }
        } catch (Exception e) {
            // Both the mismatch and lookup failures from graphClassOf end up wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Init with params.
     *
     * @param <R> the specified Sub-Class of this Abstract as declared in the
     * implementation
     * @param graph
     * @param log
     * @return this router
     */
    public <R extends AbstractRouter<T>> R init(T graph, Log log) {
        this.graph = graph;
        this.log = log;
        // Checked after assignment, so a failed check leaves the fields set to the rejected
        // values.
        this.checkMembers();
        // Unchecked cast; the caller's chosen R must really be this router's class.
        return (R) this;
    }

    /**
     * Traverses the graph starting at the given vertex.
     *
     * @param sourceId
     * @param constraints maxCost and targets
     * @param params
     * @return true, if the traversal reached its target
     */
    public abstract boolean traverse(int sourceId, RouterConstraints constraints, RouterParameters params);

    /**
     * used by findPath to construct the actual route
     *
     * @param targetId
     * @return an edge-id-path or null
     */
    public abstract int[] makePath(int targetId);

    public abstract boolean isVisited(int targetId);

    /**
     * traverses the whole graph
     *
     * @param sourceId
     * @param params
     */
    public final void traverseFully(int sourceId, RouterParameters params) {
        // Runs with no-argument constraints instead of a target and cost limit.
        this.traverse(sourceId, new RouterConstraints(), params);
    }

    /**
     * Traverses from source to target and builds the path.
     *
     * @param sourceId
     * @param targetId
     * @param maxCost
     * @param params (may be null, triggers defaults)
     * @return an edge-id-path or null, if there's no path.
     */
    public final int[] findPath(int sourceId, int targetId, double maxCost, RouterParameters params) {
        // A null params is replaced here, so traverse always receives a non-null instance from
        // this path.
        if (null == params) {
            params = new RouterParameters();
        }
        // makePath is only consulted after a successful traversal, so the path belongs to this
        // search.
        if (!this.traverse(sourceId, new RouterConstraints(maxCost, targetId), params)) {
            return null;
        }
        return this.makePath(targetId);
    }

    /**
     *
     * @param sourceId
     * @param targetId
     * @param shortestPath shortest or fastest
     * @param aStar A* or Dijkstra
     * @return an edge-id-path or null, if there's no path.
     */
    public final int[] findPath(int sourceId, int targetId, boolean shortestPath, boolean aStar) {
        RouterParameters params = new RouterParameters()
                .setFindShortestPath(shortestPath)
                .setHeuristicFactor(aStar ? 1.0 : 0.0);
        return this.findPath(sourceId, targetId, 0d, params);
    }

    /**
     * @see #findPath(int, int, boolean, boolean)
     * @param sourceId
     * @param targetId
     * @return an edge-id-path or null
     */
    public final int[] findShortestPath(int sourceId, int targetId) {
        // Distance costs with plain Dijkstra.
        return findPath(sourceId, targetId, true, false);
    }

    /**
     * @see #findPath(int, int, boolean, boolean)
     * @param sourceId
     * @param targetId
     * @return an edge-id-path or null
     */
    public final int[] findFastestPath(int sourceId, int targetId) {
        // Time costs with plain Dijkstra.
        return findPath(sourceId, targetId, false, false);
    }

}
