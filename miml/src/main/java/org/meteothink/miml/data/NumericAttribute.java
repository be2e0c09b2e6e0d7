package org.meteothink.miml.data;

import smile.data.type.DataTypes;
import smile.data.type.StructField;

/**
 * A numeric attribute: a named field of double values.
 */
public class NumericAttribute extends StructField {

    public NumericAttribute(String name) {
        super(name, DataTypes.DoubleType);
    }
}
