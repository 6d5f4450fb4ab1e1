package com.ibm.eventstreams.connect.connectivitypacksource.enums;

/**
 * Two authentication modes, each described on its constant below.
 */
public enum AuthType {
    /**
     * Connection using oAuth2 basic credentials
     */
    OAUTH2_PASSWORD,

    /**
     * Connection using basic credentials
     */
    BASIC_OAUTH,
}
