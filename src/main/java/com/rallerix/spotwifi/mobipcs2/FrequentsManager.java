/*
 * Tracks how often and at what hours each nearby Wi-Fi access point is seen, decides from that
 * history which spots count as frequents, and reacts through spot statuses and a notification.
 * recordFrequents is the sampling step: each call adds one sighting to every spot in the scan,
 * both to its seenCount and to its per-day RateRecord, prunes records outside the window, drops
 * spots seen too little, then writes the changes in one updateSpots call. checkFrequents reads
 * that history through findFrequents and meetsFrequentCriteria. While not connected, it publishes
 * the SSIDs of qualifying visible spots and notifies; while connected, it moves in-range and
 * nearby spots to other statuses and cancels the notification. The count thresholds are derived
 * from intervalMs, and init lowers two of them for the rest of the instance's life.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class FrequentsManager
{
    private AppContext app = null;
    private Boolean allowFrequents = false;
    /**
     * The thresholds below divide by this value, so it must stay declared before them: field
     * initializers run in order, and a null Long here would throw on unboxing.
     */
    private Long intervalMs = 9 * 60000L;       //9 minutes
    private Long minHourlySlots = 3L;
    private Long minDistinctDays = 5L;
    private Long nearbyRangeMeters = 100L;
    private Integer frequentRssi = -65;
    private Integer minRssi = -65;
    private Integer windowDays = 30;
    /**
     * Durations become sighting counts at one per interval: 86400000/540000 = 160 plus 1 gives
     * 161. Likewise, 79200000 gives 147, 14400000 gives 27 and 1800000 gives 4, because integer
     * division drops the remainder before the +1.
     */
    private Long fullDayThreshold = 86400000L/intervalMs + 1;
    private Long partialDayThreshold = 79200000L/intervalMs + 1;
    private Long fourHourThreshold = 14400000L/intervalMs + 1;
    /**
     * Holds the same value as fourHourThreshold; meetsFrequentCriteria reads this one when the
     * in-range flag is set.
     */
    private Long fourHourCountThreshold = 14400000L/intervalMs + 1;
    private Long halfHourThreshold = 1800000L/intervalMs + 1;
    /**
     * Both this and the next field equal halfHourThreshold, but the three are read by different
     * checks, so changing one alters only its own check.
     */
    private Long halfHourSlotThreshold = 1800000L/intervalMs + 1;
    private Long halfHourSlotThresholdAllowed = 1800000L/intervalMs + 1;
    /**
     * Each checkFrequents run that finds frequents replaces this list with a fresh one rather than
     * appending to it.
     */
    private ArrayList frequentNames = new ArrayList();
    private Boolean autoFlush = false;


    public FrequentsManager(AppContext appMain)
    {
        app = appMain;
    }
    
    /**
     * Keeps the current value when nothing is stored under the key that setAllowFrequents writes.
     */
    public void loadPreferences()
    {
        allowFrequents = app.getPreferences().getBoolean("AllowFrequents", allowFrequents);
    }
    
    public Long getInterval()
    {
        return intervalMs;
    }

    public Boolean getAllowFrequents()
    {
        return allowFrequents;
    }

    /**
     * Resets every stored spot to status 0 and records once with the normal thresholds. It then
     * sets both day thresholds to 1 and records again, so a spot in the scan gains two sightings
     * and passes the seenCount test in meetsFrequentCriteria. No method here sets those thresholds
     * back, so later checks on this instance keep them at 1.
     */
    public void init()
    {
        resetStatus(app.getSpotStore().getSpots());
        
        recordFrequents();

        fullDayThreshold = 1L;
        partialDayThreshold = 1L;
        recordFrequents();
        checkFrequents();
    }
    
    public void setAllowFrequents(Boolean allowFrequentsIn)
    {
        allowFrequents = allowFrequentsIn;
        app.getPreferencesEditor().putBoolean("AllowFrequents", allowFrequents);
        app.savePreferences();
    }

    public void recordFrequents()
    {
        // When this app flag is set, nothing is recorded, pruned or removed.
        if (app.isFlagSet(262144L)) return;
        Long timeStampMs = AppContext.getTime();
        // The day index counts whole UTC days since the epoch, while weekDay and hour come from
        // the default time zone, so around local midnight the two can refer to different dates.
        Integer timeStampDays = ((int) (timeStampMs/86400000L));
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(timeStampMs));
        Integer weekDay = cal.get(Calendar.DAY_OF_WEEK);
        Integer hour = cal.get(Calendar.HOUR_OF_DAY);
        AppContext.log("Record frequents (time " + AppContext.formatTime(timeStampMs) + ", weekday " + weekDay.toString() + ", hour " + hour.toString() + ")");
        ArrayList scanResults = app.getWifiScanner().getScanResults(false, minRssi);
        // Iterates a shallow copy, so removeSpot calls in this loop do not disturb the iteration,
        // and the second loop still finds the status and stats of spots removed here.
        ArrayList spotList = (ArrayList)app.getSpotStore().getSpots().clone();
        ArrayList updateList = new ArrayList();
        boolean reject=false;
        for (RankedSpot spot : (ArrayList<RankedSpot>)spotList) 
        {
            reject=false;
            //Remove spots whose latest day record is outside the window
            if (spot.stats.dailyRecords.size() > 0)
            {
                RateRecord rateRec = (RateRecord)spot.stats.dailyRecords.get(spot.stats.dailyRecords.size()-1);
                // A latest record dated after today, or more than windowDays (30) days back,
                // removes the spot from the store; e.g. on day 20000, records from days 19970 to
                // 20000 are kept.
                if (rateRec.day > timeStampDays || rateRec.day < (timeStampDays-windowDays))
                {
                    app.getSpotStore().removeSpot(spot.bssid);
                    reject = true;
                }
            }
            // Removed spots with a status other than 0 or 2 stop here; removed spots with 0 or 2
            // still go through the range check below.
            if (reject && spot.status!=0 && spot.status!=2) continue;
            boolean inRange=false;
            for (NetworkEntry tmpRes : (ArrayList<NetworkEntry>)scanResults)
            {
                if (spot.bssid.equalsIgnoreCase(tmpRes.bssid))
                {
                    inRange=true;
                    break;
                }
            }
            // A stored spot missing from this scan is deleted when it has fewer than
            // halfHourThreshold (4) sightings in total; otherwise only a latest day record under 4
            // is dropped, and seenCount keeps its value.
            if (!inRange)
            {
                if (spot.stats.seenCount<halfHourThreshold) 
                {
                    //We haven't met the minimum seen time, remove without recording and keep going
                    app.getSpotStore().removeSpot(spot.bssid);
                }
                else 
                {
                    //Drop the latest day record if it was seen too briefly
                    if (spot.stats.dailyRecords.size()>0 && ((RateRecord)spot.stats.dailyRecords.get(spot.stats.dailyRecords.size()-1)).count < halfHourThreshold)
                    {
                        spot.stats.dailyRecords.remove(spot.stats.dailyRecords.size()-1);
                        updateList.add(spot);
                    }
                }
            }
        }

        for (NetworkEntry tmpRes : (ArrayList<NetworkEntry>)scanResults)
        {
            // Each scan result gets a fresh spot; a stored spot with the same BSSID, compared
            // ignoring case, lends its status and its stats object, so the counters keep
            // accumulating on the existing history.
            RankedSpot spot = app.getSpotStore().createSpot();
            spot.bssid = tmpRes.bssid;
            spot.ssid = tmpRes.ssid;
            spot.status = 0;
            spot.stats.seenCount = 0L;
            spot.capabilities = tmpRes.capabilities;
            spot.rssi = tmpRes.rssi;
            spot.frequency = tmpRes.frequency;

            // Position is overwritten with the current reading at every sighting, which the 100 m
            // nearby search in findFrequents later uses.
            spot.latitude = app.getGeoUtils().getLatitude();
            spot.longitude = app.getGeoUtils().getLongitude();
            spot.accuracy = app.getGeoUtils().getAccuracy();
            for (RankedSpot aSpot : (ArrayList<RankedSpot>)spotList)
            {
                if (aSpot.bssid.equalsIgnoreCase(tmpRes.bssid))
                {
                    spot.status = aSpot.status;
                    spot.stats = aSpot.stats;
                    break;
                }
            }
            // A spot not found in the store starts from 0, so its first sighting counts as 1.
            spot.stats.seenCount++;
            boolean updatedDayStats = false;
            if (spot.stats.dailyRecords.size() > 0)
            {
                //If already recorded for the day, increment counters
                RateRecord rateRec = (RateRecord)spot.stats.dailyRecords.get(spot.stats.dailyRecords.size()-1);
                if (rateRec.day.equals(timeStampDays))
                {
                    rateRec.count++;
                    // The buckets are tested in order, so hours 11 and 12 count as midday, 8 to 10
                    // and 13 to 17 as daytime, 18 to 20 as evening, and 21 to 7 as night; e.g.
                    // hour 12 goes to middayCount and hour 14 to daytimeCount.
                    if (hour >= 11 && hour < 13) rateRec.middayCount++;
                    else if (hour >= 8 && hour < 18) rateRec.daytimeCount++;
                    else if (hour >= 18 && hour < 21) rateRec.eveningCount++;
                    else rateRec.nightCount++;
                    updatedDayStats = true;
                }
            }
            
            if (!updatedDayStats)
            {
                //Start a new day entry
                RateRecord rateRec = app.getSpotStore().createRateRecord();
                rateRec.day = timeStampDays;
                rateRec.weekDay = weekDay;
                rateRec.count = 1L;
                if (hour >= 11 && hour < 13) rateRec.middayCount = 1L;
                else if (hour >= 8 && hour < 18) rateRec.daytimeCount = 1L;
                else if (hour >= 18 && hour < 21) rateRec.eveningCount = 1L;
                else rateRec.nightCount = 1L;
                // Records are appended in day order, which the pruning loop below relies on when
                // it stops at the first in-window record.
                spot.stats.dailyRecords.add(rateRec);
            }
            
            //Remove rate history outside the window
            while (spot.stats.dailyRecords.size() > 0)
            {
                // Removes from the front only; once the record at index 0 is inside the window,
                // the loop ends.
                RateRecord rateRec = (RateRecord)spot.stats.dailyRecords.get(0);
                if (rateRec.day > timeStampDays || rateRec.day < (timeStampDays-windowDays))
                {
                    spot.stats.dailyRecords.remove(0);
                }
                else
                {
                    break;
                }
            }
            updateList.add(spot);
        }
        if (updateList.size() > 0)
        {
            // Changes from both loops are written in one call; spots that were only removed above
            // are not in this list.
            app.getSpotStore().updateSpots(updateList);
        }
    }
    
    public void checkFrequents()
    {
        AppContext.log("Check frequents");
        ArrayList frequents;
        if (!app.getWifiScanner().isConnected())
        {
            frequents = findFrequents(false);
            if (frequents.size() > 0)
            {
                AppContext.log("Frequents available: " + app.getSpotStore().describeSpots(frequents, true));
                frequentNames = new ArrayList ();
                for (RankedSpot spot : (ArrayList<RankedSpot>)frequents) 
                {
                    frequentNames.add(spot.ssid);
                }
                // Names are published in the sorted order from findFrequents, most seen first;
                // notifyFrequentsUpdated shows the notification only when frequents are allowed.
                AppContext.setFrequentSsids((String[]) frequentNames.toArray(new String[frequentNames.size()]));
                notifyFrequentsUpdated();
            }
            else
            {
                // When no spot qualifies, any earlier notification is cancelled without refreshing
                // the controller.
                notifyUpdated(false);
            }
            return;
        }
        frequents = findFrequents(true);
        if (frequents.size() > 0)
        {
            AppContext.log("Inactivate available frequents in range");
            // The order matters: status-0 spots become 1 first; then, among status-2 spots, those
            // named like the connected SSID become 3 and the rest become 1. E.g. spots with status
            // 0, 2 (SSID A) and 2 (SSID B), connected to A, end as 1, 3 and 1.
            markInactive(frequents);
            markStatusForSsid(frequents, app.getWifiScanner().getConnectedSsid());
        }
        notifyUpdated(false);
        return;
    }

    /**
     * A spot passes on total sightings alone (161, or 147 with the flag set) or on its day
     * history: at least minHourlySlots (3) days with 27 or more sightings, or at least
     * minDistinctDays (5) days with 4 or more. E.g. daily counts of 30, 28 and 27 qualify through
     * the first rule.
     */
    public Boolean meetsFrequentCriteria(RankedSpot aSpot, Boolean frequentInRange)
    {
        if (aSpot.stats.seenCount >= (frequentInRange ? partialDayThreshold:fullDayThreshold)) return true;
        if (aSpot.stats.dailyRecords.size() > 0)
        {
            Integer response1 = 0;
            Integer response2 = 0;
            for (RateRecord rRec : (ArrayList<RateRecord>)aSpot.stats.dailyRecords)
            {
                if (rRec.count >= (frequentInRange ? fourHourCountThreshold:fourHourThreshold)) response1++;
                if (rRec.count >= (frequentInRange ? halfHourSlotThresholdAllowed:halfHourSlotThreshold)) response2++;
            }
            if (response1 >= minHourlySlots || response2 >= minDistinctDays) return true;
        }
        return false;
    }

    public ArrayList findFrequents(Boolean frequentInRangeIn)
    {
        ArrayList arr = new ArrayList ();
        //When checking for frequents not in range, only consider spots meeting minimum frequence RSSI level.
        ArrayList scanResults = app.getWifiScanner().getScanResults(!frequentInRangeIn, (frequentInRangeIn ? -200:frequentRssi));
        ArrayList spots = app.getSpotStore().getSpots();
        for (RankedSpot cSpot : (ArrayList<RankedSpot>)spots)
        {
            // Only spots with status 0 or 2 are candidates, here and in the nearby search below.
            if (cSpot.status!=0 && cSpot.status!=2) continue;
            // The flag passed is whether a frequent has already been found, so the first spot to
            // qualify needs 161 sightings (or the day history) while later ones need 147; the
            // result therefore depends on the order of the store's list.
            if (!frequentInRangeIn && !meetsFrequentCriteria(cSpot, (arr.size()>0))) continue;
            boolean naar=false;
            for (NetworkEntry tmpRez : (ArrayList<NetworkEntry>)scanResults)
            {
                if (cSpot.bssid.equalsIgnoreCase(tmpRez.bssid))
                {
                    naar = true;
                    break;
                }
            }
            // A candidate is kept only if its BSSID, compared ignoring case, appears in this scan.
            if (naar) arr.add(cSpot);
        }

        if (frequentInRangeIn)
        {
            //Check all registered SSIDs when checking if frequent is in-range.
            //Consider a spot to be in the same area if its GPS distance is 100 meters or less.
            if (arr.size() > 0)
            {
                // Iterates a copy, so spots added as nearby never start searches of their own,
                // while arr.contains still sees them and none is added twice.
                ArrayList foundCopy = (ArrayList)arr.clone();
                for (RankedSpot aFound : (ArrayList<RankedSpot>)foundCopy)
                {
                    // A position of exactly 0,0 counts as no location and is skipped for both
                    // spots.
                    if (aFound.latitude == 0.0d && aFound.longitude == 0.0d) continue;
                    for (RankedSpot aSpot : (ArrayList<RankedSpot>)spots)
                    {
                        if (aSpot.status!=0 && aSpot.status!=2) continue;
                        if (arr.contains(aSpot)) continue;
                        if (aFound.bssid.equalsIgnoreCase(aSpot.bssid)) continue;
                        if (aSpot.latitude == 0.0d && aSpot.longitude == 0.0d) continue;
                        Long distance = app.getGeoUtils().distanceMeters(aFound.latitude, aFound.longitude, aSpot.latitude, aSpot.longitude);
                        // The limit is inclusive, so a spot 100 m away is added and one 101 m away
                        // is not.
                        if (distance <= nearbyRangeMeters)
                        {
                            AppContext.log("Frequent in the area: " + aSpot.ssid + ", " + distance.toString() + "m from " + aFound.ssid);
                            arr.add(aSpot);
                        }
                    }
                }
            }
        }
        // Sorting happens last, so spots added by distance are also ordered by sightings and RSSI.
        Collections.sort(arr, new FrequentComparator(this));
        return arr;
    }

    public void resetStatus(ArrayList spots)
    {
        setStatus(spots, 0, -1, "" );
    }

    public void markFrequent(RankedSpot spot)
    {
        ArrayList spots = new ArrayList ();
        spots.add(spot);
        setStatus(spots, 2, -1, "" );
    }

    public void markStatusForSsid(ArrayList spots, String ssid)
    {
        setStatus(spots, 3, 2, ssid );
        setStatus(spots, 1, 2, "" );
    }

    public void markInactive(ArrayList spots)
    {
        setStatus(spots, 1, 0, "" );
    }
    
    /**
     * A fromStatus of -1 matches any status, and an empty ssid matches any SSID; otherwise both
     * must match, with the SSID compared ignoring case. An empty list returns at once, and only
     * changed spots are written back.
     */
    public void setStatus(ArrayList spots, Integer status, Integer fromStatus, String ssid)
    {
        if (spots.size() == 0) return;
        ArrayList updateSpots = new ArrayList();
        for (RankedSpot aSpot : (ArrayList<RankedSpot>)spots)
        {
            if (((fromStatus != -1 && aSpot.status.equals(fromStatus)) || (fromStatus == -1)) && 
                (ssid.length() == 0 || (ssid.length() != 0 && aSpot.ssid.equalsIgnoreCase(ssid))))
            {
                aSpot.status = status;
                updateSpots.add(aSpot);
            }
        }
        if (updateSpots.size() > 0) app.getSpotStore().updateSpots(updateSpots);
    }
    
    public void resetStats(ArrayList spotList)
    {
        if (spotList.size() == 0) return;
        ArrayList updateSpots = new ArrayList();
        for (RankedSpot spot : (ArrayList<RankedSpot>)spotList)
        {
            // Each spot gets an empty SpotDetails tied to the store; a null store throws
            // NullPointerException here before anything is written.
            spot.stats = new SpotDetails(Objects.requireNonNull(app.getSpotStore()));
            updateSpots.add(spot);
        }
        if (updateSpots.size() > 0) app.getSpotStore().updateSpots(updateSpots);
    }
    
    public void removeFrequents(ArrayList arrSpots)
    {
        if (arrSpots.size() == 0) return;
        ArrayList ssidList = new ArrayList ();
        for (RankedSpot spot : (ArrayList<RankedSpot>)arrSpots)
        {
            // Despite its name, ssidList collects BSSIDs, and removeSpots receives those.
            ssidList.add(spot.bssid);
        }
        app.getSpotStore().removeSpots(ssidList);
    }
    
    public void notifyFrequentsUpdated()
    {
        if (getAllowFrequents())
        {
            // notifyUpdated cancels this same id and type, so the two calls pair up.
            app.showNotification(1037, NotificationService.TYPE_CALL, "");
        }
    }
    
    public void forceNotify()
    {
        notifyUpdated(true);
    }
    
    public void notifyUpdated(Boolean forceUpdateIn)
    {
        if (forceUpdateIn)
        {
            // Only a forced update refreshes the controller; the notification is cancelled either
            // way.
            app.getController().refreshSpots();
        }
        app.cancelNotification(1037, NotificationService.TYPE_CALL);
    }

    public void clearAll()
    {
        app.getSpotStore().removeFrequents();
    }

    /** The stored frequents become those of the list; the others are dropped. */
    public void setFrequents(ArrayList frequents)
    {
        // BSSIDs are matched with exact, case-sensitive equality, unlike the case-insensitive
        // checks elsewhere; an empty list removes every stored spot.
        ArrayList kept = new ArrayList();
        for (RankedSpot spot : (ArrayList<RankedSpot>)frequents) kept.add(spot.bssid);
        ArrayList dropped = new ArrayList();
        for (RankedSpot spot : (ArrayList<RankedSpot>)app.getSpotStore().getSpots())
        {
            if (!kept.contains(spot.bssid)) dropped.add(spot);
        }
        removeFrequents(dropped);
    }

    /** Records and checks with the day thresholds at one sighting, so frequents show at once. */
    public void runDemo()
    {
        init();
    }

    public ArrayList select(Boolean frequentInRange)
    {
        return findFrequents(frequentInRange);
    }

    public void delete(Object spots)
    {
        // The argument must be an ArrayList of RankedSpot; any other type throws
        // ClassCastException.
        removeFrequents((ArrayList)spots);
    }

    public void setAutoFlush(Boolean autoFlushIn)
    {
        autoFlush = autoFlushIn;
    }

    public void disableAll(ArrayList spots)
    {
        // Sets status 1 on every given spot whatever its current status; enableAll resets the
        // spots to 0.
        setStatus(spots, 1, -1, "");
    }

    public void enableAll(ArrayList spots)
    {
        resetStatus(spots);
    }

    public void markUsed(RankedSpot spot)
    {
        markFrequent(spot);
    }

    /** The statuses are stored as they are set; saving ends the offer of frequents. */
    public void save()
    {
        notifyUpdated(false);
    }
}
