package net.rd.android.membercentric.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Announcement;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.DiscussionThread;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Person;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the raw API calls and turns their JSON array bodies into model lists. Every public method
 * returns a NetworkResponse with success and a list as data, or failure and a user-facing message.
 */
public class NetworkManager {

	// Discussions
	//
	@NonNull
	public NetworkResponse getRecentThreads(Context context, String accessToken, String communityKey, Integer limit) {
		NetworkResponse response = getRecentThreadsFromAPI(context, accessToken, communityKey, limit);

		if (response.success) {

			/**
			 * Parse response data
			 */
			ArrayList<DiscussionThread> threads = new ArrayList<>();

			// All responses, even valid ones, are wrapped in brackets ("[" at the start and "]" at the end)

			String responseData = "";
			try {
				// If data is not a String, the cast throws and responseData stays "". That then
				// fails to parse and becomes the ErrorUnableToLoad result below.
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				// The stack trace is printed only when the exception carries no message, since the
				// log line above would otherwise say nothing.
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				// A parse failure is an error, but a valid empty array is success with an empty
				// list.
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				// A malformed element is logged and skipped; the remaining threads are still
				// returned.
				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						JSONObject o = topLevelArray.getJSONObject(x);

						// If there is an author
						String authorName = "";
						String authorProfileUrlString = "";
						Integer authorResrouceID = 0;
						boolean authorIsCompany = false;
						JSONObject lastPostAuthor = o.optJSONObject("LastPostAuthor");
						if (lastPostAuthor != null) {
							authorName = lastPostAuthor.optString("DisplayName");

							// LargePictureUrl is preferred only when the key exists and is
							// non-empty; otherwise PictureUrl is used, which may itself be "".
							if (lastPostAuthor.has("LargePictureUrl") && lastPostAuthor.opt("LargePictureUrl") != null && lastPostAuthor.optString("LargePictureUrl").length() > 0) {
								authorProfileUrlString = lastPostAuthor.optString("LargePictureUrl");
							} else {
								authorProfileUrlString = lastPostAuthor.optString("PictureUrl");
							}

							// Protocol-relative URL
							if (authorProfileUrlString.startsWith("//")) {
								authorProfileUrlString = "http:" + authorProfileUrlString;
							}

							// IsCompany is read only when the key exists and is a non-empty value;
							// otherwise the author counts as not a company.
							if (lastPostAuthor.has("IsCompany") && lastPostAuthor.opt("IsCompany") != null && lastPostAuthor.optString("IsCompany").length() > 0) {
								authorIsCompany = lastPostAuthor.optBoolean("IsCompany");
							}

						}

						String threadKey = o.optString("DiscussionThreadKey");
						String discussionKey = o.optString("DiscussionKey");
						String communityName = o.optString("CommunityName");
						String threadTitle = o.optString("Subject");
						String lastPostDate = o.optString("LastPostDate");
						// A missing MessageCount becomes 0.
						Integer messageCount = o.optInt("MessageCount", 0);

						DateTime lastPostDateTime = parseISO8601DateTime(lastPostDate);

						DiscussionThread item = new DiscussionThread(threadKey, discussionKey, communityName, threadTitle, messageCount, lastPostDateTime, authorName, authorProfileUrlString, authorIsCompany);
						threads.add(item);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}

				}
			}

			NetworkResponse nr = new NetworkResponse(true, null, threads);
			return nr;

		} else {

			// The API's own message is passed through when present; otherwise the generic string
			// is used.
			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse getPostsForThread(Context context, String accessToken, String threadKey) {
		NetworkResponse response = getPostsForThreadFromAPI(context, accessToken, threadKey);

		if (response.success) {

			// A null list means the data could not be parsed, and the call is reported as a
			// failure. An empty list is still success.
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				// Sort messages by date
				Collections.sort(messages, new DiscussionMessage.DateComparator(true));

				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse getDiscussionMessages(Context context, String accessToken, String discussionKey, Integer limit) {
		NetworkResponse response = getDiscussionMessagesFromAPI(context, accessToken, discussionKey, limit);

		if (response.success) {
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse postDiscussionMessage(Context context, String accessToken, String discussionKey, String discussionSubject, String discussionMessage, String replyToKey, Boolean notifyAll) {
		NetworkResponse response = postDiscussionMessageInAPI(context, accessToken, discussionKey, discussionSubject, discussionMessage, replyToKey, notifyAll);

		if (response.success) {

			String msg = (String)response.data;
			Log.d("NetworkManager", "Post discussion message response: " + msg);

			// Sample responses
			// [ true ] (success)
			// [ false ] (failure)
			try {
				// Success requires element 0 to be true. An empty array, a false value, a
				// non-boolean value or unparseable text all produce ErrorServiceUnavailable. On
				// success the original response is returned unchanged.
				JSONArray array = new JSONArray(msg);
				if (array.getBoolean(0)) {
					return response;
				} else {
					Log.e("NetworkManager", "Post discussion message request returned an unexpected response");
					return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
				}
			} catch (Exception e) {
				Log.e("NetworkManager", "Unable to verify request success: " + e.getMessage());
				return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
			}

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			// Write operations fall back to ErrorServiceUnavailable, while the loaders fall back
			// to ErrorUnableToLoad.
			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse searchDiscussionMessages(Context context, String accessToken, String discussionKey, String searchQuery, Integer start) {
		NetworkResponse response = searchDiscussionMessagesFromAPI(context, accessToken, discussionKey, searchQuery, start);

		if (response.success) {
			ArrayList<DiscussionMessage> messages = parseDiscussionMessagesFromResponseData(response.data);

			if (messages != null) {
				// Sort messages by date
				Collections.sort(messages, new DiscussionMessage.DateComparator(false));

				NetworkResponse nr = new NetworkResponse(true, null, messages);
				return nr;
			}

			// Something went wrong - bail out
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	// Contacts
	//
	@NonNull // Returns an array of MentionContacts
	public NetworkResponse lookupMention(Context context, String accessToken, String query) {
		NetworkResponse response = getMentionsFromAPI(context, accessToken, query);

		if (response.success) {
			ArrayList<MentionContact> contacts = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				// Unlike the other loaders, a response that cannot be parsed still ends as success
				// with an empty contact list, because this catch falls through to the success
				// return.
				topLevelArray = new JSONArray(responseData);

				// Check to see if we got anything back
				if (topLevelArray != null) {

					if (topLevelArray.length() > 0) {

						for (int x = 0; x < topLevelArray.length(); x++) {

							try {
								JSONObject o = topLevelArray.getJSONObject(x);

								if (o != null) {
									// Only include contacts that can be mentioned
									Boolean isMentionable = o.optBoolean("IsMentionable", false);
									// A missing IsMentionable field counts as false, so that
									// contact is left out.
									if (isMentionable) {
										String contactKey = o.optString("ContactKey");
										String displayName = o.optString("DisplayName");
										String emailAddress = o.optString("EmailAddress");
										String pictureUrl = o.optString("PictureUrl");
										String contactMentionMarkup = o.optString("ContactMentionMarkup");

										MentionContact contact = new MentionContact(contactKey, displayName, emailAddress, pictureUrl, contactMentionMarkup);
										contacts.add(contact);
									}
								}

							} catch (JSONException e) {
								Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
							}
						}
					}
				}

			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			NetworkResponse nr = new NetworkResponse(true, null, contacts);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	@NonNull
	public NetworkResponse addDiscussionPostRecommendation(Context context, String accessToken, String messageKey) {
		NetworkResponse response = addDiscussionPostRecommendationInAPI(context, accessToken, messageKey);

		if (response.success) {
			// Recommendation calls return the API response unchanged on success; the body is not
			// inspected.
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse removeDiscussionPostRecommendation(Context context, String accessToken, String messageKey) {
		NetworkResponse response = removeDiscussionPostRecommendationInAPI(context, accessToken, messageKey);

		if (response.success) {
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull
	public NetworkResponse discussionMessageToggleBestAnswer(Context context, String accessToken, String messageKey) {
		NetworkResponse response = discussionMessageToggleBestAnswerInAPI(context, accessToken, messageKey);

		if (response.success) {
			return response;
		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorServiceUnavailable));
		}
	}

	@NonNull // Returns an array of Persons
	public NetworkResponse getContacts(Context context, String accessToken, boolean profileFlag, boolean forceRefresh) {
		String responseData = null;

		// Try the cached contact list first unless a refresh is forced
		if (!forceRefresh) {
			Log.v("NetworkManager", "Trying to load contact list from cache");
			responseData = getCachedContactList(context, accessToken);
			// An empty cached string is treated as a cache miss, so the list is loaded from the
			// API.
			if (responseData != null && responseData.length() > 0) {
				Log.v("NetworkManager", "Found cached data!");
			} else {
				responseData = null;
			}
		}

		NetworkResponse response = null;
		// This stays false when the cache was used. It gates the per-contact profile caching in
		// the loop.
		boolean loadedFromAPI = false;
		if (responseData == null) {
			Log.v("NetworkManager", "Loading contact list from API");
			response = getContactsFromAPI(context, accessToken);
			loadedFromAPI = true;

			if (!response.success) {
				if (response.message != null) {
					return new NetworkResponse(false, response.message);
				}

				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}
		}

		ArrayList<Person> contacts = new ArrayList<>();

		if (responseData == null) {
			try {
				responseData = (String)response.data;
				// The raw response string is cached before it is parsed. If the data is not a
				// String, the cast throws and responseData becomes "", which returns an empty
				// success below.
				setCachedContactList(context, accessToken, responseData);
			} catch (Exception ex) {
				responseData = "";
			}
		}

		// Nothing to parse
		if (responseData == null || responseData.trim().length() == 0) {
			return new NetworkResponse(true, null, new ArrayList<Person>());
		}

		JSONArray topLevelArray = null;
		try {
			topLevelArray = new JSONArray(responseData);
		} catch (JSONException e) {
			Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
		}

		// Could not parse JSON data - bail out
		if (topLevelArray == null) {
			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}

		// Check to see if we got anything back
		if (topLevelArray.length() > 0) {

			for (int x = 0; x < topLevelArray.length(); x++) {

				try {
					JSONObject o = topLevelArray.getJSONObject(x);

					String organizationName = "";
					String contactKey = o.optString("ContactKey");

					// Cache each freshly loaded contact as its own profile
					if (loadedFromAPI && contactKey.length() > 0) {
						// The contact is cached alone, in the shape {"contacts":[ {...} ]}. This
						// only happens for freshly loaded data with a non-empty ContactKey, so a
						// run served from the contact-list cache never rewrites profiles.
						setCachedUserProfile(context, accessToken, contactKey, profileFlag, "{\"contacts\":[" + o.toString() + "]}");
					}

					String firstName;
					String lastName;
					// First and last name are used only when both are non-empty. Otherwise the
					// display name is split on single spaces: the last word becomes the last name
					// and the remaining words, rejoined with spaces, become the first name. "Mary
					// Ann Smith" gives first "Mary Ann" and last "Smith". "Cher" gives first ""
					// and last "Cher". An empty display name gives "" for both.
					if (o.optString("FirstName").length() > 0 && o.optString("LastName").length() > 0) {
						firstName = o.optString("FirstName");
						lastName = o.optString("LastName");
					} else {
						// Split the display name: the last word is the last name, the rest is the first name
						lastName = o.optString("DisplayName");
						List<String> nameParts = new ArrayList<>(Arrays.asList(lastName.split(" ")));
						if (nameParts.size() > 1) {
							lastName = nameParts.get(nameParts.size() - 1);
							StringBuilder builder = new StringBuilder();
							for (String part : nameParts.subList(0, nameParts.size() - 1)) {
								if (builder.length() > 0) {
									builder.append(' ');
								}
								builder.append(part);
							}
							firstName = builder.toString();
						} else {
							firstName = "";
						}
					}

					String pictureUrl;
					if (o.has("LargePictureUrl") && o.opt("LargePictureUrl") != null && o.optString("LargePictureUrl").length() > 0) {
						pictureUrl = o.optString("LargePictureUrl");
					} else {
						pictureUrl = o.optString("PictureUrl");
					}

					// Protocol-relative URL
					if (pictureUrl.startsWith("//")) {
						pictureUrl = "http:" + pictureUrl;
					}

					boolean isCompany = false;
					if (o.has("IsCompany") && o.opt("IsCompany") != null && o.optString("IsCompany").length() > 0) {
						isCompany = o.optBoolean("IsCompany");
					}

					try {
						// Only the first WorkHistory entry is read. getJSONArray throws if
						// WorkHistory is missing or not an array; that is caught here, so
						// organizationName stays "" and the contact is still added.
						JSONObject workHistory = o.getJSONArray("WorkHistory").optJSONObject(0);
						if (workHistory != null) {
							organizationName = workHistory.optString("OrganizationName");
						}
					} catch (JSONException e) {
						// No work history
					}

					Person person = new Person(contactKey, firstName, lastName, null, pictureUrl, organizationName, isCompany);
					contacts.add(person);

				} catch (JSONException e) {
					Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
				}
			}
		}

		NetworkResponse nr = new NetworkResponse(true, null, contacts);
		return nr;
	}

	@NonNull // Returns an array of Persons
	public NetworkResponse searchDirectory(Context context, String accessToken, String keyword, boolean flagA, String filterA, boolean flagB, boolean flagC, String filterB, boolean flagD, boolean flagE) {
		NetworkResponse response = getDirectoryResultsFromAPI(context, accessToken, keyword, flagA, filterA, flagB, flagC, filterB, flagD, flagE);

		if (response.success) {
			ArrayList<Person> people = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						JSONObject o = topLevelArray.getJSONObject(x);

						String contactKey = o.optString("ContactKey");

						String firstName;
						String lastName;
						if (o.optString("FirstName").length() > 0 && o.optString("LastName").length() > 0) {
							firstName = o.optString("FirstName");
							lastName = o.optString("LastName");
						} else {
							// Split the display name: the last word is the last name, the rest is the first name
							lastName = o.optString("DisplayName");
							List<String> nameParts = new ArrayList<>(Arrays.asList(lastName.split(" ")));
							if (nameParts.size() > 1) {
								lastName = nameParts.get(nameParts.size() - 1);
								StringBuilder builder = new StringBuilder();
								for (String part : nameParts.subList(0, nameParts.size() - 1)) {
									if (builder.length() > 0) {
										builder.append(' ');
									}
									builder.append(part);
								}
								firstName = builder.toString();
							} else {
								firstName = "";
							}
						}

						// Directory results carry no picture, organization or company flag, unlike
						// getContacts.
						Person person = new Person(contactKey, firstName, lastName, null, "", "", false);
						people.add(person);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
			}

			NetworkResponse nr = new NetworkResponse(true, null, people);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

	// Announcements
	//
	@NonNull // Returns an array of Announcements
	public NetworkResponse getAnnouncements(Context context, String accessToken, String communityKey, Boolean includeFlag, String filterA, String filterB, String filterC, Integer limit) {
		NetworkResponse response = getAnnouncementsFromAPI(context, accessToken, communityKey, includeFlag, filterA, filterB, filterC, limit);

		if (response.success) {
			ArrayList<Announcement> announcements = new ArrayList<>();

			String responseData = "";
			try {
				responseData = (String)response.data;
			} catch (Exception ex) {
			}

			JSONArray topLevelArray = null;
			try {
				topLevelArray = new JSONArray(responseData);
			} catch (JSONException e) {
				Log.w("NetworkManager", "Could not parse JSON data (maybe empty response?): " + e.getMessage());
				if (e.getMessage() == null) {
					e.printStackTrace();
				}
			}

			// Could not parse JSON data - bail out
			if (topLevelArray == null) {
				return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
			}

			// Check to see if we got anything back
			if (topLevelArray.length() > 0) {

				for (int x = 0; x < topLevelArray.length(); x++) {

					try {
						JSONObject o = topLevelArray.getJSONObject(x);

						String title = o.optString("AnnouncementTitle");
						String text = o.optString("AnnouncementText");
						String linkUrl = o.optString("LinkUrl");
						String linkText = o.optString("LinkText");
						String announcementKey = o.optString("AnnouncementKey");
						DateTime createdOn = ISODateTimeFormat.dateTimeParser().parseDateTime(o.optString("CreatedOn"));

						Announcement announcement = new Announcement(title, text, linkUrl, linkText, announcementKey, createdOn);
						announcements.add(announcement);

					} catch (JSONException e) {
						Log.w("NetworkManager", "Error parsing JSON: " + e.getMessage());
					}
				}
			}

			NetworkResponse nr = new NetworkResponse(true, null, announcements);
			return nr;

		} else {

			if (response.message != null) {
				return new NetworkResponse(false, response.message);
			}

			return new NetworkResponse(false, context.getString(R.string.ErrorUnableToLoad));
		}
	}

}
