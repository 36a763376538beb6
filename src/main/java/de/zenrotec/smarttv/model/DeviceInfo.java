package de.zenrotec.smarttv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Device info POJO
 */
public final class DeviceInfo {

    public String enigmaVersion;

    public String imageVersion;

    public String webifVersion;

    public String fpVersion;

    public String deviceName;

    /**
     * List of frontends
     */
    public final List<Frontend> frontends;

    /**
     * List of interfaces
     */
    public final List<NetworkInterface2> interfaces;

    /**
     * List of hdds
     */
    public final List<Hdd> hdds;

    /**
     * Default constructor
     *
     */
    public DeviceInfo() {
        // The lists are created once and never replaced, so the parser can add entries while it
        // reads.
        frontends = new ArrayList<Frontend>();
        interfaces = new ArrayList<NetworkInterface2>();
        hdds = new ArrayList<Hdd>();
    }

    /**
     * Get the interfaces with a valid IP address
     *
     */
    public final List<NetworkInterface2> getValidInterfaces() {
        // A new list is returned on each call, so changing it leaves interfaces untouched.
        List<NetworkInterface2> validInterfaces = new ArrayList<NetworkInterface2>();

        for (NetworkInterface2 i : interfaces) {
            if (i.ip != null && !i.ip.equals("0.0.0.0"))
                validInterfaces.add(i);
        }
        return validInterfaces;
    }
}
