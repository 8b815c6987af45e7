/*
 * Relays an id, call and key triple from any caller to a single registered listener through a
 * lazily created shared instance.
 */
package com.cyvetix.utility;

public class DynamicDataSetter {

    public DynamicData dynamicData;

    public static DynamicDataSetter dynamicDataSetter;

    public static DynamicDataSetter getInstance() {
        if (dynamicDataSetter == null) {
            dynamicDataSetter = new DynamicDataSetter();
        }
        return dynamicDataSetter;
    }

    public void setDynamicData(String id, String call, String key) {

        //receive data here

        if (dynamicData != null) {
            // Data sent while no listener is registered is dropped, not queued.
            dynamicData.getDynamicData(id, call, key);
        }
    }

    /**
     * Only one listener is held, and registering a new one replaces the previous one.
     */
    public void setOnDataChangedListener(DynamicData dynamicData) {
        this.dynamicData = dynamicData;
    }


    public interface DynamicData {
        void getDynamicData(String id, String call, String key);
    }
}
