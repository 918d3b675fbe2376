package net.rd.android.membercentric.model;

/**
 * A username and password as typed or as stored. Empty strings mean "nothing given".
 */
public class UserCredentials {

    public String username = "";
    public String password = "";

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * True when both the username and the password are non-empty.
     */
    public boolean isValid() {
        return username != null && username.length() > 0
                && password != null && password.length() > 0;
    }
}
