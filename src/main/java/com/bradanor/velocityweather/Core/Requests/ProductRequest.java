package com.bradanor.velocityweather.Core.Requests;

import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.APICallback;
import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.IAPIClient;
import com.bradanor.velocityweather.Core.Client.IHostsController;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * A class for encapsulating product requests.
 */
public abstract class ProductRequest {

    /**
     * The path of the URL
     */
    public final String path;

    /**
     * The chosen host passed by the IHostsController
     */
    public final String host;

    private IAPIClient apiClient;
    private APIParameters parameters;
    private boolean canceled = false;

    /**
     * Instantiates the ProductRequest according to the given parameters.
     *
     * @param hostsController the implementation of IHostsController responsible for providing the hostname
     * @param path            the path for the url request
     * @param parameters      the optional APIParameters of the request
     */
    public ProductRequest(IHostsController hostsController,
                          String path, APIParameters parameters) {

        Preconditions.checkNotNull(hostsController, "hostsController cannot be null");
        Preconditions.checkNotEmpty(path, "path cannot be empty");

        // The host is fixed when the request is built; later changes to the controller do not
        // affect this request.
        this.host = hostsController.get();
        this.path = path;
        // Parameters are never null, so getUrl and subclasses can use them without checking.
        this.parameters = (parameters == null ? new APIParameters() : parameters);
        this.apiClient = SDKConfiguration.getAPIClient();
    }

    /**
     * Cancels the request. This is best effort.
     */
    public void cancel() {

        // The flag is set before onCancel, so callbacks that race with the cancel are already
        // suppressed.
        this.canceled = true;

        onCancel();
    }

    /**
     * Returns the APIClient used in this ProductRequest.
     *
     * @return the APIClient
     */
    public IAPIClient getAPIClient() {

        return this.apiClient;
    }

    /**
     * Returns the APIParameters for this ProductRequest.
     *
     * @return the APIParameters of the request
     */
    public APIParameters getParameters() {

        return parameters;
    }

    /**
     * Returns the URL for this ProductRequest.
     *
     * @return the request URL.
     */
    protected String getUrl() {

        // The URL is signed again on every call, using the current client and parameters.
        return apiClient.signURL(host, path, parameters);
    }

    /**
     * Returns true if the request has been canceled or false otherwise.
     *
     * @return true if the request has been canceled or false otherwise
     */
    public boolean isCanceled() {

        return canceled;
    }

    protected void handleError(APICallback callback, Error err) {

        if (callback instanceof UIThreadAPICallback) {
            // Delivery to the UI thread checks canceled only when the post runs, so a cancel
            // before the post runs still suppresses it.
            new Handler(Looper.getMainLooper()).post(() -> deliverError(callback, err));
        } else {
            // Other callbacks run on the calling thread, and canceled is checked just before the
            // call.
            if (canceled) {
                return;
            }

            callback.onError(err);
        }
    }

    protected <T> void handleResult(APICallback<T> callback, T result) {

        if (callback instanceof UIThreadAPICallback) {
            new Handler(Looper.getMainLooper()).post(() -> deliverResult(callback, result));
        } else {
            if (canceled) {
                return;
            }

            callback.onResponse(result);
        }
    }

    private <T> void deliverResult(APICallback<T> callback, T result) {
        if (canceled) {
            return;
        }

        callback.onResponse(result);
    }

    private <T> void deliverError(APICallback<T> callback, Error err) {
        if (canceled) {
            return;
        }

        callback.onError(err);
    }

    public abstract void onCancel();

    /**
     * Sets the APIClient that allows performing requests.
     *
     * @param apiClient the APIClient to use
     */
    public void setAPIClient(IAPIClient apiClient) {

        Preconditions.checkNotNull(apiClient, "apiClient cannot be null");

        this.apiClient = apiClient;
    }

    /**
     * Sets the parameters for the request.
     *
     * @param parameters the APIParameters to be set
     */
    public void setParameters(APIParameters parameters) {

        Preconditions.checkNotNull(parameters, "parameters cannot be null");

        this.parameters = parameters;
    }

}
