package de.zenrotec.smarttv.model;

/**
 * Network interface POJO
 */
public final class NetworkInterface2 {

    /**
     * Interface name
     */
    public String name;

    /**
     * Interface MAC address
     */
    public String mac;

    /**
     * Interface IP address
     */
    public String ip;

    /**
     * DHCP status
     */
    public String dhcp;

    /**
     * Gateway address
     */
    public String gateway;

    /**
     * Netmask address
     */
    public String netmask;
}
