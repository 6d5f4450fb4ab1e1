package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.messages;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** One message read from the websocket: its type, its payload and its stream position. */
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MessageEnvelope {

    private String type;
    private JsonNode data;
    private Object streamPosition;

}
