package de.zenrotec.smarttv.model;

import java.util.Date;

/**
 * Represents an EPG event
 */
public final class EpgEvent {
    /**
     * Id of the event
     */
    public String eventId;

    /**
     * Start time of the event
     */
    public Date startTime;

    /**
     * Current time of the event
     */
    public String currentTime;

    /**
     * Duration of the event
     */
    public int durationSeconds = 0;

    /**
     * Title of the event
     */
    public String title;

    /**
     * Description of the event
     */
    public String description;

    /**
     * Extended description of the event
     */
    public String descriptionExtended;

    /**
     * Service reference of the event
     */
    public String serviceReference;

    /**
     * Service name of the event
     */
    public String serviceName;

    /**
     * Parental rating
     */
    private String parentalRating = "";

    /**
     * Recording state
     */
    private String recordingState = "0";

    /**
     * Timer state
     */
    private String timerState = "0";

    /**
     * Timer priority
     **/
    private String priority = "3";

    /**
     * Timer repeat type
     **/
    private String repeatType = "0";

    /**
     * After event type
     */
    private String afterEventType = "0";

    /**
     * Defines whether a timer is set for that event
     */
    private boolean isTimerSet = false;

    /**
     * Defines whether the user should be notified
     */
    private boolean isNotified = false;

    /**
     * Defines whether the event is just a marker
     */
    public boolean isMarker = false;

    /**
     * Defines whether the timer is recurring
     */
    private boolean isRecurring = false;

    /**
     * Defines whether the event is protected
     */
    private boolean isProtected = false;

    /**
     * Defines whether the timer is pending
     */
    private boolean isPending = false;

    /**
     * Defines whether the timer is active
     */
    private boolean isActive = false;

    /**
     * Defines whether the timer is enabled
     */
    private boolean isEnabled = false;

    /**
     * Reminder time
     */
    private Date reminderTime = null;

    /**
     * End date time
     */
    private Date endTime;

    /**
     * Linked event
     */
    public EpgEvent linkedEvent;

    /**
     * Update the end time
     */
    public void updateEndTime() {
        // Runs after both start and duration are parsed, so the end time comes out the same
        // whichever arrives last. Nothing happens while the start is still unknown.
        if (startTime != null && durationSeconds >= 0)
            endTime = org.apache.commons.lang3.time.DateUtils.addMinutes(startTime, durationSeconds / 60);
    }
}
