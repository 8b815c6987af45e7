package com.cyvetix.data;

import java.util.ArrayList;

/**
 * Filter Data holder, that helps in holding the value of selected filter by client.
 */

public class FilterKeyData {

    public String key;
    public ArrayList<String> id;

}
