/*
 * Serializable list of id, key and value holders, created empty for direct appending.
 */
package com.cyvetix.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Datum Value List
 */

public class DatumListData implements Serializable {

    public ArrayList<DatumValueHolder> valueHolderList;

    public DatumListData(){

        valueHolderList = new ArrayList<>();
    }
}
