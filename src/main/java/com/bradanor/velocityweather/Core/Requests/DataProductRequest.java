package com.bradanor.velocityweather.Core.Requests;

import com.bradanor.velocityweather.Core.APIParameters;
import com.bradanor.velocityweather.Core.Client.IHostsController;
import com.bradanor.velocityweather.Core.Client.Operations.DataOperation;

/**
 * A child class of ProductRequest that is meant for data requests (using operation = DataOperation).
 */
public abstract class DataProductRequest extends ProductRequest {

    /**
     * Each request owns one operation, so cancel can always reach the fetch that this request
     * started.
     */
    private DataOperation operation;

    /**
     * Instantiates the DataProductRequest according to the given parameters.
     *
     * @param hostsController the implementation of IHostsController responsible for providing the hostname
     * @param path            the path for the url request
     * @param parameters      the APIParameters of the request (can be null)
     */
    public DataProductRequest(IHostsController hostsController,
                              String path, APIParameters parameters) {

        super(hostsController, path, parameters);

        operation = new DataOperation();
    }

    /**
     * Execute synchronously the ProductRequest and returns the raw data.
     *
     * @return the API raw response
     */
    public byte[] executeSync() {

        // Blocks the calling thread until the raw bytes arrive, so it must not be called on the
        // main thread.
        return operation.executeSync(getUrl());
    }

    @Override
    public void onCancel() {

        // Stops the running operation; the canceled flag in ProductRequest also suppresses any
        // later callbacks.
        operation.cancel();
    }
}
