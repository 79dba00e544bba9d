/*
 * Runs on the UI thread for a ToolModeWaiter and unselects the menu item whose tool mode has
 * ended.
 */
package com.pelvilio.pdfview.pdf;

class ToolModeApplier implements Runnable {
    final ToolModeWaiter waiter;
    ToolModeApplier(ToolModeWaiter waiter){

        this.waiter = waiter;
    }

    @Override
    public void run() {
      waiter.view.handleMenuUnselection(waiter.modeValue);
    }
}
