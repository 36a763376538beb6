package de.zenrotec.smarttv.model;

/**
 * HDD POJO
 */
public final class Hdd {

    /**
     * HDD model
     */
    public String model;
    /**
     * HDD capacity
     */
    public String capacity;
    /**
     * HDD free space
     */
    public String free;
}
