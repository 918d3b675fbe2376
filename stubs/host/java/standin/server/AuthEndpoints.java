// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import org.json.JSONObject;

/**
 * Stand-in back end, login: Authentication/GetLogin checks the tenant's IAM key and the member's
 * user name and password, and issues a fresh token. A failed login is a 401.
 */
public final class AuthEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        router.open("GET", Router.API + "Authentication/GetLogin", request -> {
            JSONObject tenant = store.tenantByIamKey(request.header("HLIAMKey"));
            String username = request.param("username");
            String password = request.param("password");
            if (tenant == null || username.isEmpty() || password.isEmpty()) {
                return Response.status(401);
            }
            String code = tenant.optString("code");
            for (JSONObject member : store.members(code)) {
                if (member.optString("Username").equalsIgnoreCase(username) && member.optString("Password").equals(password)) {
                    JSONObject answer = new JSONObject();
                    answer.put("Token", store.openSession(code, member.optString("ContactKey")));
                    return Response.json(answer);
                }
            }
            return Response.status(401);
        });
    }
}
