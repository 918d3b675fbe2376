package net.rd.android.membercentric.model;

/**
 * Holds one member or contact as the lists show it. The constructor turns null into "", so every
 * getter returns a non-null string (the lists sort on the names and check their lengths).
 */
public class Person {

    private String id = "";
    private String firstName = "";
    private String lastName = "";
    private String displayName = "";
    private String photoUrl = "";
    private String organizationName = "";
    private boolean isCompany = false;

    public Person(String id, String firstName, String lastName, String displayName, String photoUrl,
                  String organizationName, boolean isCompany) {
        this.id = id != null ? id : "";
        this.firstName = firstName != null ? firstName : "";
        this.lastName = lastName != null ? lastName : "";
        this.displayName = displayName != null ? displayName : "";
        this.photoUrl = photoUrl != null ? photoUrl : "";
        this.organizationName = organizationName != null ? organizationName : "";
        this.isCompany = isCompany;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isCompany() {
        return isCompany;
    }

    @Override
    public String toString() {
        // The list filters lowercase the query and match it with contains(), so the names, display
        // name and organization are joined in lowercase. Example: "Maya", "Torvik", "Maya Torvik",
        // "ABC" gives "maya torvik | maya torvik | abc".
        return (firstName + " " + lastName + " | " + displayName + " | " + organizationName).toLowerCase();
    }
}
