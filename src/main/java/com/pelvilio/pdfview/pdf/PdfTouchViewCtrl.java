/*
 * Subclass of PDFViewCtrl that watches raw touches to open pin widgets on a tap, block listed link
 * URIs, and move the parent PDFView to the page of a touched annotation. The listener records the
 * down position, and on the up event it looks up the annotation under the finger. Only a blocked
 * URI link consumes the event, so every other touch still reaches PDFViewCtrl. On its first
 * measure pass it sends message 0 to the PDFView's handler.
 */
package com.pelvilio.pdfview.pdf;

import android.view.MotionEvent;
import android.view.View;

import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.structs.UniqueIdCodec;
import com.soldebex.pdf.Action;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.annots.Link;
import com.soldebex.pdf.annots.Widget;

public class PdfTouchViewCtrl extends PDFViewCtrl {
    private PDFView pdfView;
    private boolean measured = false;

    /**
     * canTap is true while no gesture is in progress; it lets only the first down of a gesture set
     * downX and downY, and UP or CANCEL set it back to true.
     */
    private boolean canTap = true;
    private float downX = 0.0F;
    private float downY = 0.0F;
    
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // ACTION DOWN
                if (event.getAction() == MotionEvent.ACTION_DOWN && PdfTouchViewCtrl.this.canTap) {
                    PdfTouchViewCtrl.this.downX = event.getX();
                    PdfTouchViewCtrl.this.downY = event.getY();
                    PdfTouchViewCtrl.this.canTap = false;
                }

                // ACTION CANCEL: the gesture ends without a tap, so the next down is recorded
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    PdfTouchViewCtrl.this.canTap = true;
                }

                // ACTION UP
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PdfTouchViewCtrl.this.canTap = true;

                    // Obtenemos la anotación tocada
                    Annot annot = PdfTouchViewCtrl.this.getAnnotationAt((int) event.getX(), (int) event.getY());

                    // A touched annotation on a page other than the current one makes the PDFView
                    // jump there first; the widget and link checks still run afterwards.
                    if (annot.isValid() && annot.getPage().getIndex() != PdfTouchViewCtrl.this.getCurrentPage()) {
                        pdfView.goToPage(annot.getPage().getIndex());
                        DebugLog.verbose("PDF: Current page " + PdfTouchViewCtrl.this.getCurrentPage());
                    }

                    // WIDGET DE PIN
                    if (annot.isValid() && annot.getType() == Annot.e_Widget) {
                        Widget widget = new Widget(annot);
                        
                        // PinWidgetFactory creates pin fields with fieldCreate(name, 0), so type 0
                        // marks a widget as a pin.
                        if (widget.getField().getType() == 0) {
                            UniqueIdCodec uniqueId = new UniqueIdCodec(widget);

                            float diffX = Math.abs(Math.abs(event.getX() - Math.abs(PdfTouchViewCtrl.this.downX)));
                            float diffY = Math.abs(Math.abs(event.getY() - Math.abs(PdfTouchViewCtrl.this.downY)));
                            // A tap counts only if the finger moved less than 20 pixels on each
                            // axis between down and up. For example, a down at (100, 200) and an
                            // up at (115, 190) opens the pin, while an up at (125, 200) does not.
                            if (diffX < 20.0F && diffY < 20.0F) {
                                pdfView.openPinItem(uniqueId.getUrl(), uniqueId.getKind(), 
                                uniqueId.getPinStyle(), uniqueId.getText(), 
                                uniqueId.getPage(), uniqueId.getVideoUrl());
                            }
                            // El evento no se consume y PDFViewCtrl sigue procesándolo
                            return false;
                        }
                    }
                    // --------------------------------------
                    // VALIDACIÓN DE ENLACES BLOQUEADOS
                    // --------------------------------------
                    if(annot.isValid() && annot.getType() == Annot.e_Link){
                        Link link = new Link(annot);
                        
                        Action action = link.getAction();
                        if (!action.isValid()) {
                            DebugLog.debug("  Action is not valid.");
                            return false;
                        }
                        // Only actions of type 5 are checked, using the string stored under the
                        // "URI" key of the action's object.
                        if (action.getType() == 5) {
                            String url = action.getSDFObj().g("URI").f().h();
                            if (pdfView.isUrlBlocked(url)) {
                                DebugLog.debug("url blocked in PDF: " + url);
                                pdfView.showUnavailableToast();
                                // Returning true consumes the up event, so PDFViewCtrl does not
                                // act on the blocked link.
                                return true;
                            }
                        }
                    }
                }
                
            } catch (Exception e) {
                // Exceptions are logged and not rethrown, and the event falls through to false,
                // unconsumed.
                DebugLog.logException(e, "Error onTouch", false);
            }
            return false;
        }
    };

    public PdfTouchViewCtrl(PDFView pdfView) {
        super(pdfView, null);
        this.pdfView = pdfView;
        setOnTouchListener(touchListener);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Dropping the PDFView after super.destroy() leaves this control with no reference to it.
        this.pdfView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onMeasure can run many times; the flag makes the handler message go out only on the
        // first pass.
        if (!this.measured) {
            this.measured = true;
            this.pdfView.getHandler().sendEmptyMessage(0);
        }
    }
}
