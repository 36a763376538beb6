package de.zenrotec.smarttv.model;

/**
 * Standby POJO
 */
public final class Standby {

    /**
     * Standby state
     */
    public String inStandby;
}
