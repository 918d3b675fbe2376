/*
 * Turns a JSON array of community objects into Community instances in one forward pass over a
 * JsonReader. readJsonStream opens the array and calls readCommunity once per element.
 * readCommunity walks the keys of one object and hands each known value to a Community setter. It
 * passes the nested "Creator" object to readCreator, which writes the creator's fields onto the
 * same Community. All three methods share the reader's position, so every branch must consume
 * exactly the value after its key, or the next nextName call fails.
 */
package net.rd.android.membercentric.parser;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

import net.rd.android.membercentric.model.Community;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads a community list (a JSON array of community objects) straight off the response stream.
 */
public class CommunitiesParser {

    /**
     * Accepts only timestamps with milliseconds and a literal Z, such as
     * "2016-05-02T14:03:09.250Z"; "2016-05-02T14:03:09Z" does not match and the parse throws.
     * withZoneUTC makes the parsed fields count as UTC. Joda formatters are immutable, so one
     * static instance serves every call.
     */
    private static final DateTimeFormatter CREATED_ON_FORMAT =
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();

    /**
     * Returns an ArrayList, because callers cast the list they get back to ArrayList. Keys it does
     * not know are skipped; a JSON null leaves the Community default for that field. Malformed
     * JSON throws.
     */
    public ArrayList<Community> readJsonStream(JsonReader reader) throws IOException {
        ArrayList<Community> communities = new ArrayList<Community>();

        // Throws IllegalStateException if the response is not an array, such as an error object;
        // an empty array "[]" skips the loop and returns an empty list.
        reader.beginArray();
        while (reader.hasNext()) {
            communities.add(readCommunity(reader));
        }
        reader.endArray();

        return communities;
    }

    private Community readCommunity(JsonReader reader) throws IOException {
        Community community = new Community();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The nextString, nextInt and nextBoolean calls below throw on a NULL token, so the
            // null is consumed here and the loop goes on to the next key with the reader
            // positioned on a name.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }

            if (name.equals("CommunityKey")) {
                community.setCommunityKey(reader.nextString());
            } else if (name.equals("CommunityName")) {
                community.setCommunityName(reader.nextString());
            } else if (name.equals("Description")) {
                community.setDescription(reader.nextString());
            } else if (name.equals("Html")) {
                community.setHtml(reader.nextString());
            } else if (name.equals("LibraryKey")) {
                community.setLibraryKey(reader.nextString());
            } else if (name.equals("LibraryName")) {
                community.setLibraryName(reader.nextString());
            } else if (name.equals("DiscussionKey")) {
                community.setDiscussionKey(reader.nextString());
            } else if (name.equals("DiscussionName")) {
                community.setDiscussionName(reader.nextString());
            } else if (name.equals("IsSubscribedToDiscussion")) {
                // nextBoolean accepts only JSON true or false; a quoted "true" throws
                // IllegalStateException and aborts the whole list.
                community.setSubscribedToDiscussion(reader.nextBoolean());
            } else if (name.equals("CommunitySize")) {
                // nextInt also accepts a quoted number such as "12", but a value with a fraction,
                // like 12.5, or one outside the int range throws NumberFormatException.
                community.setCommunitySize(reader.nextInt());
            } else if (name.equals("CommunityType")) {
                community.setCommunityType(reader.nextString());
            } else if (name.equals("CommunityTypeName")) {
                community.setCommunityTypeName(reader.nextString());
            } else if (name.equals("CreatedOn")) {
                // Read before the try, so the value is consumed even when parsing fails and the
                // reader stays aligned.
                String createdOn = reader.nextString();
                try {
                    // Read as UTC, then moved to the device zone for display; the instant is kept.
                    community.setCreatedOn(CREATED_ON_FORMAT.parseDateTime(createdOn).withZone(DateTimeZone.getDefault()));
                } catch (IllegalArgumentException e) {
                    // an unreadable date keeps the default
                }
            } else if (name.equals("AllowMemberCreatedEvents")) {
                community.setAllowMemberCreatedEvents(reader.nextBoolean());
            } else if (name.equals("CanMembersInviteOthers")) {
                community.setCanMembersInviteOthers(reader.nextBoolean());
            } else if (name.equals("BlogCount")) {
                community.setBlogCount(reader.nextInt());
            } else if (name.equals("DocumentCount")) {
                community.setDocumentCount(reader.nextInt());
            } else if (name.equals("MemberCount")) {
                community.setMemberCount(reader.nextInt());
            } else if (name.equals("DiscussionCount")) {
                community.setDiscussionCount(reader.nextInt());
            } else if (name.equals("Creator")) {
                // A Creator that is JSON null was already consumed above; one that is not an
                // object makes beginObject throw.
                readCreator(reader, community);
            } else {
                // skipValue also skips a nested object or array in full, however deep.
                reader.skipValue();
            }
        }
        reader.endObject();

        return community;
    }

    /**
     * Follows the same rules as readCommunity: null values are consumed and ignored, and creator
     * keys not listed are skipped.
     */
    private void readCreator(JsonReader reader, Community community) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }

            if (name.equals("ContactKey")) {
                community.setCreatorContactKey(reader.nextString());
            } else if (name.equals("FirstName")) {
                community.setCreatorFirstName(reader.nextString());
            } else if (name.equals("LastName")) {
                community.setCreatorLastName(reader.nextString());
            } else if (name.equals("DisplayName")) {
                community.setCreatorDisplayName(reader.nextString());
            } else if (name.equals("PictureUrl")) {
                community.setCreatorPictureUrl(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
