package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error;

import java.util.List;

import lombok.Data;

/**
 * An error reply of the connectivity-pack API: {"errors": [...]}.
 */
@Data
public class CSErrorResponse {
    private List<CSApiError> errors;
}
