/*
 * Names the subscription a listener callback concerns, by its id and its object.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.subscription;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** The subscription that a listener callback concerns. */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SubscriptionContext {

    private String id;
    private String object;

}
