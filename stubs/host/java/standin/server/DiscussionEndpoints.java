// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in back end, discussions: recent threads, a thread's posts, post search, new posts,
 * replies, recommendations and best answers, kept in standin/discussions.json (each discussion is
 * that of the community in standin/communities.json with its DiscussionKey); private replies to a
 * post's author, sent as messages (standin/messages.json); discussion subscriptions (the
 * community's Subscribers); and the @mention lookup Contacts/SearchContactsForMentions.
 */
public final class DiscussionEndpoints implements Area {

    @Override
    public void register(Router router, Store store) {
        // Without discussionKey: the threads of every discussion of the member's communities.
        router.add("GET", Router.API + "Discussions/GetRecentThreads", request -> {
            List<JSONObject> threads = new ArrayList<>();
            JSONObject only = request.param("discussionKey").isEmpty() ? null : community(store, request, request.param("discussionKey"));
            for (JSONObject thread : Store.list(threads(store))) {
                JSONObject community = community(store, request.tenant(), thread.optString("DiscussionKey"));
                if (community != null && (only != null ? community == only : CommunityEndpoints.isMember(community, request.contactKey()))) {
                    threads.add(thread);
                }
            }
            threads.sort(Comparator.comparing((JSONObject t) -> last(t).optString("DatePosted")).reversed());
            JSONArray answer = new JSONArray();
            for (JSONObject thread : limit(threads, request.intParam("maxToRetrieve", 0))) {
                JSONObject community = community(store, request.tenant(), thread.optString("DiscussionKey"));
                JSONArray posts = thread.getJSONArray("Posts");
                JSONObject view = Store.copy(thread, "DiscussionThreadKey", "DiscussionKey");
                view.put("CommunityName", community.optString("CommunityName"));
                view.put("Subject", posts.getJSONObject(0).optString("Subject"));
                view.put("LastPostDate", last(thread).optString("DatePosted"));
                view.put("MessageCount", posts.length());
                view.put("LastPostAuthor", author(store, request.tenant(), last(thread)));
                answer.put(view);
            }
            return Response.json(answer);
        });

        router.add("GET", Router.API + "Discussions/GetDiscussionPosts", request -> {
            JSONObject thread = thread(store, request, request.param("discussionThreadKey"));
            JSONArray answer = new JSONArray();
            for (JSONObject post : Store.list(thread.getJSONArray("Posts"))) {
                answer.put(view(store, request.tenant(), thread, post));
            }
            return Response.json(answer);
        });

        // Posts whose subject, text or author name hold SearchString (any case), newest first.
        router.add("POST", Router.API + "Discussions/SearchDiscussionPosts", request -> {
            JSONObject body = request.json();
            JSONObject only = body.optString("DiscussionKey").isEmpty() ? null : community(store, request, body.optString("DiscussionKey"));
            String text = body.optString("SearchString").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject thread : Store.list(threads(store))) {
                JSONObject community = community(store, request.tenant(), thread.optString("DiscussionKey"));
                if (community == null || (only != null ? community != only : !CommunityEndpoints.isMember(community, request.contactKey()))) {
                    continue;
                }
                for (JSONObject post : Store.list(thread.getJSONArray("Posts"))) {
                    JSONObject view = view(store, request.tenant(), thread, post);
                    String haystack = (view.optString("Subject") + " " + view.optString("BodyWithoutMarkup") + " "
                            + view.getJSONObject("Author").optString("DisplayName")).toLowerCase(Locale.ROOT);
                    if (!text.isEmpty() && haystack.contains(text)) {
                        found.add(view);
                    }
                }
            }
            found.sort(Comparator.comparing((JSONObject p) -> p.optString("DatePosted")).reversed());
            return Response.json(new JSONArray(limit(found, body.optInt("MaxToRetrieve", 0))));
        });

        router.add("POST", Router.API + "Discussions/PostToDiscussion", request -> {
            JSONObject body = request.json();
            JSONObject community = community(store, request, body.optString("DiscussionKey"));
            mustBeMember(community, request);
            JSONObject thread = new JSONObject();
            thread.put("DiscussionThreadKey", Store.newGuid());
            thread.put("DiscussionKey", community.optString("DiscussionKey"));
            thread.put("Posts", new JSONArray().put(post(request, body)));
            threads(store).put(thread);
            return Response.ok();
        });

        router.add("POST", Router.API + "Discussions/ReplyToDiscussion", request -> {
            JSONObject body = request.json();
            JSONObject thread = threadOfPost(store, request, body.optString("DiscussionPostKey"));
            mustBeMember(community(store, request, thread.optString("DiscussionKey")), request);
            thread.getJSONArray("Posts").put(post(request, body));
            return Response.ok();
        });

        // A private reply goes to the post's author as a message (standin/messages.json), not into the thread.
        router.add("POST", Router.API + "Discussions/SendMessageToDiscussionPostAuthor", request -> {
            JSONObject body = request.json();
            JSONObject post = find(threadOfPost(store, request, body.optString("DiscussionPostKey")), body.optString("DiscussionPostKey"));
            JSONObject reply = post(request, body);
            JSONObject message = new JSONObject();
            message.put("Tenant", request.tenant());
            message.put("MessageKey", Store.newGuid());
            message.put("From", request.contactKey());
            message.put("To", post.optString("AuthorKey"));
            message.put("SentOn", reply.optString("DatePosted"));
            message.put("Subject", reply.optString("Subject"));
            message.put("Message", reply.optString("Body"));
            message.put("IsRead", false);
            store.data("messages").getJSONArray("messages").put(message);
            return Response.ok();
        });

        router.add("POST", Router.API + "Discussions/RecommendDiscussionPost", request -> {
            JSONObject post = find(threadOfPost(store, request, request.param("discussionPostKey")), request.param("discussionPostKey"));
            if (!Store.contains(post.optJSONArray("Recommenders"), request.contactKey())) {
                post.put("Recommenders", recommenders(post).put(request.contactKey()));
            }
            return Response.ok();
        });

        router.add("DELETE", Router.API + "Discussions/DeleteDiscussionPostRecommendation", request -> {
            JSONObject post = find(threadOfPost(store, request, request.param("discussionPostKey")), request.param("discussionPostKey"));
            int at = Store.indexOf(post.optJSONArray("Recommenders"), request.contactKey());
            if (at >= 0) {
                post.getJSONArray("Recommenders").remove(at);
            }
            return Response.ok();
        });

        // Only the thread's author may choose its best answer, one reply at a time.
        router.add("POST", Router.API + "Discussions/ToggleBestAnswer", request -> {
            JSONObject thread = threadOfPost(store, request, request.param("discussionPostKey"));
            List<JSONObject> posts = Store.list(thread.getJSONArray("Posts"));
            JSONObject post = find(thread, request.param("discussionPostKey"));
            if (!posts.get(0).optString("AuthorKey").equalsIgnoreCase(request.contactKey()) || post == posts.get(0)) {
                throw new HttpError(403, "Only the thread's author marks a reply as the best answer");
            }
            boolean answer = !post.optBoolean("IsAnswer");
            for (JSONObject each : posts) {
                each.put("IsAnswer", false);
            }
            post.put("IsAnswer", answer);
            return Response.ok();
        });

        router.add("POST", Router.API + "Discussions/UpdateSubscription", request -> {
            JSONObject body = request.json();
            JSONObject community = community(store, request, body.optString("DiscussionKey"));
            if (!Store.contains(community.optJSONArray("Subscribers"), request.contactKey())) {
                JSONArray subscribers = community.optJSONArray("Subscribers");
                community.put("Subscribers", (subscribers == null ? new JSONArray() : subscribers).put(request.contactKey()));
            }
            return Response.ok();
        });

        // Everyone of the organization but the member can be mentioned.
        router.add("POST", Router.API + "Contacts/SearchContactsForMentions", request -> {
            String text = request.param("searchText").trim().toLowerCase(Locale.ROOT);
            JSONArray answer = new JSONArray();
            for (JSONObject member : store.members(request.tenant())) {
                String names = (member.optString("DisplayName") + " " + member.optString("FirstName") + " " + member.optString("LastName")).toLowerCase(Locale.ROOT);
                if (!text.isEmpty() && names.contains(text)) {
                    JSONObject contact = Store.copy(member, "ContactKey", "DisplayName", "EmailAddress", "PictureUrl");
                    contact.put("IsMentionable", !member.optString("ContactKey").equalsIgnoreCase(request.contactKey()));
                    contact.put("ContactMentionMarkup", "<span class=\"mention\" data-contactkey=\"" + member.optString("ContactKey")
                            + "\">@" + member.optString("DisplayName") + "</span>");
                    answer.put(contact);
                }
            }
            return Response.json(answer);
        });
    }

    private static JSONArray threads(Store store) throws Exception {
        return store.data("discussions").getJSONArray("threads");
    }

    /** How many posts the discussion with this key holds (its community's DiscussionCount). */
    static int postsIn(Store store, String discussionKey) throws Exception {
        int count = 0;
        for (JSONObject thread : Store.list(threads(store))) {
            if (thread.optString("DiscussionKey").equalsIgnoreCase(discussionKey)) {
                count += thread.getJSONArray("Posts").length();
            }
        }
        return count;
    }

    /** The community of the organization whose discussion this is, or null. */
    private static JSONObject community(Store store, String tenant, String discussionKey) {
        for (JSONObject community : CommunityEndpoints.communities(store, tenant)) {
            if (!discussionKey.equals(Store.EMPTY_GUID) && community.optString("DiscussionKey").equalsIgnoreCase(discussionKey)) {
                return community;
            }
        }
        return null;
    }

    /** As above, but a discussion the organization does not have is a 404. */
    private static JSONObject community(Store store, Request request, String discussionKey) {
        JSONObject community = community(store, request.tenant(), discussionKey);
        if (community == null) {
            throw new HttpError(404, "No discussion " + discussionKey);
        }
        return community;
    }

    private static void mustBeMember(JSONObject community, Request request) {
        if (!CommunityEndpoints.isMember(community, request.contactKey())) {
            throw new HttpError(403, "Only members post to " + community.optString("DiscussionName"));
        }
    }

    private static JSONObject thread(Store store, Request request, String threadKey) throws Exception {
        for (JSONObject thread : Store.list(threads(store))) {
            if (thread.optString("DiscussionThreadKey").equalsIgnoreCase(threadKey) && community(store, request.tenant(), thread.optString("DiscussionKey")) != null) {
                return thread;
            }
        }
        throw new HttpError(404, "No thread " + threadKey);
    }

    private static JSONObject threadOfPost(Store store, Request request, String postKey) throws Exception {
        for (JSONObject thread : Store.list(threads(store))) {
            if (find(thread, postKey) != null && community(store, request.tenant(), thread.optString("DiscussionKey")) != null) {
                return thread;
            }
        }
        throw new HttpError(404, "No post " + postKey);
    }

    private static JSONObject find(JSONObject thread, String postKey) throws Exception {
        for (JSONObject post : Store.list(thread.getJSONArray("Posts"))) {
            if (post.optString("DiscussionPostKey").equalsIgnoreCase(postKey)) {
                return post;
            }
        }
        return null;
    }

    private static JSONObject last(JSONObject thread) {
        JSONArray posts = thread.optJSONArray("Posts");
        return posts.optJSONObject(posts.length() - 1);
    }

    /** A new post by the member from a request body; subject and body must not be blank. */
    private static JSONObject post(Request request, JSONObject body) throws Exception {
        if (body.optString("Subject").trim().isEmpty() || body.optString("Body").trim().isEmpty()) {
            throw new HttpError(400, "Subject and Body are required");
        }
        JSONObject post = new JSONObject();
        post.put("DiscussionPostKey", Store.newGuid());
        post.put("AuthorKey", request.contactKey());
        post.put("DatePosted", Store.now());
        post.put("Subject", body.optString("Subject"));
        post.put("Body", body.optString("Body"));
        return post;
    }

    private static JSONArray recommenders(JSONObject post) {
        JSONArray recommenders = post.optJSONArray("Recommenders");
        return recommenders == null ? new JSONArray() : recommenders;
    }

    private static JSONObject author(Store store, String tenant, JSONObject post) throws Exception {
        JSONObject member = store.member(tenant, post.optString("AuthorKey"));
        return member == null ? new JSONObject().put("ContactKey", post.optString("AuthorKey")) : Store.person(member);
    }

    /** A post as the API sends it. */
    private static JSONObject view(Store store, String tenant, JSONObject thread, JSONObject post) throws Exception {
        JSONObject community = community(store, tenant, thread.optString("DiscussionKey"));
        JSONObject view = Store.copy(post, "DiscussionPostKey", "Subject", "Body", "DatePosted", "Attachments");
        view.put("DiscussionThreadKey", thread.optString("DiscussionThreadKey"));
        view.put("BodyWithoutMarkup", post.optString("Body").replaceAll("<[^>]*>", "").trim());
        view.put("DiscussionKey", community.optString("DiscussionKey"));
        view.put("DiscussionName", community.optString("DiscussionName"));
        view.put("MessageStatus", "Approved");
        view.put("Pinned", post.optBoolean("Pinned"));
        view.put("IsAnswer", post.optBoolean("IsAnswer"));
        view.put("Author", author(store, tenant, post));
        JSONArray recommend = new JSONArray();
        JSONArray keys = recommenders(post);
        for (int i = 0; i < keys.length(); i++) {
            recommend.put(new JSONObject().put("ContactKey", keys.optString(i)));
        }
        view.put("ContactsWhoRecommend", recommend);
        return view;
    }

    private static List<JSONObject> limit(List<JSONObject> list, int max) {
        return max > 0 && list.size() > max ? list.subList(0, max) : list;
    }
}
