/*
 * Orders RankedSpot objects with the most often seen spot first and, where sighting counts are
 * equal, the spot with the higher RSSI first.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

    class FrequentComparator implements Comparator 
    {
         final FrequentsManager manager;
         
         @Override
         public int compare(Object first, Object second)
         {
             // The raw Comparator receives Objects, so anything that is not a RankedSpot throws
             // ClassCastException here.
             return compareFrequents((RankedSpot)first, (RankedSpot)second);
         }

         /**
          * Returns -1 when spot1 belongs first, so sorting gives descending order: e.g. seenCount
          * 12 comes before 8, and at equal counts an RSSI of -50 comes before -70.
          */
         public int compareFrequents(RankedSpot spot1, RankedSpot spot2)
         {
             //Sort by: number of seen times, then RSSI
             if (spot1.stats.seenCount > spot2.stats.seenCount)
             {
                 return -1;
             }
             else if (spot1.stats.seenCount < spot2.stats.seenCount)
             {
                 return 1;
             }
             else
             {
                 if (spot1.rssi > spot2.rssi)
                 {
                     return -1;
                 }
                 else if (spot1.rssi < spot2.rssi)
                 {
                     return 1;
                 }
                 else
                 {
                     return 0;
                 }
             }
         }         
         
         FrequentComparator(FrequentsManager param)
         {
             super();
             manager = param;
         }
    }
