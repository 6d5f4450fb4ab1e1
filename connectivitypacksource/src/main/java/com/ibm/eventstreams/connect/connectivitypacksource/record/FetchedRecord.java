package com.ibm.eventstreams.connect.connectivitypacksource.record;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The fetched record from third party application
 */
public class FetchedRecord {
    /**
     * The position is stored exactly as given and never inspected here.
     */
    private Object position;
    private JsonNode data;

    /**
     * @return the data value
     */
    public JsonNode getData() {
        return data;
    }

    /**
     * @return the position value
     */
    public Object getPosition() {
        return position;
    }

    /**
     * Util function to create the stream record
     * @param data The data from the stream
     * @param position The position of the stream
     * @return The stream record abstraction
     */
    public static FetchedRecord from(JsonNode data, Object position) {
        // Fields are assigned directly, so the data node is held by reference.
        FetchedRecord streamRecord = new FetchedRecord();
        streamRecord.position = position;
        streamRecord.data = data;
        return streamRecord;
    }
}
