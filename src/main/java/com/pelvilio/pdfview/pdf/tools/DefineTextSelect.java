/*
 * Extends the text-selection tool with an optional dictionary lookup. When the extras bundle sets
 * showDefineDictionay, createQuickMenu reveals the define entry. A later click on an entry whose
 * text is "define" gathers the selected text across pages and hands it to a new DefineWebView's
 * messenger for a dictionary search. Every click still goes to the base class afterwards.
 */
package com.pelvilio.pdfview.pdf.tools;

import android.os.Bundle;
import android.os.Message;

import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.webview.WebViewHandler;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.MenuRes;
import com.pelvilio.pdfview.StringRes;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.tools.QuickMenu;
import com.soldebex.pdf.tools.QuickMenuItem;
import com.soldebex.pdf.tools.TextSelect;

class DefineTextSelect extends TextSelect {
  Bundle extras;

  public DefineTextSelect(PDFViewCtrl ctrl, Bundle extras) {
    super(ctrl);
    this.extras = extras;
  }

  public boolean shouldShowDefine() {
    // False when no bundle was given or the key is absent, since getBoolean then yields false.
    return (this.extras != null && this.extras.getBoolean("showDefineDictionay"));
  }

  @Override
  public QuickMenu createQuickMenu() {
    QuickMenu menu = new QuickMenu(mPdfViewCtrl);
    menu.inflate(MenuRes.textSelectMenu);
    // Null if the inflated menu has no item with this id; the entry is then left untouched.
    QuickMenuItem item = (QuickMenuItem) menu.getMenu().findItem(IdRes.defineMenuItem);

    // show the define menu option when enabled
    if (shouldShowDefine() && item != null) {
      item.setTitle(BlinkApp.getInstance().getString(StringRes.defineMenuTitle));
      item.setVisible(true);
    }
    menu.initMenuEntries();

    return menu;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public boolean onQuickMenuClicked(QuickMenuItem item) {
    // handle the define menu option
    if (mPdfViewCtrl.hasSelection() && item.getText().toLowerCase().equals("define")) {
      DebugLog.debug("DEFINE click");
      // Pages are read from the first to the last selected page, inclusive, and joined without
      // separators: a selection on pages 3 to 4 yields the text of page 3 followed directly by
      // that of page 4.
      int begin = mPdfViewCtrl.getSelectionBeginPage();
      int end = mPdfViewCtrl.getSelectionEndPage();
      String selectedText = new String();

      for (int i = begin; i <= end; i++) {
        PDFViewCtrl.Selection sel = mPdfViewCtrl.getSelection(i);
        selectedText += sel.getAsUnicode();
      }

      DebugLog.debug("Selected TEXT:" + selectedText);
      // The view's context must be a BaseActivity, or this cast throws.
      BaseActivity ctx = (BaseActivity) (mPdfViewCtrl.getContext());
      DefineWebView defineWebView = new DefineWebView(ctx);
      defineWebView.getMessenger().searchWordInDictionary(selectedText);
    }
    // Runs for every item, define included, and the method always reports false.
    super.onQuickMenuClicked(item);
    return false;
  }

  public static class DefineWebView extends WebViewHandler {

    public DefineWebView(BaseActivity ba) {
      super(ba);
    }

    @Override
    public boolean handleCustomMessage(Message msg) {
      return false;
    }
  }
}
