/*
 * Records a message together with the time it was created.
 */
package de.eltetia.myedrive;

import java.util.Date;

public class Issue {
    public final Date date;
    public final String message;

    public Issue(String message) {
        this.date = new Date();
        this.message = message;
    }
}
