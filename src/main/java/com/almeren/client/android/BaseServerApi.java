/*
 * Runs Retrofit calls synchronously and reduces each response to a success flag through a
 * pluggable handler. The default handler treats 200, 201 and 204 as success and logs any other
 * code together with its error body. Subclasses either use that handler through the one-argument
 * execute or wrap it in a handler of their own. I/O failures are logged and rethrown, so callers
 * must handle IOException, while HTTP errors come back as false.
 */
package com.almeren.client.android;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Response;

import com.almeren.client.android.persistent.logging.PlacedLogger;

public class BaseServerApi {
    private static final String TAG = "f";

    protected ResponseHandler responseHandler = new ResponseHandler() {
        @Override
        public boolean handle(Response response) {
            boolean success = false;
            // Only the encoded path is logged, without host or query.
            String url = response.raw().request().url().encodedPath();

            switch (response.raw().code()) {
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    success = true;
                    PlacedLogger.verbose("PlacedAgent", "successfully posted data to the server : ", url);
                    break;

                default:
                    // Reading the error body can itself fail; that failure is printed and the
                    // result stays false.
                    try {
                        PlacedLogger.warn("PlacedAgent",
                                "error communicating with server:  Unexpected Response:",
                                response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            return success;
        }
    };

    protected final boolean execute(Call<?> call) throws IOException {
        return execute(call, responseHandler);
    }

    /**
     * The handler runs inside the same try, so an IOException thrown by the handler is also logged
     * before it is rethrown.
     */
    protected static boolean execute(Call<?> call, ResponseHandler handler) throws IOException {
        boolean success = false;

        try {
            Response response = call.execute();
            success = handler.handle(response);
        } catch (IOException ex) {
            PlacedLogger.error(TAG, "Call to ServerApi threw an IOException.", ex);
            throw ex;
        }

        return success;
    }

    protected interface ResponseHandler {
        boolean handle(Response response) throws IOException;
    }
}
