/*
 * Decides what follows an association event. When Wi-Fi is associated and the manager has an
 * active network, it starts NotifyAssociationTask in the background. Otherwise, while Wi-Fi is
 * enabled, it reschedules the manager's approvalRunnable for one second later. With Wi-Fi disabled
 * it does nothing.
 */
package com.rallerix.spotwifi.mobipcs2;

class NotifyAssociationRunnable implements Runnable
{
    final WifiApprovalManager controller;

    NotifyAssociationRunnable(final WifiApprovalManager _controller)
    {
        this.controller = _controller;
    }

    @Override
    public void run()
    {
        try
        {
            AppContext.log("Notify Association Runnable");
            if (controller.controller.getWifi().isAssociated())
            {
                if (this.controller.getActiveNetwork() != null)
                {
                    new NotifyAssociationTask(this).execute();
                }
                else if (this.controller.controller.getWifi().isEnabled())
                {
                    // removeCallbacks drops every queued instance of approvalRunnable before the
                    // new post, so at most one retry stays pending however often this runs.
                    this.controller.handler.removeCallbacks(this.controller.approvalRunnable);
                    this.controller.handler.postDelayed(this.controller.approvalRunnable, 1000L);
                }
            }
            else if (this.controller.controller.getWifi().isEnabled())
            {
                this.controller.handler.removeCallbacks(this.controller.approvalRunnable);
                this.controller.handler.postDelayed(this.controller.approvalRunnable, 1000L);
            }
        }
        catch (Exception e)
        {
            // A failure here is only logged, so the runnable never throws to the handler that runs
            // it.
            AppContext.logError(e);
        }
    }
}
