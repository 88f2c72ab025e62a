/*
 * Orders spot records by ascending time, so sorting with it puts the earliest record first; equal
 * times compare as 0.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class ActionComparator implements Comparator
{
  final ServerClient client;

  ActionComparator(ServerClient client)
  {
    this.client = client;
  }

  public int compare(Object object1, Object object2)
  {
    // Passing anything other than a SpotRecord makes these casts throw ClassCastException.
    SpotRecord record1 = (SpotRecord) object1;
    SpotRecord record2 = (SpotRecord) object2;

    return compareRecords(record1, record2);
  }

  public int compareRecords(SpotRecord record1, SpotRecord record2)
  {
    if (record1.time > record2.time) {
      return 1;
    } else
      if (record1.time < record2.time) {
        return -1;
      }
    return 0;
  }
}
