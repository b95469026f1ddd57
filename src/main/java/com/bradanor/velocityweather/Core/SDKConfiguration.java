/*
 * Holds process-wide SDK settings in static fields: the shared access key and secret, the API and
 * maps host lists, the unit system, and the single APIClient and host controllers built from them.
 * Setters keep each pair in step. They store the new value in its field and push it into the
 * matching APIClient or HostsController, so callers of getAPIClient and of the host controllers
 * see the change.
 */
package com.bradanor.velocityweather.Core;

import com.bradanor.velocityweather.Core.Client.APIClient;
import com.bradanor.velocityweather.Core.Client.Credential;
import com.bradanor.velocityweather.Core.Client.HostsController;
import com.bradanor.velocityweather.Core.Client.IAPIClient;
import com.bradanor.velocityweather.Core.Client.IHostsController;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.Arrays;
import java.util.List;

public class SDKConfiguration
{
    private static String sharedAccessKey = "";
    private static String sharedAccessKeySecret = "";

    /**
     * These default lists must be declared before the controllers below, because static
     * initializers run in textual order and the controllers would otherwise receive null.
     */
    private static List<String> apiHosts = Arrays.asList("https://cdn.velocityweather.com/v1/");
    private static List<String> mapsHosts = Arrays.asList("https://maps.velocityweather.com/v1/");

    /**
     * The one APIClient shared by every caller of getAPIClient. Its key and secret are set through
     * setSharedAccessKeyAndSecret.
     */
    private static APIClient apiClient = new APIClient(new Credential());
    private static IHostsController apiHostController = new HostsController(apiHosts);
    private static IHostsController mapsHostController = new HostsController(mapsHosts);

    public static Measurement measurementSystem = Measurement.Imperial;

    private SDKConfiguration()
    {

    }

    public static IAPIClient getAPIClient()
    {
        return apiClient;
    }

    public static IHostsController getAPIHostController()
    {
        return apiHostController;
    }

    public static List<String> getAPIHosts()
    {
        return apiHosts;
    }

    public static IHostsController getMapsHostController()
    {
        return mapsHostController;
    }

    public static List<String> getMapsHosts()
    {
        return mapsHosts;
    }

    public static String getSharedAccessKey()
    {
        return sharedAccessKey;
    }

    public static String getSharedAccessKeySecret()
    {
        return sharedAccessKeySecret;
    }

    public static void setAPIHost(String host)
    {
        Preconditions.checkNotNull(host, "hosts cannot be null or empty");
        // Only null is checked here; setAPIHosts then checks the one-element list.
        setAPIHosts(Arrays.asList(host));
    }

    public static void setAPIHosts(List<String> hosts)
    {
        Preconditions.checkNotNullOrEmpty(hosts, "hosts cannot be null or empty");
        // The caller's list is kept by reference for getAPIHosts, while HostsController copies its
        // entries. Later changes to that list therefore show up in getAPIHosts but not in the
        // controller.
        SDKConfiguration.apiHosts = hosts;
        apiHostController.set(hosts);
    }

    public static void setMapsHost(String host)
    {
        Preconditions.checkNotNullOrEmpty(host, "hosts cannot be null or empty");
        setMapsHosts(Arrays.asList(host));
    }

    public static void setMapsHosts(List<String> hosts)
    {
        Preconditions.checkNotNullOrEmpty(hosts, "hosts cannot be null or empty");
        SDKConfiguration.mapsHosts = hosts;
        mapsHostController.set(hosts);
    }

    public static void setSharedAccessKeyAndSecret(String sharedAccessKey, String sharedAccessKeySecret)
    {
        Preconditions.checkNotEmpty(sharedAccessKey, "shared access key can't be empty");
        Preconditions.checkNotEmpty(sharedAccessKeySecret, "shared access key secret can't be empty");

        SDKConfiguration.sharedAccessKey = sharedAccessKey;
        SDKConfiguration.sharedAccessKeySecret = sharedAccessKeySecret;
        // Passing the pair to the client makes signURL attempt signing for later URLs.
        apiClient.setKeyAndSecret(sharedAccessKey, sharedAccessKeySecret);
    }

    public static String getVersionName()
    {
        return "master-Undefined version name-release";
    }

    public enum Measurement
    {
        Imperial(0),
        Metric(1);

        private final int code;

        Measurement(int code)
        {
            this.code = code;
        }

        public int value() { return this.code; }
    }
}
