package net.rd.android.membercentric.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds one calendar event. The constructor stores every value as given.
 */
public class Event {

    private String eventKey = "";
    private String title = "";
    private String description = "";
    private String location = "";
    private DateTime start = null;
    private DateTime end = null;
    private String imagePath = "";
    private String imageUrl = "";
    private String detailUrl = "";
    private String registrationUrl = "";

    public Event(String eventKey, String title, String description, String location, DateTime start,
                 DateTime end, String imagePath, String imageUrl, String detailUrl, String registrationUrl) {
        this.eventKey = eventKey;
        this.title = title;
        this.description = description;
        this.location = location;
        this.start = start;
        this.end = end;
        this.imagePath = imagePath;
        this.imageUrl = imageUrl;
        this.detailUrl = detailUrl;
        this.registrationUrl = registrationUrl;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public DateTime getStart() {
        return start;
    }

    public DateTime getEnd() {
        return end;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    /**
     * The start and end in the device zone, for the events list. A one-day event gives
     * "March 4, 2024, 9:00 AM - 5:00 PM"; otherwise both dates are written out, as in
     * "March 4, 2024, 9:00 AM - March 6, 2024, 1:00 PM". A missing end gives the start alone.
     */
    public String getFriendlyDateSpan() {
        if (start == null) {
            return "";
        }
        DateTime localStart = start.withZone(DateTimeZone.getDefault());
        if (end == null) {
            return localStart.toString("MMMM d, yyyy, h:mm a");
        }
        DateTime localEnd = end.withZone(DateTimeZone.getDefault());
        if (localStart.getDayOfYear() == localEnd.getDayOfYear() && localStart.getYear() == localEnd.getYear()) {
            return localStart.toString("MMMM d, yyyy, h:mm a - ") + localEnd.toString("h:mm a");
        }
        return localStart.toString("MMMM d, yyyy, h:mm a - ") + localEnd.toString("MMMM d, yyyy, h:mm a");
    }
}
