/*
 * Static check for any network interface that is up and isn't loopback. It lists interfaces
 * directly and needs no Context, so an interface that is up counts even if nothing can be reached
 * through it.
 */
package com.renvoria.rosommotaharika;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
            // No interface could be listed, so no network is assumed.
        }
        return false;
    }
}
