/*
 * Polls every 300 ms on its own thread while the viewer exists. Once the active tool's mode
 * differs from modeValue, it posts a ToolModeApplier to the UI thread and stops; an interrupt or a
 * null viewer ends it without posting anything.
 */
package com.pelvilio.pdfview.pdf;

class ToolModeWaiter implements Runnable {
        final PDFView view;
        final int modeValue;

        ToolModeWaiter(PDFView view, int modeValue){
            this.view = view;
            this.modeValue = modeValue;
        }

        @Override
        public void run() {
          while(view.pdfViewCtrl!=null ) {

              if (view.toolManager.getTool().getToolMode().getValue() == modeValue) {
                try {
                    Thread.sleep(300);
                }catch (InterruptedException ex){

                  break;
                }
              } else {
                view.runOnUiThread(new ToolModeApplier(this));
                return;
              }
            }

        }


      }
