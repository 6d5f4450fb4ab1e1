package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** The bindings the websocket sends first: they name this client to the subscription request. */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Bindings {

    private Metadata metadata;

}
