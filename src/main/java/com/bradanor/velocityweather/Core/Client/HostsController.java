package com.bradanor.velocityweather.Core.Client;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out hosts in rotation; callers share one instance per host list.
 */
public class HostsController implements IHostsController
{
    /**
     * CopyOnWriteArrayList plus synchronized get/set means get never sees the list half-replaced
     * during set.
     */
    List<String> hosts = new CopyOnWriteArrayList<>();
    private int currentIndex = 0;

    public HostsController(List<String> hosts)
    {
        Preconditions.checkNotNullOrEmpty(hosts, "hosts cannot be null or empty");
        this.hosts.addAll(hosts);
    }

    /**
     * Return a different hostname as subsequent calls are made.
     * <p>
     *     With a single hostname available, get() will return that hostname on each call.
     *
     * @return hostname
     */
    public synchronized String get()
    {
        // With several hosts the index moves before reading, so [a, b, c] yields b, c, a, b and so
        // on.
        if (hosts.size() == 1)
        {
            return hosts.get(0);
        }
        else
        {
            currentIndex++;
            if(currentIndex >= hosts.size())
            {
                currentIndex = 0;
            }
            return hosts.get(currentIndex);
        }
    }

    /**
     * Set the hostname or hostnames to be used by the SDK
     * @param hosts one or more hostnames
     */
    public synchronized void set(List<String> hosts)
    {
        // The index is not reset, so after a shorter list is set the next get wraps to index 0.
        Preconditions.checkNotNullOrEmpty(hosts, "hosts cannot be null or empty");
        this.hosts.clear();
        this.hosts.addAll(hosts);
    }
}
