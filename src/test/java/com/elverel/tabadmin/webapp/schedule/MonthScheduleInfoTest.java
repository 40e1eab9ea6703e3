/*
 * Checks the cron expression a monthly schedule produces and the range check on its days of the
 * month.
 */
package com.elverel.tabadmin.webapp.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.webapp.exceptions.RestException;

import org.junit.jupiter.api.Test;

class MonthScheduleInfoTest
{
    @Test
    void daysMustBeBetweenOneAndThirtyOne() throws Exception
    {
        // At hour 2 and minute 30 on days 1 and 31, the Quartz-style fields are: second 0, minute
        // 30, hour 2, days "1,31", every month, and "?" for the day of the week.
        assertEquals("0 30 2 1,31 * ?", new MonthScheduleInfo(2, 30, ImmutableSet.of(1, 31)).toCronExp());

        assertThrows(RestException.class, () -> new MonthScheduleInfo(2, 30, ImmutableSet.of(0)));
        assertThrows(RestException.class, () -> new MonthScheduleInfo(2, 30, ImmutableSet.of(32)));
        // An empty set of days is refused, just like out-of-range days 0 and 32.
        assertThrows(RestException.class, () -> new MonthScheduleInfo(2, 30, ImmutableSet.of()));
    }
}
