/*
 * Serializable triple of id, key id and string value.
 */
package com.cyvetix.data;

import java.io.Serializable;

/**
 * DatumValueHolderList
 */

public class DatumValueHolder implements Serializable {

    public String id;
    public String keyId;
    public String value;
}
