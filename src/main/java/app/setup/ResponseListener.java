package app.setup;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.util.HashMap;

/** Answers from the device to the app's requests, with the methods of the requests sent, by id. */
public interface ResponseListener {
    void onResponse(JSONRPC2Response response, HashMap<Object, String> requests);
}
