/*
 * Orders scan candidates for choosing which network to join, with the best candidate sorting
 * first. When either candidate's signal level is below -50, the stronger signal wins outright.
 * Otherwise, or when the two levels are equal, the preapproved-area rule below decides, and signal
 * level breaks any remaining tie. The raw compare casts both arguments, so passing anything but
 * ScanCandidate throws ClassCastException.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class CandidateComparator implements Comparator
{
    final WifiApprovalManager controller;

    CandidateComparator(final WifiApprovalManager _controller)
    {
        this.controller = _controller;
    }

    @Override
    public int compare(Object passedLeft, Object passedRight)
    {
        return this.compareCandidates((ScanCandidate)passedLeft, (ScanCandidate)passedRight);
    }

    public int compareCandidates(ScanCandidate left, ScanCandidate right)
    {
        // This check needs only one weak side to apply. For example, left -70 and right -40 gives
        // 1, so right sorts first. Two equal weak levels, such as -60 and -60, fall through to the
        // area rule.
        if ((left.config.level < -50) || (right.config.level < -50))
        {
            if (left.config.level < right.config.level)
            {
                return 1;
            }
            else if (left.config.level > right.config.level)
            {
                return -1;
            }
        }
        // When both candidates have an area, the one with the smaller absolute weight comes first;
        // otherwise a candidate with an area comes before one without. Ties fall through to signal level.
        if ((left.preapprovedArea != null) && (right.preapprovedArea != null))
        {
            if (Math.abs(left.preapprovedArea.weight) > Math.abs(right.preapprovedArea.weight))
            {
                return 1;
            }
            else if (Math.abs(left.preapprovedArea.weight) < Math.abs(right.preapprovedArea.weight))
            {
                return -1;
            }
        }
        else if (left.preapprovedArea != null)
        {
            return -1;
        }
        else if (right.preapprovedArea != null)
        {
            return 1;
        }
        // The higher level returns -1 and sorts first. For example, -45 comes before -48.
        if (left.config.level < right.config.level)
        {
            return 1;
        }
        else if (left.config.level > right.config.level)
        {
            return -1;
        }
        return 0;
    }
}
