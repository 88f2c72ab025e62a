/*
 * Holds one network being ranked by CandidateComparator: its scan entry, whose level is compared,
 * the matching preapproved area, whose weight is compared, approval info, and an approved flag
 * that starts false.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ScanCandidate
{
    final WifiApprovalManager controller;

    NetworkEntry config;
    SpotSettings preapprovedArea;
    ApprovalEntry info;
    Boolean approved;

    public ScanCandidate(final WifiApprovalManager _controller)
    {
        this.controller = _controller;
        this.config = null;
        this.preapprovedArea = null;
        this.info = null;
        this.approved = false;
    }
}
