package net.rd.android.membercentric.api;

/**
 * A generic object to hold the response from the web service call.
 */
public class NetworkResponse {
    public Boolean success = null;
    public String message = null;
    public Object data = null;

    /**
     * Initializes a new instance of the NetworkResponse class.
     *
     * @param success A boolean indicating if this is a success response.
     */
    public NetworkResponse(Boolean success) {
        this.success = success;
    }

    /**
     * Initializes a new instance of the NetworkResponse class.
     *
     * @param success A boolean indicating if this is a success response.
     * @param message A message from the server, if any.
     */
    public NetworkResponse(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Initializes a new instance of the NetworkResponse class.
     *
     * @param success A boolean indicating if this is a success response.
     * @param message A message from the server, if any.
     * @param data Data returned from the server, if any.
     */
    public NetworkResponse(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
