// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, resource libraries: the library list, the document lists (a library's or
 * the latest of all, mine, my favorites), favorites, recommendations, comments and related links,
 * read from and written to standin/library.json. A community's library can be seen by everyone
 * unless the community is private; then only by its members.
 */
public final class LibraryEndpoints implements Area {

    private static final String API = Router.API + "ResourceLibrary/";

    @Override
    public void register(Router router, Store store) {
        router.add("GET", API + "GetLibraryList", request -> {
            JSONArray answer = new JSONArray();
            for (JSONObject library : libraries(store, request.tenant())) {
                JSONObject community = CommunityEndpoints.find(store, request.tenant(), library.optString("CommunityKey"));
                JSONObject view = Store.copy(library, "LibraryKey", "LibraryName", "LibraryDescription");
                view.put("LibraryUrl", "");
                view.put("EntryCount", documents(store, library).size());
                view.put("CanView", canView(store, request, library));
                view.put("CanPost", community != null && CommunityEndpoints.isMember(community, request.contactKey()));
                if (community != null) {
                    view.put("Community", Store.copy(community, "CommunityKey", "CommunityName"));
                }
                answer.put(view);
            }
            return Response.json(answer);
        });

        // Without a LibraryKey: the latest documents of every library the member can see.
        router.add("POST", API + "GetLibraryDocuments", request -> {
            JSONObject body = request.json();
            List<JSONObject> documents = new ArrayList<>();
            if (body.has("LibraryKey")) {
                documents.addAll(documents(store, viewable(store, request, body.optString("LibraryKey"))));
            } else {
                documents.addAll(allDocuments(store, request));
            }
            Date since = new Date(System.currentTimeMillis() - body.optInt("DaysBack", 9999) * 86400000L);
            List<JSONObject> recent = new ArrayList<>();
            for (JSONObject document : documents) {
                if (!Store.parseIso(document.optString("CreatedOn")).before(since)) {
                    recent.add(document);
                }
            }
            return answer(store, request, recent, body.optInt("MaxRecords", 9999));
        });

        router.add("GET", API + "GetMyLibraryDocuments", request -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject document : allDocuments(store, request)) {
                if (document.optString("CreatedBy").equalsIgnoreCase(request.contactKey())) {
                    mine.add(document);
                }
            }
            return answer(store, request, mine, request.intParam("maxRecords", 9999));
        });

        router.add("POST", API + "GetFavorites", request -> {
            List<JSONObject> favorites = new ArrayList<>();
            for (JSONObject document : allDocuments(store, request)) {
                if (Store.contains(document.optJSONArray("FavoritedBy"), request.contactKey())) {
                    favorites.add(document);
                }
            }
            return answer(store, request, favorites, 9999);
        });

        router.add("GET", API + "GetLibraryDocument", request ->
                Response.json(view(store, request, document(store, request, request.param("documentKey")))));

        router.add("POST", API + "AddToFavorites", request -> mark(store, request, "FavoritedBy", true));
        router.add("DELETE", API + "RemoveFromFavorites", request -> mark(store, request, "FavoritedBy", false));
        router.add("POST", API + "RecommendDocument", request -> mark(store, request, "RecommendedBy", true));
        router.add("DELETE", API + "DeleteDocumentRecommendation", request -> mark(store, request, "RecommendedBy", false));

        router.add("POST", API + "AddComment", request -> {
            JSONObject document = document(store, request, request.param("documentKey"));
            JSONObject comment = new JSONObject();
            comment.put("CommentKey", Store.newGuid());
            comment.put("CommentBody", text(request, "CommentBody"));
            comment.put("CreatedOn", Store.now());
            comment.put("AuthorKey", request.contactKey());
            document.getJSONArray("Comments").put(comment);
            return Response.json(store.commentView(request.tenant(), comment));
        });

        router.add("POST", API + "UpdateComment", request -> {
            JSONObject comment = own(store, request, "Comments", "CommentKey", request.param("documentCommentKey"), "AuthorKey");
            comment.put("CommentBody", text(request, "CommentBody"));
            return Response.json(store.commentView(request.tenant(), comment));
        });

        router.add("DELETE", API + "DeleteComment", request -> {
            remove(store, request, "Comments", "CommentKey", request.param("documentCommentKey"), "AuthorKey");
            return Response.ok();
        });

        router.add("POST", API + "AddRelatedLink", request -> {
            JSONObject document = document(store, request, request.param("documentKey"));
            JSONObject link = new JSONObject();
            link.put("RelatedLinkKey", Store.newGuid());
            link.put("Url", text(request, "Url"));
            link.put("ContributorKey", request.contactKey());
            document.getJSONArray("RelatedLinks").put(link);
            return Response.json(linkView(document, link));
        });

        router.add("DELETE", API + "DeleteRelatedLink", request -> {
            remove(store, request, "RelatedLinks", "RelatedLinkKey", request.param("relatedLinkKey"), "ContributorKey");
            return Response.ok();
        });
    }

    private static List<JSONObject> libraries(Store store, String tenant) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject library : Store.list(store.data("library").optJSONArray("libraries"))) {
            if (library.optString("Tenant").equalsIgnoreCase(tenant)) {
                result.add(library);
            }
        }
        return result;
    }

    /** Libraries without a community are open to all; a private community's only to its members. */
    private static boolean canView(Store store, Request request, JSONObject library) {
        JSONObject community = CommunityEndpoints.find(store, request.tenant(), library.optString("CommunityKey"));
        return community == null || !"Private".equalsIgnoreCase(community.optString("CommunityType"))
                || CommunityEndpoints.isMember(community, request.contactKey());
    }

    /** The library with this key that the member can see; 404 or 403 otherwise. */
    private static JSONObject viewable(Store store, Request request, String libraryKey) {
        for (JSONObject library : libraries(store, request.tenant())) {
            if (library.optString("LibraryKey").equalsIgnoreCase(libraryKey)) {
                if (!canView(store, request, library)) {
                    throw new HttpError(403, "Library " + libraryKey + " is private");
                }
                return library;
            }
        }
        throw new HttpError(404, "No library " + libraryKey);
    }

    /** The documents of the library that the object names by its LibraryKey (a library, or a community). */
    static List<JSONObject> documents(Store store, JSONObject library) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject document : Store.list(store.data("library").optJSONArray("documents"))) {
            if (document.optString("LibraryKey").equalsIgnoreCase(library.optString("LibraryKey"))) {
                result.add(document);
            }
        }
        return result;
    }

    /** Every document of the organization's libraries that the member can see. */
    private static List<JSONObject> allDocuments(Store store, Request request) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject library : libraries(store, request.tenant())) {
            if (canView(store, request, library)) {
                result.addAll(documents(store, library));
            }
        }
        return result;
    }

    /** The document with this key in a library the member can see; 404 otherwise. */
    private static JSONObject document(Store store, Request request, String documentKey) {
        for (JSONObject document : allDocuments(store, request)) {
            if (document.optString("DocumentKey").equalsIgnoreCase(documentKey)) {
                return document;
            }
        }
        throw new HttpError(404, "No document " + documentKey);
    }

    /** Newest first, at most max, as the API sends documents. */
    private static Response answer(Store store, Request request, List<JSONObject> documents, int max) throws Exception {
        documents.sort(Comparator.comparing((JSONObject d) -> d.optString("CreatedOn")).reversed());
        JSONArray answer = new JSONArray();
        for (int i = 0; i < documents.size() && i < max; i++) {
            answer.put(view(store, request, documents.get(i)));
        }
        return Response.json(answer);
    }

    /** A document as the API sends it, seen by the signed-in member. */
    private static JSONObject view(Store store, Request request, JSONObject document) throws Exception {
        JSONObject view = Store.copy(document, "DocumentKey", "DocumentTitle", "Description", "LibraryKey", "CreatedOn");
        view.put("AuthenticatedUserFavorite", Store.contains(document.optJSONArray("FavoritedBy"), request.contactKey()));
        view.put("AuthenticatedUserRecommends", Store.contains(document.optJSONArray("RecommendedBy"), request.contactKey()));
        JSONArray recommenders = new JSONArray();
        JSONArray keys = document.optJSONArray("RecommendedBy");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            recommenders.put(new JSONObject().put("ContactKey", keys.optString(i)));
        }
        view.put("ContactsWhoRecommend", recommenders);
        view.put("CreatedByContact", store.author(request.tenant(), document.optString("CreatedBy")));
        JSONArray comments = new JSONArray();
        List<JSONObject> stored = Store.list(document.optJSONArray("Comments"));
        for (int i = stored.size() - 1; i >= 0; i--) {
            comments.put(store.commentView(request.tenant(), stored.get(i)));
        }
        view.put("Comments", comments);
        JSONArray attachments = new JSONArray();
        for (JSONObject attachment : Store.list(document.optJSONArray("Attachments"))) {
            JSONObject file = Store.copy(attachment, "DocumentAttachmentKey", "FileName", "FileExtension", "FileSizeInBytes", "DownloadUrl", "IconUrl");
            file.put("DocumentKey", document.optString("DocumentKey"));
            file.put("UploadedByContact", new JSONObject().put("ContactKey", attachment.optString("UploadedBy")));
            attachments.put(file);
        }
        view.put("Attachments", attachments);
        JSONArray links = new JSONArray();
        List<JSONObject> storedLinks = Store.list(document.optJSONArray("RelatedLinks"));
        for (int i = storedLinks.size() - 1; i >= 0; i--) {
            links.put(linkView(document, storedLinks.get(i)));
        }
        view.put("RelatedLinks", links);
        return view;
    }

    private static JSONObject linkView(JSONObject document, JSONObject link) throws Exception {
        JSONObject view = Store.copy(link, "RelatedLinkKey", "Url");
        view.put("ItemKey", document.optString("DocumentKey"));
        view.put("Contributor", new JSONObject().put("ContactKey", link.optString("ContributorKey")));
        return view;
    }

    /** Adds the member to (or takes them off) the document's FavoritedBy or RecommendedBy. */
    private static Response mark(Store store, Request request, String list, boolean on) throws Exception {
        JSONArray keys = document(store, request, request.param("documentKey")).getJSONArray(list);
        int at = Store.indexOf(keys, request.contactKey());
        if (on && at < 0) {
            keys.put(request.contactKey());
        } else if (!on && at >= 0) {
            keys.remove(at);
        }
        return Response.ok();
    }

    /** A non-blank text field of the body; 400 otherwise. */
    private static String text(Request request, String field) throws Exception {
        String text = request.json().optString(field).trim();
        if (text.isEmpty()) {
            throw new HttpError(400, "No " + field);
        }
        return text;
    }

    /** The member's own comment or link with this key; 404 when there is none, 403 when another's. */
    private static JSONObject own(Store store, Request request, String list, String keyField, String key, String ownerField) {
        for (JSONObject document : allDocuments(store, request)) {
            for (JSONObject item : Store.list(document.optJSONArray(list))) {
                if (item.optString(keyField).equalsIgnoreCase(key)) {
                    if (!item.optString(ownerField).equalsIgnoreCase(request.contactKey())) {
                        throw new HttpError(403, "Not the member's own");
                    }
                    return item;
                }
            }
        }
        throw new HttpError(404, "No " + keyField + " " + key);
    }

    private static void remove(Store store, Request request, String list, String keyField, String key, String ownerField) {
        JSONObject item = own(store, request, list, keyField, key, ownerField);
        for (JSONObject document : allDocuments(store, request)) {
            JSONArray items = document.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                if (items.optJSONObject(i) == item) {
                    items.remove(i);
                    return;
                }
            }
        }
    }
}
