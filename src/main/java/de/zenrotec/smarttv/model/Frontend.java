package de.zenrotec.smarttv.model;

/**
 * Frontend POJO
 */
public final class Frontend {
    /**
     * Frontend name
     */
    public String name;

    /**
     * Frontend model
     */
    public String model;
}
