/*
 * Models one volunteer opportunity built from raw values and exposes them in display-ready form.
 * Setters are private, so all state is fixed in the constructor. Some getters reformat on read:
 * camel-case statuses are spaced out and the HTML description is turned into plain text. Start,
 * end and deadline dates are truncated to midnight. isActive, userCanVolunteer and userCanWithdraw
 * combine those dates with the raw status strings to decide which actions are allowed.
 */
package net.rd.android.membercentric.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class VolunteerOpportunity {
    /**
     * All string fields default to "" rather than null, so the status checks below can call equals
     * and startsWith on them without guarding.
     */
    private String opportunityKey = "";
    private String title = "";
    private String imageUrl = "";
    private String description = "";
    /**
     * Holds the raw camel-case status, for example "OnHold". isActive compares against this raw
     * form, not the spaced form returned by the getter.
     */
    private String opportunityStatus = "";
    /**
     * Never null after construction, because setStartDate substitutes today for a missing value.
     */
    private DateTime startDate = null;
    /**
     * Stays null when none is given or the status starts with "OpenEnded". isActive treats null as
     * no limit.
     */
    private DateTime endDate = null;
    private String location = "";
    private String communityKey = "";
    private String communityName = "";
    private String linkToOpportunity = "";
    private int volunteersNeeded = 0;
    private int spacesAvailable = 0;
    private int estimatedHours = 0;
    private int points = 0;
    private DateTime deadline = null;
    private String requirements = "";
    private boolean canSignUpViaApi = false;
    private String userApplicationStatus = ""; // "PendingApproval", "Approved", "Withdrawn", "Cancelled"

    /**
     * Status must be set before setEndDate and setDeadline, because both read opportunityStatus.
     * If that order were swapped, they would still see "" and keep dates on "OpenEnded"
     * opportunities.
     */
    public VolunteerOpportunity(String key, String title, String image, String description, String activeStatus, DateTime startDate, DateTime endDate, String location, String chapterKey, String chapterName, String link, int numNeeded, int numSpots, int estimatedHours, int points, DateTime deadline, String requirements, boolean canSignUpViaApi, String userAppStatus) {
        setOpportunityKey(key);
        setTitle(title);
        setImageUrl(image);
        setDescription(description);
        setOpportunityStatus(activeStatus);
        setStartDate(startDate);
        setEndDate(endDate);
        setLocation(location);
        setCommunityKey(chapterKey);
        setCommunityName(chapterName);
        setLinkToOpportunity(link);
        setVolunteersNeeded(numNeeded);
        setSpacesAvailable(numSpots);
        setEstimatedHours(estimatedHours);
        setPoints(points);
        setDeadline(deadline);
        setRequirements(requirements);
        setCanSignUpViaApi(canSignUpViaApi);
        setUserApplicationStatus(userAppStatus);
    }

    public String getOpportunityKey() {
        return opportunityKey;
    }

    private void setOpportunityKey(String opportunityKey) {
        this.opportunityKey = opportunityKey;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return cleanDescription();
    }

    private void setDescription(String description) {
        this.description = description;
    }

    public String getOpportunityStatus() {
        // Inserts a space before every uppercase letter except the first, so "DeadlinePassed"
        // becomes "Deadline Passed"; a single word is returned unchanged.
        Pattern p = Pattern.compile("(?<!^)[A-Z]");
        Matcher m = p.matcher(opportunityStatus);
        String spacedOut = m.replaceAll(" $0");
        return spacedOut;
    }

    private void setOpportunityStatus(String opportunityStatus) {
        this.opportunityStatus = opportunityStatus;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    private void setStartDate(DateTime startDate) {
        // A null start falls back to now. Both cases are cut to midnight, so a start of 14:30
        // becomes 00:00 of the same day.
        this.startDate = (startDate == null ? DateTime.now() : startDate).withTimeAtStartOfDay();
    }

    public DateTime getEndDate() {
        return endDate;
    }

    private void setEndDate(DateTime endDate) {
        if ((endDate != null) && !opportunityStatus.startsWith("OpenEnded")) {
            this.endDate = endDate.withTimeAtStartOfDay();
        }
    }

    public String getLocation() {
        return location;
    }

    private void setLocation(String location) {
        this.location = location;
    }

    public String getCommunityKey() {
        return communityKey;
    }

    private void setCommunityKey(String communityKey) {
        this.communityKey = communityKey;
    }

    public String getCommunityName() {
        return communityName;
    }

    private void setCommunityName(String communityName) {
        this.communityName = communityName;
    }

    public String getLinkToOpportunity() {
        return linkToOpportunity;
    }

    private void setLinkToOpportunity(String linkToOpportunity) {
        this.linkToOpportunity = linkToOpportunity;
    }

    public int getVolunteersNeeded() {
        return volunteersNeeded;
    }

    private void setVolunteersNeeded(int volunteersNeeded) {
        this.volunteersNeeded = volunteersNeeded;
    }

    public int getSpacesAvailable() {
        return spacesAvailable;
    }

    private void setSpacesAvailable(int spacesAvailable) {
        this.spacesAvailable = spacesAvailable;
    }

    public int getEstimatedHours() {
        return estimatedHours;
    }

    private void setEstimatedHours(int estimatedHours) {
        this.estimatedHours = estimatedHours;
    }

    public int getPoints() {
        return points;
    }

    private void setPoints(int points) {
        this.points = points;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    private void setDeadline(DateTime deadline) {
        if ((deadline != null) && !opportunityStatus.startsWith("OpenEnded")) {
            this.deadline = deadline.withTimeAtStartOfDay();
        }
    }

    public String getRequirements() {
        return requirements;
    }

    private void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public boolean getCanSignUpForApi() {
        return canSignUpViaApi;
    }

    private void setCanSignUpViaApi(boolean canSignUpViaApi) {
        this.canSignUpViaApi = canSignUpViaApi;
    }

    public String getUserApplicationStatus() {
        Pattern p = Pattern.compile("(?<!^)[A-Z]");
        Matcher m = p.matcher(userApplicationStatus);
        String spacedOut = m.replaceAll(" $0");
        return spacedOut;
    }

    private void setUserApplicationStatus(String userApplicationStatus) {
        // The literal strings "null" and "None" leave the field at "", which userCanVolunteer
        // reads as no application yet.
        if (!userApplicationStatus.equals("null") && !userApplicationStatus.equals("None")) {
            this.userApplicationStatus = userApplicationStatus;
        }
    }

    public boolean isActive() {
        // Both sides are at midnight, so on the end or deadline day itself isAfter is false and
        // the opportunity still counts as active; it turns inactive the following day.
        DateTime today = new DateTime().withTimeAtStartOfDay();
        if (((endDate != null) && today.isAfter(endDate))
            || ((deadline != null) && today.isAfter(deadline))
            || "OnHold".equals(opportunityStatus)
            || "Closed".equals(opportunityStatus)
            || "DeadlinePassed".equals(opportunityStatus)
            || "Archived".equals(opportunityStatus)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean userCanVolunteer() {
        // An empty status, whether never set or given as "null" or "None", or a Cancelled or
        // Withdrawn one, allows a fresh sign-up, but only while active and sign-up via the API is
        // enabled.
        return isActive() && canSignUpViaApi && (
                (userApplicationStatus == null)
                    || (userApplicationStatus.length() == 0)
                    || userApplicationStatus.equals("Cancelled")
                    || userApplicationStatus.equals("Withdrawn")
                );
    }

    public boolean userCanWithdraw() {
        // Checks the raw stored values, not the spaced-out text from getUserApplicationStatus.
        // Withdrawal does not depend on isActive.
        return userApplicationStatus.equals("Approved") || userApplicationStatus.equals("PendingApproval");
    }

    /**
     * The order matters. br, p, li and anchor tags must be converted before the generic tag strip
     * removes them. For example, <a href="U">T</a> becomes "T U". &nbsp; is replaced before &amp;,
     * so "&amp;nbsp;" ends as a literal "&nbsp;". This runs on every getDescription call.
     */
    private String cleanDescription() {
        // The p and li patterns need ">" or whitespace right after the letter, so tags like pre or
        // link are not converted and fall to the generic strip, as closing p tags do. In the
        // newline step the greedy \s* swallows extra newlines, so any run of three or more, such
        // as four from a br followed by a p, collapses to exactly two.
        return description.replaceAll("<br\\s*/?>","\n") // Convert <br> and <br/> to \n
                .replaceAll("<p(>|\\s+[^>]*>)","\n\n") // Convert <p> and <p attr="..."> to \n\n, ignore any other attributes
                .replaceAll("<!--(?!-->).*?-->","") // Remove html comments of the form <!-- ... -->
                .replaceAll("(<a [^>]*href=\")([^\"]+)(\"[^>]*>)([^<]+)(</a>)","$4 $2") // Recover URLs in anchor tags (this only looks for simple ones, doesn't handle nesting)
                .replaceAll("<li(>|\\s+[^>]*>)","\u2022 ") // Convert <li> and <li attr="..."> to a bullet, ignore any other attributes
                .replaceAll("<[^>]+>","") // Strip remaining tags
                .replaceAll("&nbsp;"," ") // Replace &nbsp; with a normal space
                .replaceAll("&amp;","&") // Convert &amp; to ampersands
                .replaceAll("\n\\s*\n\\s*\n","\n\n") // Shrink long sequences of newlines (separated by whitespace)
                .trim(); // Get rid of trailing and leading whitespaces
    }
}
