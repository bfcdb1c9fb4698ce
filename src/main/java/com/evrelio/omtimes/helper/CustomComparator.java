/*
 * Reports whether the first issue's date falls strictly before the second's.
 */
package com.evrelio.omtimes.helper;

import com.evrelio.omtimes.content.Issue;

public class CustomComparator {
    public boolean compare(Issue object1, Issue object2) {
        return object1.date.before(object2.date);
    }
}
