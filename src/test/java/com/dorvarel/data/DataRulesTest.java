/*
 * Checks the plain-Java rules of the data models and helpers without a device. Data.transform and
 * Profile turn lenient server JSON (unquoted keys, single quotes) into nested model objects. Query
 * builds the search text that the filters produce. TimePeriodUtility and CronUtility decide
 * whether a queue's cron-plus-hours periods cover an instant in GMT+8, and
 * Ticket.filterActiveTicket picks the tickets that still count. Each test builds its own inputs
 * and shares no state with the others; the time-based tests derive their instants from the current
 * clock, so they hold on any day.
 */
package com.dorvarel.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvarel.filter.Feature;
import com.dorvarel.filter.Query;
import com.dorvarel.period.CronExpression;
import com.dorvarel.period.CronUtility;
import com.dorvarel.util.TimePeriodUtility;
import com.elvovia.base.data.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The model rules the queue, booking, search and profile jobs rest on (plain JUnit). */
public class DataRulesTest {

    @Test
    public void modelsReadTheServersJson() throws Exception {
        // Data.transform maps a JSONObject onto the given model class, filling nested objects
        // (brand, location, meta, images) and the string arrays; org.json accepts the unquoted
        // keys and single-quoted strings used here.
        Store store = Data.transform(Store.class, new JSONObject("{id:1011, name:'Causeway Bay', distance:850,"
                + " brand:{id:101, name:'Jade Garden'}, features:['queuing','preorder'], tags:['parking'], payments:['visa'],"
                + " location:{region:'Causeway Bay', regionCode:'HK-CWB', phone:'27300202', latitude:22.28, longitude:114.18},"
                + " meta:{queueTickets:5, queuePrefix:'A'}, images:{logo:{url:'http://img.example/s.png'}}}"));
        assertEquals("Jade Garden", store.getBrand().getName());
        // hasFeature is looked up in the features array: 'queuing' is listed and 'booking' is not,
        // so a missing feature reports false rather than failing.
        assertTrue(store.hasFeature("queuing") && !store.hasFeature("booking"));
        assertEquals("HK-CWB", store.getLocation().getRegionCode());
        assertEquals(5, store.getMeta().getQueueTickets());
        // getImage finds an image by its key under images, here 'logo'.
        assertEquals("http://img.example/s.png", store.getImage("logo").getUrl());

        // A ticket carries nested member and store objects as well as the flat memberId; the
        // checks below tie the flat id to the nested member's pId.
        Ticket ticket = Data.transform(Ticket.class, new JSONObject("{id:'T9', queueId:'1011-B', seq:12, seat:4, status:'waiting',"
                + " create:1700000000000, qrcode:'Q-T9', memberId:2001, member:{id:2001, pId:2001, firstName:'Tai Man'},"
                + " store:{id:1011, name:'Causeway Bay'}, meta:{queueCurrent:9, queuePrefix:'B', queueRange:1000}}"));
        assertEquals(12, ticket.getSeq());
        assertEquals(ticket.getMemberId(), ticket.getMember().getPId());
        assertEquals(1000, ticket.getMeta().getQueueRange());
        assertEquals("Causeway Bay", ticket.getStore().getName());

        // Given a JSONArray, Data.transform returns a List of the model, one per element in array
        // order; the second booking holds only id and status.
        List<Reservation> bookings = Data.transform(Reservation.class, new JSONArray("[{id:'R1', number:'B-0042', memberId:2001,"
                + " seat:6, start:1700470800000, customer:'Tai Man,Chan', phone:'91234567', status:'rejected', reject:'Kitchen closed',"
                + " store:{id:1012, location:{phone:'27300203'}}}, {id:'R2', status:'cancelled'}]"));
        // isRejected is true only for status 'rejected': the second booking is 'cancelled' and
        // reports false.
        assertTrue(bookings.get(0).isRejected());
        assertEquals("Kitchen closed", bookings.get(0).getReject());
        assertEquals("27300203", bookings.get(0).getStore().getLocation().getPhone());
        assertFalse(bookings.get(1).isRejected());
        // The day's bookable party sizes run from 1 to 12, and the slot list holds the start times
        // still open.
        ReservationList day = Data.transform(ReservationList.class, new JSONObject("{min:1, max:12, duration:90,"
                + " dates:[1700409600000], availableSlots:[{start:1700470800000}, {start:1700474400000}]}"));
        assertEquals(Long.valueOf(1700409600000L), day.getDates().get(0));
        // Worked case: the second slot starts at 1700474400000; 30 seconds later, with 12 guests
        // (the max), the time still counts as that slot.
        assertTrue(day.hasAvailableSlot(12, new Date(1700474400000L + 30000)));
        // 13 guests is over the max of 12, so even an exact slot start is refused.
        assertFalse(day.hasAvailableSlot(13, new Date(1700474400000L)));
        // 1700472600000 is 30 minutes after the first slot start and 30 before the second, so no
        // slot matches, even for 2 guests.
        assertFalse(day.hasAvailableSlot(2, new Date(1700472600000L)));

        // Profile is built straight from its JSON instead of through Data.transform; the crm keys
        // keep the server's capitalised names.
        Profile me = new Profile(new JSONObject("{id:2001, pId:2001, phone:'91234567', firstName:'Tai Man', lastName:'Chan',"
                + " avatarUrl:'http://img.example/a.png', crm:{FamilyName:'Chan', LotteryBalance:3, WithPassword:'Y'},"
                + " meta:{ticketCount:2, reservationCount:1, orderCount:0, rewardPools:[{poolID:'P1', poolName:'Summer', draw5:'y'}]},"
                + " bookmarks:[{contentId:'1011', type:'Store', favorite:true, store:{id:1011, brand:{id:101}}}],"
                + " messages:[{id:'M1', title:'Your table', delivery:1700000000000, action:{action:'ticket', ticketId:'T9'}}],"
                + " memberships:[{brandId:101, points:30, offers:[{id:'OF1'}]}]}"));
        assertEquals("Chan", me.getCrm().getFamilyName());
        assertEquals(3, me.getCrm().getLotteryBalance());
        // WithPassword arrives as the string 'Y' and reads back as true.
        assertTrue(me.getCrm().isWithPassword());
        assertEquals(2, me.getMeta().getTicketCount());
        // Reward pools, bookmarks, messages and memberships are lists of nested models, each
        // reached by index in server order.
        assertEquals("P1", me.getMeta().getRewardPools().get(0).getPoolID());
        assertEquals(101, me.getBookmarks().get(0).getStore().getBrand().getId());
        assertEquals("T9", me.getMessages().get(0).getAction().getTicketId());
        assertEquals("OF1", me.getMemberships().get(0).getOffers().get(0).getId());
    }

    @Test
    public void searchTextJoinsFeaturesWordsCuisinesTagsPriceAndBrand() {
        // A new Query renders to an empty string, not null, and counts as empty.
        Query q = new Query();
        assertEquals("", q.getQueryText());
        assertTrue(q.isEmpty());
        q.addFeature(Feature.queuing);
        // Feature.reservation is written as 'booking' in the text.
        q.addFeature(Feature.reservation);
        // Adding 'queuing' again in its string form does not repeat it in the feature list.
        q.addFeature("queuing");
        // Keywords and the saved query are joined by OR, with the saved query last.
        q.addKeyword("sushi");
        q.addKeyword("ramen");
        q.setSavedQuery("omakase");
        // Cuisine codes form one group joined by OR and tags another joined by AND; the two groups
        // are joined by AND inside a single tag:(...) clause.
        q.setSelectedCuisineCodes(new ArrayList<CharSequence>(Arrays.asList("japanese", "thai")));
        q.addTag("parking");
        q.addTag("wifi");
        // The spending range is written as price1>min and price2<=max, so 100 and 300 give
        // price1>100 price2<=300.
        q.getSpendingFilter().setMin(100);
        q.getSpendingFilter().setMax(300);
        q.setBrandId(101);
        assertEquals("feature:(queuing OR booking) sushi OR ramen OR omakase tag:((japanese OR thai) AND (parking AND wifi))"
                + " price1>100 price2<=300 brandId:101", q.getQueryText());
        assertEquals("omakase", q.getQuery());
        // With several features and other terms set, the query is not filtered by queuing alone.
        assertFalse(q.isOnlyFeatureFiltered(Feature.queuing));

        q.clear();
        // The spending filter has its own clear(), called here besides the query's.
        q.getSpendingFilter().clear();
        q.addTag("parking");
        // A lone tag with no cuisines still gets both levels of parentheses: tag:((parking)).
        assertEquals("tag:((parking))", q.getQueryText());
        // Clearing the list that getTags() returns removes the tag from the text, as the next
        // check shows.
        q.getTags().clear();
        q.addFeature(Feature.preOrder);
        assertEquals("feature:(preorder)", q.getQueryText());
        // With only preorder set, isOnlyFeatureFiltered is true for that feature.
        assertTrue(q.isOnlyFeatureFiltered(Feature.preOrder));
        // After clear() the saved query reads back as null, not as the empty string.
        assertNull(q.getQuery());
    }

    @Test
    public void queueIsOpenByItsPeriodsInHongKongTime() throws Exception {
        // A fixed GMT+8 offset, so no daylight-saving shift can move the hour under test.
        TimeZone hk = TimeZone.getTimeZone("GMT+8:00");
        // 07:30 today in Hong Kong, which is still the day before in UTC
        Calendar c = Calendar.getInstance(hk);
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        long at = c.getTimeInMillis();
        // Weekday names in upper-case English abbreviations (SUN to SAT), the form the cron
        // weekday field takes.
        String today = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US).toUpperCase(Locale.US);
        // Stepping back one day gives the weekday that UTC still shows at 07:30 in Hong Kong, so
        // the asserts below prove that the Hong Kong weekday is the one used.
        c.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US).toUpperCase(Locale.US);

        // No periods, whether null or empty, means always open.
        assertTrue(TimePeriodUtility.isActiveDuration((List<String>) null, at));
        assertTrue(TimePeriodUtility.isActiveDuration(Collections.<String>emptyList(), at));
        // Each entry is a six-field cron (seconds, minutes, hours, day of month, month, weekday),
        // then ' :: ' and an HH:MM - HH:MM window; 07:30 on today's weekday falls within 07:00 -
        // 08:00.
        assertTrue(TimePeriodUtility.isActiveDuration(Arrays.asList("* * * ? * " + today + " :: 07:00 - 08:00"), at));
        assertFalse(TimePeriodUtility.isActiveDuration(Arrays.asList("* * * ? * " + yesterday + " :: 07:00 - 08:00"), at));
        // The hour field 11-14 excludes hour 7 even though the window includes 07:30: both the
        // cron and the window must match.
        assertFalse(TimePeriodUtility.isActiveDuration(Arrays.asList("* * 11-14 ? * * :: 07:00 - 08:00"), at));
        // Every weekday and hour match, but 07:30 lies outside 11:30 - 14:30.
        assertFalse(TimePeriodUtility.isActiveDuration(Arrays.asList("* * * ? * * :: 11:30 - 14:30"), at));
        // An unknown weekday name yields closed rather than an exception.
        assertFalse(TimePeriodUtility.isActiveDuration(Arrays.asList("* * * ? * NOSUCHDAY :: 07:00 - 08:00"), at));
        // One matching period is enough: the second one covers hours 6-9 on every weekday with the
        // window 06:00 - 09:59.
        assertTrue(TimePeriodUtility.isActiveDuration(Arrays.asList("* * * ? * * :: 11:30 - 14:30",
                "* * 6-9 ? * SUN-SAT :: 06:00 - 09:59"), at));
        // Only the time windows are kept, joined by ', ' in list order; the cron parts are
        // dropped.
        assertEquals("11:30 - 14:30, 18:00 - 22:00", TimePeriodUtility.getReadableTimeRanges(
                Arrays.asList("* * * ? * * :: 11:30 - 14:30", "* * * ? * * :: 18:00 - 22:00")));

        // day ranges may wrap over the week's end; the hours and days read back from an expression
        CronExpression weekend = new CronExpression("0 0 12 ? * FRI-MON");
        // Without the zone the expression would read instants in the JVM default zone, and noon in
        // Hong Kong could fall on another hour.
        weekend.setTimeZone(hk);
        assertTrue(weekend.isSatisfiedBy(new Date(1700366400000L))); // Sun 2023-11-19 12:00 HKT
        assertFalse(weekend.isSatisfiedBy(new Date(1700539200000L))); // Tue 2023-11-21 12:00 HKT
        // Index 0 of the weekday array is Sunday, so indexes 1 and 5 give MON,FRI, and hours 9 and
        // 17 become the range 9-17.
        String built = CronUtility.buildCronExpression(9, 17, new boolean[]{false, true, false, false, false, true, false});
        assertEquals("* * 9-17 ? * MON,FRI", built);
        // Parsing the built expression gives back the same weekday flags and hour bounds.
        assertArrayEquals(new boolean[]{false, true, false, false, false, true, false}, CronUtility.getCronWeekdays(built));
        assertEquals(9, CronUtility.getCronStartHour(built));
        assertEquals(17, CronUtility.getCronEndHour(built));
        // A wildcard hour field reads back as the last hour of the day, 23.
        assertEquals(23, CronUtility.getCronEndHour("* * * ? * *"));
        // When the weekday field is '?' and a day of month is set instead, no weekday is marked.
        assertArrayEquals(new boolean[7], CronUtility.getCronWeekdays("* * * 1 * ?"));
    }

    @Test
    public void activeTicketsAreTheUncancelledOnesOfTheLastEightHours() throws Exception {
        // Creation times are relative to now, so the eight-hour cut-off is tested the same way
        // whatever the clock reads.
        long now = System.currentTimeMillis(), hour = 3600000;
        List<Ticket> all = Data.transform(Ticket.class, new JSONArray("[{id:'a', status:'waiting', create:" + (now - hour) + "},"
                + " {id:'b', status:'cancelled', create:" + now + "}, {id:'c', status:'waiting', create:" + (now - 9 * hour) + "},"
                + " {id:'d', status:'called', create:" + (now - 7 * hour) + "}]"));
        // Kept: 'a' (1 hour old, waiting) and 'd' (7 hours old, called). Dropped: 'b', cancelled
        // though newest, and 'c', waiting but 9 hours old. Input order is preserved.
        List<Ticket> active = Ticket.filterActiveTicket(all);
        assertEquals(2, active.size());
        assertEquals("a", active.get(0).getId());
        assertEquals("d", active.get(1).getId());
        // A null list yields null, not an empty list.
        assertNull(Ticket.filterActiveTicket(null));
    }
}
