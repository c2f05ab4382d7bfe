/*
 * Login progress event holding a text id, an extra value and a progress fraction.
 */
package de.eltetia.myedrive.events;

public class LoginProgressUpdateEvent {
    public float state;
    public int textID, add;

    public LoginProgressUpdateEvent(int textId, int add, boolean inProgress) {
        this.textID = textId;
        this.add = add;
        // An in-progress event starts at 0.11 and a finished one at 1.
        state = inProgress ? 0.11f : 1f;
    }

    public void updateState(float state) {
        // Only raises the state, so progress never moves backwards.
        if (this.state <= state)
            this.state = state;
    }
}
