package com.ibm.eventstreams.connect.connectivitypacksource.enums;

/**
 * The various object event types
 *
 */
public enum EventType {
    /**
     * Declaration order fixes each constant's ordinal(), so keep the order when adding constants.
     */
    CREATEDORUPDATED_POLLER,
    CREATED_POLLER,
    UPDATED_POLLER,
    CREATED,
    UPDATED,
    DELETED;
}
