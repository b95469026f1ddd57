package com.bradanor.velocityweather.Core.Client;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HostsControllerTest {

    @Test
    public void firstRequestGoesToTheFirstHostThenInTurn() {
        HostsController hosts = new HostsController(Arrays.asList("a", "b", "c"));
        assertEquals("a", hosts.get());
        assertEquals("b", hosts.get());
        assertEquals("c", hosts.get());
        assertEquals("a", hosts.get());

        hosts.set(Arrays.asList("d"));
        assertEquals("d", hosts.get());
    }
}
