// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

/**
 * Stand-in back end: one feature area of the app's services, which adds its endpoints to the
 * routing table and keeps its state in the store.
 */
public interface Area {

    void register(Router router, Store store);
}
