package de.eltetia.myedrive.events;

public class LoginProgressUpdateEvent {
    public float state;
    public int textID, add;

    public LoginProgressUpdateEvent(int id, int add, boolean endResult) {
        this.textID = id;
        this.add = add;
        state = endResult ? 0.11f : 1f;
    }

    /**
     * State only rises here; a lower value than the current one is ignored.
     */
    public void updateState(float state) {
        if (this.state <= state)
            this.state = state;
    }
}
