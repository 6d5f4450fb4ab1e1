/*
 * Holds why a subscription's websocket closed: a close code as text and a message. The static
 * factory fills both fields in one call.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Why a subscription's websocket closed. */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CloseReason {

    private String code;
    private String message;

    /**
     * Both values are stored exactly as given, with null allowed.
     */
    public static CloseReason from(final String code, final String message) {
        CloseReason closeReason = new CloseReason();
        closeReason.setCode(code);
        closeReason.setMessage(message);
        return closeReason;
    }

}
