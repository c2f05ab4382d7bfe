package de.eltetia.myedrive.services;

import de.eltetia.myedrive.UnauthorizedException;

import okhttp3.Response;

public class SyncException extends Exception {

    private Response mResponse;

    /**
     * The body is closed at once. Only the code and request stay usable afterwards.
     */
    SyncException(Response response) {
        // Closing the response body here does not affect the exception message,
        // which is built from the response code and the request only.
        mResponse = response;
        mResponse.body().close();
    }

    SyncException(Exception cause) {
        super(cause);
    }

    SyncException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }

    /**
     * Counts as unauthorized for an UnauthorizedException cause or HTTP status 401 or 550.
     */
    boolean isUnauthorized() {
        return
                getCause() instanceof UnauthorizedException
                        || (mResponse != null && (
                        mResponse.code() == 550
                                || mResponse.code() == 401));
    }

    @Override
    public String getMessage() {
        // Without a response, the detail message or cause supplies the text.
        if (mResponse == null) {
            return super.getMessage();
        }
        return "HTTP status was " + mResponse.code() + " when calling " + mResponse.request().method()
                + " " + mResponse.request().url().toString();
    }
}
