/*
 * Supplies this app's tools and helper objects to the PDF viewer's tool framework. createTool
 * swaps in custom ink, eraser and text-select tools and leaves other modes to the base class,
 * while createDefaultTool gives a PanTool. Two flags record whether the document or its
 * annotations changed, and the listeners registered here receive this manager. toolArgs is passed
 * into each new text-select tool, so setToolArgs must run before that tool is created for its
 * settings to apply.
 */
package com.pelvilio.pdfview.pdf.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.pelvilio.pdfview.pdf.listener.AnnotationChangeListener;
import com.pelvilio.pdfview.pdf.listener.DocChangeListener;
import com.pelvilio.pdfview.pdf.ui.PdfDialogLauncher;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.Pan;
import com.soldebex.pdf.tools.TextSelect;
import com.soldebex.pdf.tools.ToolManager;

public class PdfToolManager extends ToolManager {
  private boolean docModified = false;
  private boolean annotationModified = false;

  /**
   * Null until setToolArgs is called; a null bundle leaves the define entry hidden.
   */
  Bundle toolArgs;

  public PdfToolManager(PDFViewCtrl pdfViewCtrl) {
    super(pdfViewCtrl);
  }

  /**
   * Each call adds a new listener instance.
   */
  public void registerAnnotationListener() {
    addAnnotationModificationListener(new AnnotationChangeListener(this));
  }

  public void registerDocListener() {
    addPdfDocModificationListener(new DocChangeListener(this));
  }

  public SearchController createSearchController(PDFViewCtrl ctrl, int menuItemId, Menu menu) {
    return new SearchController(ctrl, menu, menuItemId);
  }

  @Override
  public Pan createDefaultTool() {
    PanTool tool = new PanTool(getPDFViewCtrl());
    tool.onCreate();
    return tool;
  }

  public PdfDialogLauncher createUiPanel(PDFViewCtrl ctrl, Context appContext, FragmentManager manager) {
    return new PdfDialogLauncher(ctrl, appContext, getCurrentActivity(), manager);
  }

  @Override
  public com.soldebex.pdf.tools.Tool createTool(ToolModeBase mode, Tool defaultTool) {
    if (mode == ToolMode.INK_CREATE) {
      return new MultiStrokeFreehandTool(getPDFViewCtrl());
    } else if (mode == ToolMode.INK_ERASER) {
      return new EraserTool(getPDFViewCtrl());
    } else if (mode == ToolManager.ToolMode.TEXT_SELECT) {
      // Reads toolArgs at creation time; a later setToolArgs call does not reach a tool that
      // already exists.
      TextSelect textSelect = new DefineTextSelect(getPDFViewCtrl(), this.toolArgs);
      // Like the default Pan tool, this tool gets onCreate here; the ink and eraser tools are
      // returned without it.
      textSelect.onCreate();
      return textSelect;
    }
    return (com.soldebex.pdf.tools.Tool) super.createTool(mode, defaultTool);
  }

  public PdfTtsReader createTtsReader(MenuItem item) {
    return new PdfTtsReader(getPDFViewCtrl(), item);
  }

  public boolean isDocModified() {
    return docModified;
  }

  public boolean isAnnotationModified() {
    return annotationModified;
  }

  public void setDocModified(boolean docModified) {
    this.docModified = docModified;
  }

  public void setAnnotationModified(boolean modified) {
    this.annotationModified = modified;
  }

  public void setToolArgs(Bundle ta) {
    this.toolArgs = ta;
  }

}
