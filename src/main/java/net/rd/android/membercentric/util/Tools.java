/*
 * Static helpers with no shared state. They cover rewriting service URLs to a server named in a
 * system property, darkening a color, and parsing ISO 8601 timestamps. They also build a tenant's
 * default dashboard widget rows, flatten HTML to plain text while keeping link targets, and append
 * the stored auth token to links on an organization's community host. The rest return fixed sample
 * discussions, contacts and a user name. The unread count and auth token are read from
 * PreferencesManager on each call, so results follow whatever is stored at that moment.
 */
package net.rd.android.membercentric.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.model.Constants;
import net.rd.android.membercentric.model.DiscussionMessage;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.room.DashboardWidgetItem;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Every member is static and the class holds no fields, so any component can call these helpers in
 * any order.
 */
public class Tools {

	/**
	 * The server setting: when the system property "membercentric.server" is given (for example
	 * "http://127.0.0.1:8080"), it replaces the scheme and host of a service URL; unset, the URL
	 * stays as it is.
	 */
	public static String serviceUrl(String url) {
		// The property is read on every call, so changing it at runtime redirects the calls made
		// after that point.
		String server = System.getProperty("membercentric.server");
		// The pattern is anchored at the start and stops at the first slash, so only the scheme,
		// host and any port are replaced while path and query stay; a URL that does not start with
		// http or https is returned unchanged even when the property is set.
		return TextUtils.isEmpty(server) ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	/**
	 * Returns the same hue and saturation with a lower HSV value: above 0.3 the value drops by 15
	 * percent (0.8 becomes 0.68), between 0.1 and 0.3 it is clamped to 0.1, and at 0.1 or below it
	 * is left as is, so very dark colors never get darker.
	 */
	public static int getDarkenedColor(int color) {
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
		if (hsv[2] > 0.3f) {
			hsv[2] -= (hsv[2] * 0.15f);
		} else if (hsv[2] > 0.1f) {
			// A value of exactly 0.3 lands here and becomes 0.1, while 0.31 takes the first branch
			// and becomes about 0.26.
			hsv[2] = 0.1f;
		}
		return Color.HSVToColor(hsv);
	}

	/**
	 * Never returns null: a null or empty string yields the current time instead of failing.
	 */
	@NonNull
	public static DateTime parseISO8601DateTime(String dateTime) {
		if (TextUtils.isEmpty(dateTime)) {
			return new DateTime();
		} else if (dateTime.contains(".")) {
			return DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSSZ").parseDateTime(dateTime);
		} else {
			return DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ").parseDateTime(dateTime);
		}
	}

	/**
	 * Builds four rows for the tenant, inbox, discussions, announcements and people, whose fourth
	 * constructor argument runs 0 to 3 in list order. Only the inbox row takes a non-zero last
	 * argument, the unread message count stored for this tenant.
	 */
	@NonNull
	public static List<DashboardWidgetItem> defaultDashboardWidgetItems(Context context, String tenantCode) {
		List<DashboardWidgetItem> dashItems = new ArrayList<>();
		dashItems.add(new DashboardWidgetItem(tenantCode, Constants.DASHBOARD_WIDGET_ITEM_INBOX, null, 0, PreferencesManager.getUnreadMessageCount(context, tenantCode)));
		dashItems.add(new DashboardWidgetItem(tenantCode, Constants.DASHBOARD_WIDGET_ITEM_DISCUSSIONS, null, 1, 0));
		dashItems.add(new DashboardWidgetItem(tenantCode, Constants.DASHBOARD_WIDGET_ITEM_ANNOUNCEMENTS, null, 2, 0));
		dashItems.add(new DashboardWidgetItem(tenantCode, Constants.DASHBOARD_WIDGET_ITEM_PEOPLE, null, 3, 0));
		return dashItems;
	}

	/**
	 * Returns five sample discussion posts, each created with an all-null constructor and then
	 * filled through setters. All share discussion key "1" and author key "1", and their post
	 * dates are computed from the moment of the call.
	 */
	public static ArrayList<DiscussionMessage> createFakeDiscussions() {
		ArrayList<DiscussionMessage> messages = new ArrayList<>();

		DiscussionMessage discussionOne = new DiscussionMessage(null, null, null, null, null, null,
				null, null, null, null, null, null, null, false, false, false, null);
		discussionOne.setDiscussionPostKey("1");
		discussionOne.setDiscussionKey("1");
		discussionOne.setDiscussionName("Community Management");
		discussionOne.setAuthorContactKey("1");
		discussionOne.setAuthorName("Dana Whitfield");
		discussionOne.setAuthorPictureUrl("https://photos.example/Content/FakeProfilePhotos/danawhitfield.jpg");
		discussionOne.setSubject("RE: Best way to drive member engagement with libraries?");
		discussionOne.setBodyWithoutMarkup("Hi Mira, We've used a process similar to #1. Instead of a standalone library");
		// Only this post carries real HTML in its body, with the short plain excerpt kept
		// separately, so it exercises markup rendering; the other four use the same plain text for
		// both fields.
		discussionOne.setBody("<p>Hi Mira,</p><p>We've used a process similar to #1. Instead of a standalone library, we've created a full community with discussion posts and a library. Our CRM database is integrated with our platform so once someone registers for the conference they are added into the community. We use the community to push out information to attendees and also encourage attendees to post discussions and network prior to the conference. Onsite we can use the community to push out any schedule changes, highlight programming or things that are happening, and engage with attendees. Once the conference is over we post the materials in the community's library. We pitch access to the materials as an attendee benefit so by posting in this specific library we're able to ensure only attendees have access to the files.</p><p>Hope that helps!</p><p>Dana</p><p><br />------------------------------<br />Dana Whitfield<br />Marketing Manager<br />------------------------------<br /><br />-------------------------------------------<br />Original Message:<br />From: Mira Castellano<br />Subject: Best way to drive member engagement with libraries?<br /><br /></p>    <p>Hi all,</p>    <p>We have 4 main sub-groups of members, each with their own community/resource library. &#160;We also have a stand-alone resource library. &#160;Our annual conference has content geared towards each of the 4 groups. &#160;I'm trying to decide how to best archive our conference materials. &#160;From poking around on the this community&#160;I have found two main options:</p><p>1) Create a stand-alone library of conference materials, and store each year's materials in one place.</p><p>2) Store conference materials in the most appropriate library, and then make all libraries viewable/searchable by all members.</p><p>Any experiences/recommendations for one approach or the other?</p><p>&#160;</p><p>Thanks!</p><p>------------------------------<br />Mira&#160;Castellano<br />Member&#160;Manager<br />The Example Society<br />------------------------------</p>");
		// The offsets are 12, 37, 44, 120 and 180 minutes before now, so the list is ordered
		// newest first.
		discussionOne.setDatePosted(DateTime.now().minusSeconds(60 * 12));
		messages.add(discussionOne);

		DiscussionMessage discussionTwo = new DiscussionMessage(null, null, null, null, null, null,
				null, null, null, null, null, null, null, false, false, false, null);
		discussionTwo.setDiscussionPostKey("2");
		discussionTwo.setDiscussionKey("1");
		discussionTwo.setDiscussionName("Designer's Corner");
		discussionTwo.setAuthorContactKey("1");
		discussionTwo.setAuthorName("Owen Hartley");
		discussionTwo.setAuthorPictureUrl("https://photos.example/Content/FakeProfilePhotos/owenhartley.jpg");
		discussionTwo.setSubject("Size of Ads in Discussion Forum");
		discussionTwo.setBody("My company has been selling ads in the dicussion forum for a client, and we are now launching");
		discussionTwo.setBodyWithoutMarkup("My company has been selling ads in the dicussion forum for a client, and we are now launching");
		discussionTwo.setDatePosted(DateTime.now().minusSeconds(60 * 37));
		messages.add(discussionTwo);

		DiscussionMessage discussionThree = new DiscussionMessage(null, null, null, null, null, null,
				null, null, null, null, null, null, null, false, false, false, null);
		discussionThree.setDiscussionPostKey("3");
		discussionThree.setDiscussionKey("1");
		discussionThree.setDiscussionName("Community Management");
		discussionThree.setAuthorContactKey("1");
		discussionThree.setAuthorName("Priya Solberg");
		discussionThree.setAuthorPictureUrl("https://photos.example/Content/FakeProfilePhotos/priyasolberg.jpg");
		discussionThree.setSubject("How are you using your Committee Communities?");
		discussionThree.setBody("I'm looking to enhance the effectiveness of our committee work");
		discussionThree.setBodyWithoutMarkup("I'm looking to enhance the effectiveness of our committee work");
		discussionThree.setDatePosted(DateTime.now().minusSeconds(60 * 44));
		messages.add(discussionThree);

		DiscussionMessage discussionFour = new DiscussionMessage(null, null, null, null, null, null,
				null, null, null, null, null, null, null, false, false, false, null);
		discussionFour.setDiscussionPostKey("4");
		discussionFour.setDiscussionKey("1");
		discussionFour.setDiscussionName("Annual Meeting");
		discussionFour.setAuthorContactKey("1");
		discussionFour.setAuthorName("Ethan Brooksby");
		discussionFour.setAuthorPictureUrl("https://photos.example/Content/FakeProfilePhotos/ethanbrooksby.jpg");
		discussionFour.setSubject("Session Registration");
		discussionFour.setBody("I've very excited about the great selection of sessions available for our upcoming conference");
		discussionFour.setBodyWithoutMarkup("I've very excited about the great selection of sessions available for our upcoming conference");
		discussionFour.setDatePosted(DateTime.now().minusSeconds(60 * 120));
		messages.add(discussionFour);

		DiscussionMessage discussionFive = new DiscussionMessage(null, null, null, null, null, null,
				null, null, null, null, null, null, null, false, false, false, null);
		discussionFive.setDiscussionPostKey("5");
		discussionFive.setDiscussionKey("1");
		discussionFive.setDiscussionName("Member Benefits");
		discussionFive.setAuthorContactKey("1");
		discussionFive.setAuthorName("Nora Fenwick");
		discussionFive.setAuthorPictureUrl("https://photos.example/Content/FakeProfilePhotos/norahfenwick.jpg");
		discussionFive.setSubject("Certificates for Active Members");
		discussionFive.setBody("Has anyone ever created certificates for their active community users");
		discussionFive.setBodyWithoutMarkup("Has anyone ever created certificates for their active community users");
		discussionFive.setDatePosted(DateTime.now().minusSeconds(60 * 180));
		messages.add(discussionFive);

		return messages;
	}

	/**
	 * Returns twelve sample contacts with string keys "1" through "12" in list order, each with a
	 * null sixth argument and false as the last.
	 */
	public static ArrayList<Person> createFakeContacts() {
		ArrayList<Person> people = new ArrayList<>();

		Person personOne = new Person("1", "Victor", "Laine", "Victor Laine", "https://photos.example/Content/FakeProfilePhotos/tomasreid.jpg", null, false);
		people.add(personOne);

		Person personTwo = new Person("2", "Clara", "Bennet", "Clara Bennet", "https://photos.example/Content/FakeProfilePhotos/ivyparker.jpg", null, false);
		people.add(personTwo);

		Person personThree = new Person("3", "Maya", "Torvik", "Maya Torvik", "https://photos.example/Content/FakeProfilePhotos/mayatorvik.jpg", null, false);
		people.add(personThree);

		Person personFour = new Person("4", "Luis", "Delmonte", "Luis Delmonte", "https://photos.example/Content/FakeProfilePhotos/luisdelmonte.jpg", null, false);
		people.add(personFour);

		Person personFive = new Person("5", "Dana", "Whitfield", "Dana Whitfield", "https://photos.example/Content/FakeProfilePhotos/danawhitfield.jpg", null, false);
		people.add(personFive);

		Person personSix = new Person("6", "Colin", "Ashby", "Colin Ashby", "https://photos.example/Content/FakeProfilePhotos/colinashby.jpg", null, false);
		people.add(personSix);

		Person personSeven = new Person("7", "Owen", "Hartley", "Owen Hartley", "https://photos.example/Content/FakeProfilePhotos/owenhartley.jpg", null, false);
		people.add(personSeven);

		Person personEight = new Person("8", "Gavin", "Morrow", "Gavin Morrow", "https://photos.example/Content/FakeProfilePhotos/gregholt.jpg", null, false);
		people.add(personEight);

		Person personNine = new Person("9", "Norah", "Fenwick", "Norah Fenwick", "https://photos.example/Content/FakeProfilePhotos/norahfenwick.jpg", null, false);
		people.add(personNine);

		Person personTen = new Person("10", "Priya", "Solberg", "Priya Solberg", "https://photos.example/Content/FakeProfilePhotos/priyasolberg.jpg", null, false);
		people.add(personTen);

		Person personEleven = new Person("11", "Elsa", "Varga", "Elsa Varga", "https://photos.example/Content/FakeProfilePhotos/ruthmarsh.jpg", null, false);
		people.add(personEleven);

		Person personTwelve = new Person("12", "Ethan", "Brooksby", "Ethan Brooksby", "https://photos.example/Content/FakeProfilePhotos/ethanbrooksby.jpg", null, false);
		people.add(personTwelve);

		return people;
	}

	/**
	 * Flattens HTML to plain text in three passes: anchors are rewritten so their targets survive,
	 * the markup is rendered to text, and runs of blank lines are collapsed. A null argument
	 * throws from Pattern.matcher.
	 */
	public static String convertHtml(String html) {
		// Matches only anchors with a double-quoted href whose link text holds no nested tag.
		// Replacing with "$4 $2" turns an anchor with text "site" into "site" followed by a space
		// and the href, because rendering in the next step would drop the target.
		Pattern p = Pattern.compile("(<a [^>]*href=\")([^\"]+)(\"[^>]*>)([^<]+)(</a>)");
		Matcher m = p.matcher(html);
		html = m.replaceAll("$4 $2");

		String htmlText = Html.fromHtml(html).toString();

		// Matches three or more newlines that may have whitespace between them.
		p = Pattern.compile("\\n(\\s*\\n\\s*)+\\n");
		m = p.matcher(htmlText);
		// The escaped replacement yields exactly two newlines, so four newlines in a row become
		// two. trim then drops leading and trailing whitespace that rendering leaves around
		// paragraphs.
		htmlText = m.replaceAll("\\\n\\\n").trim();
		return htmlText;
	}

	/**
	 * Adds the member's auth token as the hlauthtoken query parameter only when the link points at
	 * the organization's own community host. In every other case the parsed link is returned
	 * unchanged, so callers can pass any URL.
	 */
	public static Uri ssoLinkForOrg(String linkToUse, Organization org, Context appCtx) {
		Uri linkUri = Uri.parse(linkToUse);
		// Bails out for links without a host, schemes other than http or https, links that already
		// carry hlauthtoken (so the token is never added twice), and organizations with no
		// community URL. The && binds before the ||, so the query check stands as one condition.
		if (linkUri.getHost() == null
				|| (!"http".equals(linkUri.getScheme()) && !"https".equals(linkUri.getScheme()))
				|| linkUri.getQuery() != null && linkUri.getQueryParameterNames().contains("hlauthtoken")
				|| org.getCommunityUrl() == null) {
			return linkUri;
		}

		Uri communityUri = Uri.parse(org.getCommunityUrl());
		// Hosts are compared with String.equals, so a link on another subdomain, or differing only
		// in letter case, gets no token.
		if (communityUri == null || communityUri.getHost() == null
				|| !communityUri.getHost().equals(linkUri.getHost())) {
			return linkUri;
		}

		// The token is looked up per tenant, so a member signed into several organizations sends
		// each community only its own token.
		String token = PreferencesManager.getAuthToken(appCtx, org.getTenantCode()).getToken();
		if (token == null) {
			return linkUri;
		}

		// buildUpon keeps the existing path and query and appends the parameter after any
		// parameters already there.
		Uri.Builder builder = linkUri.buildUpon();
		builder.appendQueryParameter("hlauthtoken", token);
		return builder.build();
	}

	/**
	 * Returns the same fixed name that the first sample discussion uses as its author and the
	 * fifth sample contact carries.
	 */
	public static String getFakeUserName() {
		String userName = "Dana Whitfield";
		return userName;
	}
}
