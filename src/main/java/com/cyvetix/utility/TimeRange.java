/*
 * Holds one slot's start and end as epoch milliseconds.
 */
package com.cyvetix.utility;

class TimeRange {
    public long start;
    public long end;
}
