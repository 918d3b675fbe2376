// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, blogs: the entry lists (by grouping, a community's latest), writing, editing,
 * publishing and deleting entries, recommendations, comments and related links, kept in
 * standin/blogs.json. Entries hold the keys of their author, recommenders, comment authors and
 * link contributors; the answers embed those members as the app reads them.
 */
public final class BlogEndpoints implements Area {

    private static final Comparator<JSONObject> NEWEST_FIRST =
            Comparator.comparing((JSONObject b) -> b.optString("CreatedOn")).reversed();

    @Override
    public void register(Router router, Store store) {
        router.add("GET", Router.API + "Blogs/GetBlogEntriesByGrouping", request -> {
            String grouping = request.param("groupingType");
            Comparator<JSONObject> order = NEWEST_FIRST;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject blog : blogs(store, request.tenant())) {
                boolean mine = blog.optString("AuthorKey").equalsIgnoreCase(request.contactKey());
                boolean published = blog.optBoolean("IsPublished");
                if (grouping.equals("my_blogs") ? mine && published
                        : grouping.equals("unpublished") ? mine && !published
                        : published && visible(store, blog, request)) {
                    found.add(blog);
                }
            }
            if (grouping.equals("top_rated")) {
                order = Comparator.comparing((JSONObject b) -> -b.optJSONArray("Recommenders").length()).thenComparing(NEWEST_FIRST);
            } else if (grouping.equals("most_read")) {
                order = Comparator.comparing((JSONObject b) -> -b.optInt("ViewCount")).thenComparing(NEWEST_FIRST);
            } else if (!grouping.matches("most_recent|my_blogs|unpublished")) {
                throw new HttpError(400, "Unknown groupingType " + grouping);
            }
            found.sort(order);
            return Response.json(views(store, request, found, request.intParam("maxRecords", 30)));
        });

        router.add("POST", Router.API + "Blogs/GetLatestEntries", request -> {
            JSONObject body = request.json();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject blog : blogs(store, request.tenant())) {
                if (blog.optBoolean("IsPublished") && visible(store, blog, request)
                        && blog.optString("CommunityKey").equalsIgnoreCase(body.optString("CommunityKeyFilter"))) {
                    found.add(blog);
                }
            }
            found.sort(NEWEST_FIRST);
            return Response.json(views(store, request, found, body.optInt("MaxRecords", Integer.MAX_VALUE)));
        });

        router.add("POST", Router.API + "Blogs/CreateBlog", request -> {
            JSONObject blog = new JSONObject();
            blog.put("Tenant", request.tenant());
            blog.put("BlogKey", Store.newGuid());
            blog.put("CreatedOn", Store.now());
            blog.put("IsPublished", request.json().optBoolean("PublishImmediately"));
            blog.put("AuthorKey", request.contactKey());
            blog.put("ViewCount", 0);
            blog.put("Recommenders", new JSONArray());
            blog.put("Comments", new JSONArray());
            blog.put("RelatedLinks", new JSONArray());
            write(store, request, blog);
            store.data("blogs").getJSONArray("blogs").put(blog);
            return Response.json(view(store, request, blog));
        });

        router.add("POST", Router.API + "Blogs/UpdateBlog", request -> {
            write(store, request, own(store, request));
            return Response.ok();
        });

        router.add("POST", Router.API + "Blogs/PublishBlog", request -> {
            own(store, request).put("IsPublished", true);
            return Response.ok();
        });

        router.add("DELETE", Router.API + "Blogs/DeleteBlog", request -> {
            JSONArray all = store.data("blogs").getJSONArray("blogs");
            all.remove(Store.list(all).indexOf(own(store, request)));
            return Response.ok();
        });

        router.add("POST", Router.API + "Blogs/RecommendBlog", request -> {
            JSONArray recommenders = find(store, request).getJSONArray("Recommenders");
            if (!Store.contains(recommenders, request.contactKey())) {
                recommenders.put(request.contactKey());
            }
            return Response.ok();
        });

        router.add("DELETE", Router.API + "Blogs/DeleteBlogRecommendation", request -> {
            JSONArray recommenders = find(store, request).getJSONArray("Recommenders");
            int at = Store.indexOf(recommenders, request.contactKey());
            if (at >= 0) {
                recommenders.remove(at);
            }
            return Response.ok();
        });

        // Comments and links are listed newest first, as the app adds them at the top.
        router.add("POST", Router.API + "Blogs/AddComment", request -> {
            JSONObject blog = mayContribute(store, request, find(store, request));
            JSONObject comment = new JSONObject();
            comment.put("CommentKey", Store.newGuid());
            comment.put("CommentBody", text(request, "CommentBody"));
            comment.put("CreatedOn", Store.now());
            comment.put("AuthorKey", request.contactKey());
            prepend(blog.getJSONArray("Comments"), comment);
            return Response.json(store.commentView(request.tenant(), comment));
        });

        router.add("POST", Router.API + "Blogs/UpdateComment", request -> {
            JSONObject comment = ownChild(store, request, "Comments", "CommentKey", "blogCommentKey", "AuthorKey");
            comment.put("CommentBody", text(request, "CommentBody"));
            return Response.json(store.commentView(request.tenant(), comment));
        });

        router.add("DELETE", Router.API + "Blogs/DeleteComment", request -> {
            JSONObject comment = ownChild(store, request, "Comments", "CommentKey", "blogCommentKey", "AuthorKey");
            remove(store, request.tenant(), "Comments", comment);
            return Response.ok();
        });

        router.add("POST", Router.API + "Blogs/AddRelatedLink", request -> {
            JSONObject blog = mayContribute(store, request, find(store, request));
            JSONObject link = new JSONObject();
            link.put("RelatedLinkKey", Store.newGuid());
            link.put("Url", text(request, "Url"));
            link.put("ContributorKey", request.contactKey());
            prepend(blog.getJSONArray("RelatedLinks"), link);
            return Response.json(linkView(blog, link));
        });

        router.add("DELETE", Router.API + "Blogs/DeleteRelatedLink", request -> {
            JSONObject link = ownChild(store, request, "RelatedLinks", "RelatedLinkKey", "relatedResourceKey", "ContributorKey");
            remove(store, request.tenant(), "RelatedLinks", link);
            return Response.ok();
        });
    }

    /** How many published entries the community has (its BlogCount). */
    static int publishedIn(Store store, String tenant, String communityKey) {
        int count = 0;
        for (JSONObject blog : blogs(store, tenant)) {
            if (blog.optBoolean("IsPublished") && blog.optString("CommunityKey").equalsIgnoreCase(communityKey)) {
                count++;
            }
        }
        return count;
    }

    /** The stored entries of the organization. */
    private static List<JSONObject> blogs(Store store, String tenant) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject blog : Store.list(store.data("blogs").optJSONArray("blogs"))) {
            if (blog.optString("Tenant").equalsIgnoreCase(tenant)) {
                result.add(blog);
            }
        }
        return result;
    }

    /** The entry named by the blogKey query value; 404 when there is none. */
    private static JSONObject find(Store store, Request request) {
        for (JSONObject blog : blogs(store, request.tenant())) {
            if (blog.optString("BlogKey").equalsIgnoreCase(request.param("blogKey"))) {
                return blog;
            }
        }
        throw new HttpError(404, "No blog " + request.param("blogKey"));
    }

    /** As find, for changes only the author may make (403 for others). */
    private static JSONObject own(Store store, Request request) {
        JSONObject blog = find(store, request);
        if (!blog.optString("AuthorKey").equalsIgnoreCase(request.contactKey())) {
            throw new HttpError(403, "Not the author");
        }
        return blog;
    }

    /** A comment or link named by the query value, when the signed-in member made it. */
    private static JSONObject ownChild(Store store, Request request, String list, String key, String param, String owner) {
        for (JSONObject blog : blogs(store, request.tenant())) {
            for (JSONObject child : Store.list(blog.optJSONArray(list))) {
                if (child.optString(key).equalsIgnoreCase(request.param(param))) {
                    if (!child.optString(owner).equalsIgnoreCase(request.contactKey())) {
                        throw new HttpError(403, "Not the member's own");
                    }
                    return child;
                }
            }
        }
        throw new HttpError(404, "No " + param + " " + request.param(param));
    }

    private static void remove(Store store, String tenant, String list, JSONObject child) {
        for (JSONObject blog : blogs(store, tenant)) {
            int at = Store.list(blog.optJSONArray(list)).indexOf(child);
            if (at >= 0) {
                blog.optJSONArray(list).remove(at);
            }
        }
    }

    private static void prepend(JSONArray array, JSONObject item) throws Exception {
        for (int i = array.length(); i > 0; i--) {
            array.put(i, array.get(i - 1));
        }
        array.put(0, item);
    }

    /** A required non-blank text of the body (400 when blank). */
    private static String text(Request request, String key) throws Exception {
        String text = request.json().optString(key).trim();
        if (text.isEmpty()) {
            throw new HttpError(400, key + " is required");
        }
        return text;
    }

    /** Sets title, text, community and permissions from a CreateBlog / UpdateBlog body. */
    private static void write(Store store, Request request, JSONObject blog) throws Exception {
        JSONObject body = request.json();
        String community = body.optString("CommunityKey");
        if (community.isEmpty()) {
            community = Store.EMPTY_GUID;
        } else if (!community.equals(Store.EMPTY_GUID) && !memberOf(store, request, community)) {
            throw new HttpError(403, "Not a member of community " + community);
        }
        blog.put("BlogTitle", text(request, "Title"));
        blog.put("BlogText", text(request, "Body"));
        blog.put("CommunityKey", community);
        blog.put("ViewPermission", label(body.optString("ViewPermissions", "public")));
        blog.put("CommentPermission", label(body.optString("CommentPermissions", "public")));
    }

    /** The permission a request names, as the entries show it. */
    private static String label(String permission) {
        switch (permission) {
            case "authenticated": return "Authenticated Users Only";
            case "members_only": return "Members Only";
            case "no_comments": return "No Comments";
            default: return "Public";
        }
    }

    private static boolean memberOf(Store store, Request request, String communityKey) {
        JSONObject community = CommunityEndpoints.find(store, request.tenant(), communityKey);
        return community != null && CommunityEndpoints.isMember(community, request.contactKey());
    }

    /** Members-only entries: for the community's members, or the organization's when there is none. */
    private static boolean visible(Store store, JSONObject blog, Request request) {
        if (!blog.optString("ViewPermission").equals("Members Only")
                || blog.optString("AuthorKey").equalsIgnoreCase(request.contactKey())) {
            return true;
        }
        String community = blog.optString("CommunityKey");
        return community.equals(Store.EMPTY_GUID)
                ? Store.membership(request.member(), request.tenant()).optBoolean("IsMember")
                : memberOf(store, request, community);
    }

    /** Comments and links: not when comments are off, and in a community only by its members. */
    private static JSONObject mayContribute(Store store, Request request, JSONObject blog) {
        String community = blog.optString("CommunityKey");
        boolean author = blog.optString("AuthorKey").equalsIgnoreCase(request.contactKey());
        if (blog.optString("CommentPermission").equals("No Comments")
                || !author && !community.equals(Store.EMPTY_GUID) && !memberOf(store, request, community)) {
            throw new HttpError(403, "Comments are not allowed");
        }
        return blog;
    }

    private static JSONArray views(Store store, Request request, List<JSONObject> blogs, int max) throws Exception {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < blogs.size() && i < Math.max(max, 1); i++) {
            answer.put(view(store, request, blogs.get(i)));
        }
        return answer;
    }

    /** An entry as the app reads it, seen by the signed-in member. */
    private static JSONObject view(Store store, Request request, JSONObject blog) throws Exception {
        String tenant = request.tenant();
        JSONObject view = Store.copy(blog, "BlogKey", "BlogTitle", "BlogText", "CreatedOn", "IsPublished",
                "ViewPermission", "CommentPermission", "ViewCount");
        view.put("LinkToReadBlog", store.tenant(tenant).optString("communityURL") + "/blogs/" + blog.optString("BlogKey"));
        JSONArray recommenders = blog.getJSONArray("Recommenders");
        JSONArray who = new JSONArray();
        for (int i = 0; i < recommenders.length(); i++) {
            who.put(store.author(tenant, recommenders.optString(i)));
        }
        view.put("ContactsWhoRecommend", who);
        view.put("AuthenticatedUserRecommends", Store.contains(recommenders, request.contactKey()));
        view.put("RatingCount", recommenders.length());
        view.put("CommentCount", blog.getJSONArray("Comments").length());
        view.put("Author", store.author(tenant, blog.optString("AuthorKey")));
        JSONObject community = new JSONObject();
        JSONObject stored = CommunityEndpoints.find(store, tenant, blog.optString("CommunityKey"));
        community.put("CommunityKey", blog.optString("CommunityKey"));
        community.put("CommunityName", stored == null ? "" : stored.optString("CommunityName"));
        view.put("Community", community);
        JSONArray comments = new JSONArray();
        for (JSONObject comment : Store.list(blog.getJSONArray("Comments"))) {
            comments.put(store.commentView(tenant, comment));
        }
        view.put("Comments", comments);
        JSONArray links = new JSONArray();
        for (JSONObject link : Store.list(blog.getJSONArray("RelatedLinks"))) {
            links.put(linkView(blog, link));
        }
        view.put("RelatedLinks", links);
        return view;
    }

    private static JSONObject linkView(JSONObject blog, JSONObject link) throws Exception {
        JSONObject view = Store.copy(link, "RelatedLinkKey", "Url");
        view.put("ItemKey", blog.optString("BlogKey"));
        view.put("Contributor", new JSONObject().put("ContactKey", link.optString("ContributorKey")));
        return view;
    }
}
