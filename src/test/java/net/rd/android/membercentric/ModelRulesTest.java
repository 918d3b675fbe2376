/*
 * Checks under Robolectric the model, parser and utility rules the screens depend on: the
 * lower-cased search text of a Person, how CommunitiesParser reads a JSON array of communities,
 * and how DateTimeUtils words a time difference.
 */
package net.rd.android.membercentric;

import android.util.JsonReader;

import java.io.StringReader;
import java.util.List;

import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.parser.CommunitiesParser;
import net.rd.android.membercentric.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the model, parser and util classes that the list and detail screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void personSearchTextIsLowerCaseAndNeverNull() {
        // The people, picker and member lists match the lower-cased query against toString().
        Person person = new Person("k", "Ada", "Lovelace", null, null, "Analytical Engines", false);
        assertTrue(person.toString().contains("ada lovelace"));
        assertTrue(person.toString().contains("analytical engines"));
        assertFalse(person.toString().contains("null"));
        // The display name comes back as an empty string, not null, for this person.
        assertEquals("", person.getDisplayName());
    }

    @Test
    public void communitiesParserReadsTheListSkippingNullsAndUnknownKeys() throws Exception {
        // The first community has a null field, an unknown nested key and a nested creator object;
        // the second has only two fields, so missing values must not stop the parse.
        String json = "[{\"CommunityKey\":\"c1\",\"CommunityName\":\"Board\",\"Description\":null,"
                + "\"Unknown\":{\"a\":[1,2]},\"MemberCount\":12,\"IsSubscribedToDiscussion\":true,"
                + "\"CreatedOn\":\"2018-01-02T03:04:05.000Z\","
                + "\"Creator\":{\"ContactKey\":\"p1\",\"DisplayName\":\"Ada\",\"PictureUrl\":null}},"
                + "{\"CommunityKey\":\"c2\",\"CommunityName\":\"Events\"}]";
        List<Community> communities = new CommunitiesParser().readJsonStream(new JsonReader(new StringReader(json)));
        assertEquals(2, communities.size());
        Community board = communities.get(0);
        assertEquals("Board", board.getCommunityName());
        assertEquals(12, board.getMemberCount());
        assertEquals("Ada", board.getCreatorDisplayName());
        // The expected milliseconds are the UTC instant of the CreatedOn string, which ends in Z.
        assertEquals(1514862245000L, board.getCreatedOn().getMillis());
        assertEquals("c2", communities.get(1).getCommunityKey());
    }

    @Test
    public void timeDiffWording() {
        DateTimeUtils utils = DateTimeUtils.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Three hours and one second earlier, with the flag false, is worded in whole hours
        // followed by "ago".
        assertEquals("3 hours ago", utils.getTimeDiffString(now - 3 * 3600_000L - 1000, false));
        // Twenty-five hours earlier, with the flag true, rounds down to "1 day" with no "ago".
        assertEquals("1 day", utils.getTimeDiffString(now - 25 * 3600_000L, true));
    }
}
