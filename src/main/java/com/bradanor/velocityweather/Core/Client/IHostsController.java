package com.bradanor.velocityweather.Core.Client;

import java.util.List;

/**
 * Picks the host for each request so load spreads across several hosts.
 */
public interface IHostsController
{
    /**
     * Returns the hostname of choice.
     *
     * For implementations with more than one hostname specified, subsequent calls to
     * <code>get</code> will return different hostnames between calls.
     *
     * @return hostname
     */
    String get();

    /**
     * Sets the hostnames to be used by the SDK.
     * @param hosts one or more hostnames
     */
    void set(List<String> hosts);
}
