package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.Operations.TextProductOperation;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Parsers.Parser;
import com.bradanor.velocityweather.Utilities.JsonHelper;
import com.bradanor.velocityweather.Utilities.Preconditions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A child class of APIProductRequest for requesting API data using a parser, and a TextProductOperation.
 *
 * @param <T> the APIModel returned by the request.
 */
public class TextProductRequest<T extends APIModel> extends APIProductRequest {

    protected TextProductOperation mOperation;
    private Parser parser;

    /**
     * Instantiates the TextProductRequest according to the given parameters.
     *
     * @param path        the path for the url request
     * @param parameters  the APIParameters for the request
     * @param parserClass the class of Parser which is going to parse the data
     */
    public TextProductRequest(String path, APIParameters parameters,
                              Class<? extends Parser> parserClass)
            throws InstantiationException, IllegalAccessException {

        super(path, parameters);

        // Instantiate parser
        Preconditions.checkNotNull(parserClass, "parserClass cannot be null");

        // newInstance needs a public no-argument constructor; its exceptions pass to the caller.
        this.parser = parserClass.newInstance();

        mOperation = new TextProductOperation();
    }

    /**
     * Instantiates the TextProductRequest according to the given parameters.
     *
     * @param path       the path for the url request
     * @param parameters the APIParameters for the request
     * @param parser     the Parser which is going to parse the data
     */
    public TextProductRequest(String path, APIParameters parameters,
                              Parser parser) {

        super(path, parameters);

        Preconditions.checkNotNull(parser, "parser cannot be null");

        this.parser = parser;

        mOperation = new TextProductOperation();
    }

    /**
     * Executes the TextProductRequest and calls the given callback with the response.
     *
     * @param callback the callback
     */
    public void executeAsync(final APICallback<T> callback) {

        Preconditions.checkNotNull(callback, "callback cannot be null");

        // The response is parsed on whatever thread the operation calls back on.
        mOperation.executeAsync(getUrl(), new APICallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                handleResponse(callback, response);
            }

            @Override
            public void onError(Error err) {

                handleError(callback, err);
            }
        });
    }

    @Override
    public void onCancel() {

        mOperation.cancel();
    }

    protected APIModel parseJsonResponse(JSONObject response) {
        // Parse response
        APIModel apiModel = null;
        // A "data" array anywhere in the response is tried first; a "data" object is used only
        // when there is no array.
        JSONArray dataArray = JsonHelper.recursiveArrayForKey(response, "data");

        if (dataArray != null) {

            // An empty array is a result too: an empty list.
            apiModel = parser.parse(dataArray);
        } else {

            JSONObject dataObject = JsonHelper.recursiveObjectForKey(response, "data");

            if (dataObject != null) {

                apiModel = parser.parse(dataObject);
            }
        }

        return apiModel;
    }

    private void handleResponse(APICallback<T> callback, JSONObject response) {

        APIModel apiModel = parseJsonResponse(response);

        if (apiModel != null) {
            // Unchecked cast: the caller must pick T to match what the parser produces, or a
            // ClassCastException is thrown at the callback.
            handleResult(callback, (T) apiModel);
        } else {
            handleError(callback, new Error("parser has returned null"));
        }
    }
}
