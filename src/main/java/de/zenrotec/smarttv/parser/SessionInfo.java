package de.zenrotec.smarttv.parser;

/**
 * Session info POJO
 */
public final class SessionInfo {
    /**
     * Session id
     */
    public String sessionId;
}
