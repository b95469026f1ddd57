package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.Operations.JSONArrayOperation;
import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.ProductInstanceArray;
import com.bradanor.velocityweather.Core.Parsers.Miscellaneous.ProductInstanceParser;
import com.bradanor.velocityweather.Utilities.Preconditions;

import org.json.JSONArray;

/**
 * Use this class to make product instances request.
 */
public class ProductInstancesRequest extends APIProductRequest {

    private JSONArrayOperation operation;
    private ProductInstanceParser parser;

    /**
     * Creates a new ProductInstancesRequest for the specified parameters.
     *
     * @param productCode the product code
     * @param category the product configuration
     * @param limit the maximum number of instances requested
     */
    public ProductInstancesRequest(String productCode, String category, int limit) {

        // A limit of 0 sends no limit parameter.
        this(productCode, category, limit, 0);
    }

    /**
     * Creates a new ProductInstancesRequest for the specified parameters.
     *
     * @param productCode the product code
     * @param category the product configuration
     */
    public ProductInstancesRequest(String productCode, String category) {
        this(productCode, category, 0, 0);
    }

    /**
     * Creates a new ProductInstancesRequest for the specified parameters.
     *
     * @param productCode the product code
     * @param category the product configuration
     * @param limit the maximum number of instances requested
     * @param maxHoursToForecastTime the max hours to forecast time passed to the ProductInstanceParser
     */
    public ProductInstancesRequest(String productCode, String category, int limit, int maxHoursToForecastTime) {

        // The limit is both sent to the server and given to the parser, which may trim the result
        // too.
        super("meta/tiles/product-instances/" + productCode + "/" + category, buildParameters(limit));

        parser = new ProductInstanceParser(maxHoursToForecastTime, limit);
        operation = new JSONArrayOperation();
    }

    /**
     * Executes the ProductInstancesRequest and calls the given callback with the response.
     *
     * @param callback the callback
     */
    public void executeAsync(final APICallback<ProductInstanceArray> callback) {

        Preconditions.checkNotNull(callback, "callback cannot be null");

        operation.executeAsync(getUrl(), new APICallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {

                handleResponse(callback, result);
            }

            @Override
            public void onError(Error err) {

                handleError(callback, err);
            }
        });
    }

    @Override
    public void onCancel() {

        operation.cancel();
    }

    private void handleResponse(APICallback<ProductInstanceArray> productCallback,
                                JSONArray result) {

        APIList instances = parser.parse(result);

        // An empty list is reported as an error, the same as a null one, so success always carries
        // at least one instance.
        if (instances == null || instances.isEmpty()) {
            handleError(productCallback, new Error("Parser return null or empty array"));
        } else {
            // This cast relies on ProductInstanceParser returning a ProductInstanceArray.
            handleResult(productCallback, (ProductInstanceArray) instances);
        }
    }

    private static APIParameters buildParameters(int limit) {

        // Zero means no limit; any other value, even a negative one, is sent as is.
        if (limit == 0) {
            return new APIParameters();
        }

        return new APIParameters("limit", String.valueOf(limit));
    }
}
