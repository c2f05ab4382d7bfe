/*
 * Immutable event reporting whether a user is logged in, together with the username.
 */
package de.eltetia.myedrive.events;

public class LoginChangedEvent {
    public final boolean loggedIn;
    public final String username;

    public LoginChangedEvent(boolean loggedIn, String username) {
        this.loggedIn = loggedIn;
        this.username = username;
    }
}
