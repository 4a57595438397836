/*
 * Contract for objects that write themselves into a Serializer tree.
 */
package com.obrovio.pbike.util.xmlserializer;

import java.util.ArrayList;

public interface ISerializable {

    void serialize(Serializer s, boolean newDataSet);

    void deserialize(ArrayList<SerializedNode> properties);
}
