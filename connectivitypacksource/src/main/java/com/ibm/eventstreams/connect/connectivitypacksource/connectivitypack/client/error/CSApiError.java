package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error;

import lombok.Data;

/**
 * One error that the connectivity-pack API reports.
 */
@Data
public class CSApiError {
    private String code;
    private String message;
}
