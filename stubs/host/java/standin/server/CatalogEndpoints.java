// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import org.json.JSONObject;

/**
 * Stand-in back end, tenant catalog: the organization list (/Tenants), one branded organization
 * (/Tenants/Branded/CODE) and the images the catalog and profiles point at (/Images/...: a wide
 * placeholder for sponsor banners, a square one for the rest).
 */
public final class CatalogEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        // The app leaves the method at GET but sets doOutput, which Android sends as a POST.
        router.open("GET,POST", "/Tenants", request -> {
            JSONObject catalog = new JSONObject();
            catalog.put("tenants", store.tenants());
            return Response.json(catalog);
        });

        router.open("GET,POST", "/Tenants/Branded/*", request -> {
            JSONObject tenant = store.tenant(request.rest());
            if (tenant == null) {
                throw new HttpError(404, "No tenant " + request.rest());
            }
            return Response.json(tenant);
        });

        // One placeholder picture for every logo, banner and profile picture.
        router.open("GET", "/Images/*", request -> Response.bytes("image/png",
                store.resource(request.path.startsWith("/Images/sponsors/") ? "banner.png" : "placeholder.png")));
    }
}
