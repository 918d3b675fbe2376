// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

/**
 * Stand-in back end: the handler of one routed path. Runs while holding the store's lock.
 */
public interface Endpoint {

    Response handle(Request request) throws Exception;
}
