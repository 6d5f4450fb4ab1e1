package com.ibm.eventstreams.connect.connectivitypacksource.enums;

/**
 * The set of supported connectors
 */
public enum Connector {
    /**
     * Salesforce is the only connector constant defined here.
     */
    SALESFORCE;
}
