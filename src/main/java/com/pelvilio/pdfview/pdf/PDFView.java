/*
 * Android activity that shows a plain PDF or a PDF_JSON book (a BookConfig with an index, pins,
 * related pages and an overlay web page) and lets the user annotate it. onCreate builds the viewer
 * and tool manager, onCreateOptionsMenu builds the menu, and a message to ViewHandler starts
 * loadDocument. loadDocument either opens the cached file at once or downloads it on a background
 * thread, and the download listener's cancel then runs loadPdfDocument on the UI thread. Menu taps
 * go through onOptionsItemSelected, which pairs handleMenuSelection with handleMenuUnselection so
 * one tool item is tracked in selectedMenuItem at a time. Annotations and bookmarks go to a JSON
 * file from a save loop that runs between onResume and onPause and again from onStop, while the
 * current page is kept per docId in the user data and restored on the next open.
 */
package com.pelvilio.pdfview.pdf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvilio.base.activity.BaseActivity;
import com.pelvilio.base.classes.ImagePreview;
import com.pelvilio.base.classes.LogEntry;
import com.pelvilio.base.classes.PinViewController;
import com.pelvilio.base.classes.ProgressNotifier;
import com.pelvilio.base.classes.RestUrl;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig.ContentFormat;
import com.pelvilio.base.config.AppConfig.ContentViewType;
import com.pelvilio.base.config.AppConfig.PopoverMode;
import com.pelvilio.base.config.AppConfig.ResourceKind;
import com.pelvilio.base.exceptions.BlinkConnectionException;
import com.pelvilio.base.helpers.DisplayHelper;
import com.pelvilio.base.helpers.FileUtils;
import com.pelvilio.base.helpers.LocaleHelper;
import com.pelvilio.base.helpers.ParseUtils;
import com.pelvilio.base.helpers.PermissionHelper;
import com.pelvilio.base.helpers.UrlHelper;
import com.pelvilio.base.bridge.BridgeLoader;
import com.pelvilio.base.interfaces.ViewLifecycle;
import com.pelvilio.base.log.AppLogger;
import com.pelvilio.base.log.DebugLog;
import com.pelvilio.base.pines.PineAdapter;
import com.pelvilio.base.pines.PinItem;
import com.pelvilio.base.styles.StyleFactory;
import com.pelvilio.base.webview.BlinkWebViewClient;
import com.pelvilio.base.webview.WebViewBridge;
import com.pelvilio.base.webview.WebViewHandler;
import com.pelvilio.base.webview.WebViewScripts;
import com.pelvilio.pdfview.R;
import com.pelvilio.pdfview.adapters.TocAdapter;
import com.pelvilio.pdfview.classes.BookConfig;
import com.pelvilio.pdfview.classes.BookLoader;
import com.pelvilio.pdfview.helpers.PdfDownloadHelper;
import com.pelvilio.pdfview.helpers.PinWidgetFactory;
import com.pelvilio.pdfview.pdf.annots.AnnotationJsonSaver;
import com.pelvilio.pdfview.pdf.annots.AnnotationParser;
import com.pelvilio.pdfview.pdf.tools.PdfToolManager;
import com.pelvilio.pdfview.pdf.tools.PdfTtsReader;
import com.pelvilio.pdfview.pdf.tools.SearchController;
import com.pelvilio.pdfview.pdf.ui.PdfDialogLauncher;
import com.pelvilio.pdfview.structs.BookEntry;
import com.pelvilio.pdfview.structs.PageInfo;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFNet;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.PDFViewCtrl.PagePresentationMode;
import com.soldebex.pdf.PDFViewCtrl.PageViewMode;
import com.soldebex.pdf.tools.ToolManager;
import com.soldebex.pdf.tools.ToolManager.ToolMode;
import com.soldebex.pdf.tools.UndoRedoManager;
import com.soldebex.pdf.utils.BookmarkManager;
import com.soldebex.sdf.SDFDoc;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the viewer's document-load listener in onCreate and as its rendering listener in
 * ViewHandler; these callbacks apply the initial page and show or hide the loading popup.
 */
public class PDFView extends BaseActivity implements PDFViewCtrl.RenderingListener, PDFViewCtrl.DocumentLoadListener {
  private ProgressBar progressBar;
  private TextView titleView;
  private TextView progressLabel;
  private LinearLayout headerLayout;
  /**
   * Ids of the menu items this class adds itself; the annotation items use ToolMode values as
   * their ids instead, so handleMenuSelection compares ids with ToolMode getValue results.
   */
  private final int menuPins = -1;
  private final int menuPageButton = -2;
  private final int menuPresentationMode = -3;
  private final int menuRelated = -4;
  private final int menuToc = -5;
  private final int menuTimer = -6;
  private final int menuSaveCopy = -7;
  private final int menuBack = -8;
  /**
   * Also handed to createSearchController as the id of the search item.
   */
  private final int menuSearch = 101;
  private final int menuThumbnails = -9;
  private final int menuBookmarks = -10;
  private final int menuSearchDocument = -11;
  private final int menuNightMode = -12;
  private final int menuRedo = -13;
  private final int menuUndo = -14;
  private final int menuClose = -15;
  private final int menuGamification = -16;
  private final int menuTts = -17;
  /**
   * Created by ViewHandler right after the first loadDocument call; shown when rendering starts
   * and dismissed when it finishes.
   */
  private LoadingPopup loadingPopup = null;
  private PDFDoc pdfDoc = null;
  private BookConfig bookConfig = null;
  private PinViewController pinViewController = null;
  private RelativeLayout containerLayout = null;
  private Dialog messageDialog = null;
  /**
   * Same object as this; cleared in onDestroy, after which showMessage and showUnavailableToast do
   * nothing.
   */
  private PDFView activity = null;
  PdfToolManager toolManager;
  private Menu menu;
  private String pdfUri;
  private String annotPath;
  /**
   * Annotation JSON read from annotPath when the document loads and passed back to
   * AnnotationJsonSaver on each save; an empty object when the file could not be parsed.
   */
  private JSONObject annots;
  private ContentFormat contentFormat = null;
  private boolean online_mode;
  /**
   * True from loadDocument until loadPdfDocument has set the document; while true, menu taps are
   * consumed and ignored and handleMenuUnselection does nothing.
   */
  private boolean loading = true;
  /**
   * The tool-like item currently tinted as selected, or null; instant actions are tracked by
   * inkFlag instead.
   */
  private MenuItem selectedMenuItem = null;
  /**
   * The running download, if any; onBackPressed interrupts and joins it, and loadPdfDocument
   * clears it.
   */
  private Thread downloadThread = null;
  private Thread annotSaveThread = null;
  /**
   * Whether an instant action (presentation mode or night mode) is switched on;
   * onOptionsItemSelected flips it after each tap on either of them, so both items share this one
   * flag.
   */
  private boolean inkFlag = false;
  /**
   * Makes applyInitialPage jump only once per activity.
   */
  private boolean initialPageSet = false;
  PdfTouchViewCtrl pdfViewCtrl;
  private String logicalName = null;
  private WebView webView = null;
  /**
   * Set by showOverlayWebView and cleared by hideOverlayWebView; while true, selecting most items
   * first hides the overlay widgets.
   */
  protected boolean overlayVisible = false;
  /**
   * While true, updateMenuItems leaves the TOC item's enabled state alone.
   */
  private boolean lockedTools = false;
  private WindowBlocker windowBlocker;
  private ViewHandler viewHandler;
  private String docId;
  private BookEntry selectedTopic = null;
  /**
   * Target of the back item; the item is visible only while this is non-null or after
   * setBackNavigation.
   */
  String backUrl = null;
  /**
   * Page to open: -1 means the page saved for docId and -2 the last page; loadPdfDocument resolves
   * these and applyInitialPage jumps there. hideUnusedPageButton also checks it.
   */
  protected int initialPage;
  int backPage;
  /**
   * Cleared by any load or download failure; loadPdfDocument returns without doing anything while
   * it is false.
   */
  private boolean contentLoaded;
  private BlinkApp blinkApp;
  /**
   * Raw base context kept by attachBaseContext before the locale wrapper is applied; passed to
   * createUiPanel.
   */
  Context context = null;
  /**
   * From the from_related intent extra; passed to the pin controller and to the overlay's index
   * script.
   */
  private boolean fromRelated;
  SearchController searchController;
  PdfTtsReader ttsReader;
  PdfDialogLauncher dialogLauncher;


  /**
   * Replaces any running loop with a new thread that saves right away and then every
   * getSaveIntervalSeconds seconds. An interrupt during the sleep ends the thread at once; an
   * interrupt that arrives during a save leaves the flag set, so the next sleep throws immediately
   * and the thread ends after that save.
   */
  private void startSaveAnnotsLoop() {
    if(annotSaveThread != null) {
      annotSaveThread.interrupt();
      annotSaveThread = null;
    }

    annotSaveThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          DebugLog.info("[ANNOT] init loop saveAnnotsLoopThread");
          saveIfModified();

          try {
            // 30 seconds gives a 30000 ms sleep.
            Thread.sleep(getSaveIntervalSeconds() * 1000);
          } catch (Exception e) {
            // on interrupt
            DebugLog.debug("[ANNOT] interrupt loop saveAnnotsLoopThread");
            return;
          }
        }
      }
    }, "saveAnnotsLoop");
    annotSaveThread.start();
  }

  private boolean hasBackUrl(){
    return backUrl !=null;

  }
  /**
   * Exists for its messenger, which sendOpenBookMessage uses to ask for another book to be opened;
   * it claims no custom message itself.
   */
  public class WindowBlocker extends WebViewHandler {

    public WindowBlocker(PDFView activity) {
      super(activity);
    }

    @Override
    public boolean handleCustomMessage(Message msg) {
      return false;
    }
  }

  /**
   * Any message runs the first load: it binds the download header views, hides the header, calls
   * loadDocument with the intent's URI and format, and registers the rendering listener. The weak
   * reference lets a finished activity be collected while a message is still queued, in which case
   * the message is dropped.
   */
  static class ViewHandler extends Handler {
    private final WeakReference<PDFView> pdfView;

    public ViewHandler(PDFView target) {
      pdfView = new WeakReference<PDFView>(target);
    }

    @Override
    public void handleMessage(Message msg) {
      PDFView target = pdfView.get();
      if (target != null) {
        // containerLayout is null after onDestroy, so a message handled that late does nothing.
        if (target.containerLayout != null) {
          target.headerLayout = (LinearLayout)target.containerLayout.findViewById(R.id.header);
          target.progressBar = (ProgressBar)target.containerLayout.findViewById(R.id.progress);
          target.titleView = (TextView)target.containerLayout.findViewById(R.id.downloadTitle);
          target.progressLabel = (TextView)target.containerLayout.findViewById(R.id.progressLabel);
          target.setHeaderVisible(false);
          target.loadDocument(target.pdfUri, target.contentFormat);
          target.loadingPopup = new LoadingPopup(target.pdfViewCtrl);
          target.pdfViewCtrl.setRenderingListener(target.activity);
        }
      }
    }
  }
  /**
   * These two items switch on and off on each tap instead of staying selected like a tool; their
   * on state lives in inkFlag rather than in selectedMenuItem.
   */
  public boolean isInstantAction(int menuId){
    return menuId==menuPresentationMode || menuId==menuNightMode;
  }
  /**
   * Page numbers are one-based as the viewer reports them; true when the page is among those
   * currently on screen.
   */
  private boolean isPageVisible(int pageToCheck) {
    int[] visiblePages = pdfViewCtrl.getVisiblePages();
    for (int i = 0; i < visiblePages.length; i++) {
      if (pageToCheck == visiblePages[i]) {
        return true;
      }
    }
    return false;
  }
  /**
   * Undoes what handleMenuSelection did for menuId and returns the tool to pan or to its next
   * mode. It is called from menu taps, from ToolModeApplier when a text tool has ended, from
   * onStop and before another document of the same format loads.
   */
  void handleMenuUnselection(int menuId) {
    if (loading) {
      return;
    }

    MenuItem item = this.menu.findItem(menuId);
    // A tool item is acted on only when it is the one selected, and an instant action only while
    // inkFlag is set. Example: tapping the selected highlight item again gets here with
    // selectedMenuItem equal to it and untints it, while a call for some other item does nothing.
    if (!isInstantAction(menuId) ? selectedMenuItem == item : inkFlag) {
      selectedMenuItem = null;
      DebugLog.verbose("MENU UNSELECTED:" + item);
      tintIcon(item.getIcon(), R.color.icon_enabled);
      // Ink drawing and erasing locked the orientation on selection; this releases it.
      if (menuId == ToolManager.ToolMode.INK_CREATE.getValue()) {
        DisplayHelper.unlockOrientation(this.activity);
      } else if (menuId == ToolManager.ToolMode.INK_ERASER.getValue()) {
        DisplayHelper.unlockOrientation(this.activity);
      } else if (menuId == menuSearch) {
        if (searchController != null) {
          searchController.closeSearch();
        }
      } else if (menuId == menuPageButton) {
        fadeOutPageButton();
      } else if(menuId == menuPins) {
        if(pinViewController != null) {
          pinViewController.hidePanel();
        }
      }else if(menuId == menuTts) {
        // Toggling a second time stops the reading that selection started.
        ttsReader.toggleReading();
      } else if (menuId == menuPresentationMode) {
        togglePresentationMode();
      } else if(menuId == menuNightMode){
        // Returns from the color mode 3 set on selection to mode 0.
        dialogLauncher.setColorMode(0);
      }

      ToolManager.Tool tool = toolManager.getTool();
      if (tool != null) {
        // If the tool names no different next mode, pan is used, and the tool is replaced only
        // when that mode differs from the current one. Example: an INK_CREATE tool whose next mode
        // is INK_CREATE is replaced by a PAN tool.
        ToolManager.ToolModeBase nextMode = tool.getNextToolMode() != tool.getToolMode() ? tool.getNextToolMode() : ToolMode.PAN;
        if (nextMode != tool.getToolMode()) {
          toolManager.setTool(toolManager.createTool(nextMode, tool));
        }
      }
      updateUndoRedoItems();
    }
  }
  private boolean hasUnsavedChanges() {
    return toolManager.isDocModified() || toolManager.isAnnotationModified();
  }

  /**
   * findItem returns null for a plain PDF without docId, since no undo or redo item exists then;
   * setMenuItemEnabled ignores null.
   */
  private void updateUndoRedoItems() {
    if (toolManager.getUndoRedoManger().canRedo()) {
      setMenuItemEnabled(this.menu.findItem(menuRedo), true);
    } else {
      setMenuItemEnabled(this.menu.findItem(menuRedo), false);
    }
    if (toolManager.getUndoRedoManger().canUndo()) {
      setMenuItemEnabled(this.menu.findItem(menuUndo), true);
    } else {
      setMenuItemEnabled(this.menu.findItem(menuUndo), false);
    }
  }

  /**
   * Decodes getScreenHeight as a presentation mode, the same value applyPresentationMode(null)
   * reads, and is true only for the three continuous modes.
   */
  private boolean isContinuousMode() {
    int savedMode = blinkApp.getScreenHeight();
    PDFViewCtrl.PagePresentationMode mode = PDFViewCtrl.PagePresentationMode.valueOf(savedMode);
    return mode
            == PDFViewCtrl.PagePresentationMode.FACING_CONT || mode
            == PDFViewCtrl.PagePresentationMode.FACING_COVER_CONT || mode
            == PDFViewCtrl.PagePresentationMode.SINGLE_CONT;
  }

  /**
   * Tints the presentation mode item as selected while a continuous mode is stored, and as enabled
   * otherwise.
   */
  private void updateMenuItemIcon(MenuItem item) {
    if (item == null) {
      return;
    }
    tintIcon(item.getIcon(), isContinuousMode() ? StyleFactory.getStyle().getSelectedIconColor() : R.color.icon_enabled);
  }

  /**
   * Registered only for PDF_JSON books. Refilters the pin list for the newly visible pages when
   * only active pins are shown, tells the overlay about the new page, then refreshes the
   * previous/next buttons and the back item.
   */
  private void onPageChangeInternal(int before, int newPage, PDFViewCtrl.PageChangeState state) {
    if(bookConfig.onlyActiveResources && pinViewController.isPanelVisible()) {
      pinViewController.getAdapter().applyFilter(this.pineFilter);
      pinViewController.refresh();
    }
    boolean continuousMode = pdfViewCtrl.isContinuousPagePresentationMode(pdfViewCtrl.getPagePresentationMode());

    // In continuous modes a scroll can end on the same page it started on, so the END state also
    // updates the overlay page.
    if (before != newPage || (continuousMode && state == PDFViewCtrl.PageChangeState.END)) {
      updateLateralPage(newPage);
    }
    updateNavButtons();
    hideUnusedPageButton();
  }

  /**
   * Once initialPage is off screen the back item is hidden; nothing here shows it again.
   */
  private void hideUnusedPageButton() {
    if (!isPageVisible(initialPage)) {
      hideMenuItem(menuBack);
    }
  }

  /**
   * Also reached through updateMenuItems before the menu exists, hence the null check. Tablets use
   * one layout for both orientations; on phones the search results also grow in landscape and
   * shrink in portrait.
   */
  private void applyOrientation(Configuration newConfig) {
    if (this.menu == null) {
      return;
    }

    if (DisplayHelper.isTablet()) {
      showTabletMenuItems();
      return;
    }
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      showLandscapeMenuItems();
      searchController.expandResults();

    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      showPortraitMenuItems();
      searchController.shrinkResults();
    }
    this.menu.close();

  }

  public boolean canNavigate() {
    return bookConfig != null && bookConfig.canNavigate();
  }

  /**
   * tocPanel holds the index list behind the page button; does nothing when it is already visible.
   */
  private void fadeInPageButton() {
    if (this.containerLayout.findViewById(R.id.tocPanel).getVisibility() == View.VISIBLE) {
      return;
    }
    Animation fadeinAnimation = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_in);
    this.containerLayout.findViewById(R.id.tocPanel).setVisibility(View.VISIBLE);
    this.containerLayout.findViewById(R.id.tocPanel).startAnimation(fadeinAnimation);
  }

  private void togglePageButton() {
    if (this.containerLayout.findViewById(R.id.tocPanel).getVisibility() == View.VISIBLE) {
      fadeOutPageButton();
    } else {
      fadeInPageButton();
    }
  }
  private void hideMenuItem(int id) {
    if (menu.findItem(id) != null) {
      menu.findItem(id).setVisible(false);

    }
  }
  /**
   * Starts the fade and sets GONE in the same call; does nothing when the panel is already gone.
   */
  private void fadeOutPageButton() {
    if (this.containerLayout.findViewById(R.id.tocPanel).getVisibility() == View.GONE) {
      return;
    }
    Animation fadeoutAnimation = AnimationUtils.loadAnimation(this.activity, android.R.anim.fade_out);
    this.containerLayout.findViewById(R.id.tocPanel).startAnimation(fadeoutAnimation);
    this.containerLayout.findViewById(R.id.tocPanel).setVisibility(View.GONE);
  }

  /**
   * An index entry replaces this book, while a related book is opened with a null inflate mode;
   * both pass -1 as the page.
   */
  private void openLibro(String uri, boolean isRelatedLibro) {
    DebugLog.debug("openLibro in PDFView");
    openBook(uri, isRelatedLibro ? null : "replace", -1);
  }
  /**
   * Starts loading url in format pdfTipo. On the first call it only wires the page listener; on
   * later calls a new format restarts the activity, and the same format first saves the outgoing
   * document's state. The file is then loaded at once by loadPdfDocument, or downloaded on a
   * background thread whose listener runs loadPdfDocument when done.
   */
  private void loadDocument(String url, ContentFormat pdfTipo) {
    loading = true;

    if (pdfDoc == null) {
      // First call

      if (isPdfJson(pdfTipo)) {
        pdfViewCtrl.addPageChangeListener(new PDFViewCtrl.PageChangeListener() {
          @Override
          public void onPageChange(int before, int newPage, PDFViewCtrl.PageChangeState state) {
            onPageChangeInternal(before, newPage, state);
          }
        });
      }
    } else {

      // The viewer is set up for one format, so a change of format opens a fresh activity with the
      // new URI and format ordinal and ends this one.
      if (contentFormat != pdfTipo) {

        Intent intent = new Intent(activity, PDFView.class);
        intent.putExtra("pdfUri", url);
        intent.putExtra("pdfTipo", pdfTipo.ordinal());
        startActivity(intent);
        finish();
        return;
      } else {

        // Annotations and page of the outgoing document are saved before it is replaced.
        saveIfModified();
        saveCurrentPage();

        if (this.selectedMenuItem != null) {
          handleMenuUnselection(this.selectedMenuItem.getItemId());
        }

        releaseAudioPlayer();
        releaseImagePreview();


      }

    }

    // Reached on each call that did not restart; a missing URI or format shows the error dialog
    // whose button finishes the activity.
    if(url == null || pdfTipo == null) {
      contentLoaded = false;
      showErrorAndFinish();
      return;
    }
    contentLoaded = true;

    this.pdfUri = url;
    // contentFormat equals pdfTipo here, since a different format has already returned above.
    if (isPdfJson(contentFormat)) {
      try {
        this.bookConfig = new BookConfig(this.pdfUri);

        Bundle b = new Bundle();
        b.putBoolean("showDefineDictionay", shouldShowDictionary());
        toolManager.setToolArgs(b);
      } catch (Exception ex) {

        // A 403 status in the cause means no license; that dialog replaces the generic error and
        // the activity finishes when it is accepted.
        if(ex.getCause()!=null && ex.getCause() instanceof BlinkConnectionException){
          BlinkConnectionException bce = (BlinkConnectionException)ex.getCause();
          if(bce.getStatusCode()==403){
            DebugLog.error("No License ERROR: "+bce.toString());
            showLicenseError(true);
            return;
          }

        }
        contentLoaded = false;
        DebugLog.logException(ex, "Error al cargar el json del PDF "+this.pdfUri, true);
        LogEntry.logOpenDigitalBook(this.pdfUri + " - " + ex.getMessage(), "DOWNLOADING_JSON");
      }
      // When BookConfig failed, contentLoaded is false and bookConfig is not read; otherwise a
      // book not cached offline can only be opened with a connection.
      if(!contentLoaded || (!bookConfig.isOfflineFileAvailable() && !blinkApp.isConnected())) {
        showErrorAndFinish();
        return;
      }

      updateMenuItems();
      List<BookEntry> tocItems = bookConfig.index;
      ListView toc = (ListView)this.containerLayout.findViewById(R.id.toc);
      toc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          handleMenuUnselection(menuPageButton);
          BookEntry entry = (BookEntry)parent.getAdapter().getItem(position);
          openLibro(entry.url, false);
        }
      });
      toc.setAdapter(new TocAdapter(this.activity, tocItems));
      // The old document is detached and dropped before the download; downloadListener.cancel,
      // called after a successful download, hides the header and runs loadPdfDocument.
      if (!bookConfig.isOfflineFileAvailable()) {
        this.downloadListener.start(this.getString(R.string.download_title), this.getString(R.string.download_message), 0);
        try {
          this.pdfViewCtrl.setDoc(null);
        } catch (PDFNetException e) {
          DebugLog.logException(e, null, false);
        }
        this.pdfDoc = null;
        this.downloadThread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              bookConfig.downloadResources(downloadListener);
              downloadListener.cancel();
            } catch (Exception ex) {
              contentLoaded = false;
              // onBackPressed interrupts the download while leaving, so an InterruptedException
              // ends the thread without an error dialog.
              if(InterruptedException.class.isInstance(ex)) {
                return;
              }
              String paths = bookConfig != null ? bookConfig.onlinePath : "bpdf is null";
              DebugLog.logException(ex, "Error al descargar el PDF.1 " + paths, true);
              LogEntry.logOpenPdf(paths + " - " + ex.getMessage(), "DOWNLOADING_PDF");
              runOnUiThread(new Runnable() {
                public void run() {
                  showErrorAndFinish();
                }
              });
            }

          }
        }, "PDFDownloadPDF");
        this.downloadThread.start();
        return;
      } else {
        loadPdfDocument();
      }
    } else {
      // A plain PDF is cached at a local path derived from its URI and downloaded only when that
      // file is missing.
      if (contentFormat == ContentFormat.PDF) {
        // Archivo en cache
        final String localPath = UrlHelper.toLocalFilePath(this.pdfUri);
        if (!(new File(localPath)).exists() && !blinkApp.isConnected()) {
          contentLoaded = false;
          showErrorAndFinish();
          return;
        }

        if (!(new File(localPath)).exists()) {
          this.downloadListener.start(this.getString(R.string.download_title), this.getString(R.string.download_message), 0);
          try {
            this.pdfViewCtrl.setDoc(null);
          } catch (PDFNetException e) {
            DebugLog.logException(e, null, false);
          }
          this.pdfDoc = null;
          this.downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                PdfDownloadHelper.downloadPdf(PdfDownloadHelper.buildDownloadUrl(pdfUri, false), localPath, downloadListener);
                downloadListener.cancel();
              } catch (Exception ex) {
                contentLoaded = false;
                if(InterruptedException.class.isInstance(ex)) {
                  return;
                }
                DebugLog.logException(ex, "Error al descargar PDF.2 " + pdfUri, true);
                LogEntry.logOpenPdf(pdfUri + " - " + ex.getMessage(), "DOWNLOADING_PDF");
                runOnUiThread(new Thread(new Runnable() {
                  @Override
                  public void run() {
                    showErrorAndFinish();
                  }
                }));
              }

            }
          }, "PDFDownloadPDF");
          this.downloadThread.start();
          return;
        } else {
          loadPdfDocument();
        }
      }
    }

    return;

  }

  /**
   * Opens the cached or downloaded file on the UI thread. Returns early if the view is gone or
   * loading failed. Clears downloadThread so onBackPressed no longer waits on a download.
   * Synchronized with saveAnnotations, so the save loop never sees half of a new document.
   */
  private synchronized void loadPdfDocument() {

    if(pdfViewCtrl == null || !contentLoaded) {
      return;
    }
    downloadThread = null;
    int currentSavedPage = 1;
    if (isPdfJson(contentFormat)) {
      docId = bookConfig.docId;
      DebugLog.info("Cargar PDF: " + bookConfig.offlinePath);

      try {
        pdfDoc = new PDFDoc(bookConfig.offlinePath);
        // When the default security handler cannot open the file, the standard handler is tried
        // with the user's decrypted key.
        if(!pdfDoc.initSecurityHandler()) {
          pdfDoc.initStdSecurityHandler(new String(blinkApp.userData.getDecryptedKey()));
        }
      }catch (Exception ex) {
        // The cached file is deleted so the next open downloads it again, and the dialog's button
        // finishes the activity.
        pdfDoc = null;

        DebugLog.logException(ex, "Error al cargar el PDF JSON " + bookConfig.offlinePath, true);
        LogEntry.logOpenDigitalBook(pdfUri + " - " + ex.getMessage(), "DECODING_JSON");


        (new File(bookConfig.offlinePath)).delete();

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showFinishDialog();
          }
        });

        return;
      }



      if (pdfDoc != null) {
        try {
          // Pin widgets are added to the document under the write lock, which finally releases
          // even when adding fails.
          this.pdfViewCtrl.docLock(true);
          PinWidgetFactory.addPinWidgets(this.pdfDoc, this.bookConfig.pins);
        } catch (Exception ex) {
          DebugLog.logException(ex, "Error al cargar pines", true);
          LogEntry.logOpenDigitalBook(pdfUri + " - " + ex.getMessage(), "LOADING_PINES");
        } finally {
          this.pdfViewCtrl.docUnlock();
        }
      }

    } else if (contentFormat == ContentFormat.PDF) {
      final String localPath = UrlHelper.toLocalFilePath(this.pdfUri);
      try {
        DebugLog.info("Cargar PDF: " + localPath);
        pdfDoc = new PDFDoc(localPath);

        if(!pdfDoc.initSecurityHandler()) {
          pdfDoc.initStdSecurityHandler(new String(blinkApp.userData.getDecryptedKey()));
        }
      } catch (Exception ex) {
        pdfDoc = null;

        DebugLog.logException(ex, "Error al cargar PDF", true);
        LogEntry.logOpenPdf(localPath + " - " + ex.getMessage(), "LOADING_PDF");

        // A plain PDF that cannot be opened has its cached file deleted, and loading goes on with
        // a null document.
        try {
          (new File(localPath)).delete();
        } catch (Exception ignored) {
        }
      }
    }

    // Without a docId there is no saved page and no annotation file; the document opens at page 1
    // unless initialPage names a page.
    if (docId != null && !docId.equals("") && pdfDoc != null) {
      // The counter read here is the one saveCurrentPage writes under the same docId.
      int pageNumber = blinkApp.userData.getCounterValue(docId);
      currentSavedPage = pageNumber;
      annotPath = UrlHelper.getPdfLocalPath(docId, contentFormat);

      try {
        this.pdfViewCtrl.docLock(true);
        annots = AnnotationParser.loadAnnotations(annotPath, pdfDoc);
      } catch (Exception ex) {
        // A file that cannot be parsed leaves an empty annotation set, and its path is recorded
        // with AppLogger under annotFileParseError.
        annots = new JSONObject();
        AppLogger.setKey("annotFileParseError", annotPath);

        DebugLog.logException(ex, "Error al cargar las anotaciones", true);
        LogEntry.logOpenPdf(annotPath + " - " + ex.getMessage(), "PARSING_ANNOTS_BOOKMARKS");


      } finally {
        pdfViewCtrl.docUnlock();
      }
    }

    // The stored or orientation-based presentation mode is set on the viewer before the document
    // is.
    this.applyPresentationMode(null);
    try {
      this.pdfViewCtrl.setDoc(pdfDoc);
      if (this.docId != null && !this.docId.equals("") && pdfDoc != null) {
        try {
          // A missing or unreadable bookmark file only logs a warning.
          BookmarkManager.importPdfBookmarks(this.pdfViewCtrl, AnnotationParser.loadBookmarks(this.annotPath));
        } catch (Exception ex) {
          DebugLog.warning("Aún no existen bookmarks en este pdf: " + pdfDoc.getFileName());
        }
      }
    } catch (PDFNetException e) {
      contentLoaded = false;
      pdfDoc = null;
      loading = false;

      DebugLog.logException(e, "Error al cargar PDF", true);
      LogEntry.logOpenPdf(getPdfUriValue() + " - " + e.getMessage(), "LOADING_PDF");
      return;
    }
    // Example: initialPage -1 with a saved page of 12 becomes 12, and -2 on a 40-page document
    // becomes 40. A result of 1 or less leaves initialPage unchanged, and applyInitialPage then
    // does nothing because it needs a page above 1.
    int page = this.initialPage;
    if(page==-1) {
      page = currentSavedPage;
    }
    if(page==-2) {
      page = pdfViewCtrl.getPageCount();
    }

    if (page > 1) {
      DebugLog.verbose("SETTING CURRENT PAGE:" + page);
      this.initialPage = page;
    }

    // Menu taps are accepted from here on.
    loading = false;

    initOverlayWebView();
    bindNavButtons();
  }

  /**
   * Only books with an empty overlay URL get the transparent web view over the pages; it exposes a
   * WebViewBridge to scripts as the object Android and loads the class page with the overlay URL's
   * query string. The TOC, timer, gamification and lateral page calls all need this view.
   */
  private void initOverlayWebView() {
    if (bookConfig != null && bookConfig.hasEmptyOverlay()) {
      DebugLog.debug("--Creating overlay webview");
      this.webView = (WebView) this.containerLayout.findViewById(R.id.overlayWebView);

      WebViewScripts.configure(this.webView, false);
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.addJavascriptInterface(new WebViewBridge(this.activity), "Android");
      this.webView.setWebViewClient(new BlinkWebViewClient(new PdfWebHandler(this.activity), true));
      this.webView.setBackgroundColor(Color.TRANSPARENT);


      DebugLog.debug("urlEmptyOverlay:" + bookConfig.getEmptyOverlayUrl());

      String overlayUrl = UrlHelper.toAbsoluteUrl("/coursePlayer/webclass.html.php?" + UrlHelper.getQuery(bookConfig.getEmptyOverlayUrl()));
      this.webView.loadUrl(overlayUrl);
    } else {
      DebugLog.error("urlEmptyOverlay not loaded in json");
    }

  }

  /**
   * Without a BookConfig, as for a plain PDF, bookmarks and the outline are both allowed.
   */
  private Boolean bookmarksEnabled() {
    return bookConfig == null || bookConfig.isBookmarksEnabled();
  }

  private Boolean outlineEnabled() {
    return bookConfig == null || !bookConfig.isOutlineDisabled();
  }

  /**
   * Only plain PDFs can be copied. The cached file is copied under logicalName or its own name,
   * its security is removed with the user's key, and on Android 10 and later the copy is also
   * stored through saveToDownloads. removedSecurity is true as soon as the copy returned a file,
   * and a failure while removing security switches the toast to the error message.
   */
  private void copyPdfToDownloads() {
    if (isPdfJson(contentFormat)) {
      DebugLog.error("Not allowed to copy a libro digital pdf");
      return;
    }
    File original = new File(UrlHelper.toLocalFilePath(pdfUri));
    String fileName = logicalName != null ? logicalName : original.getName();
    File finalFile = FileUtils.copyToDownloads(activity, original, fileName);
    boolean removedSecurity = finalFile != null;
    int result = removedSecurity ? R.string.copy_success : R.string.copy_error;
    try {
      if(removedSecurity) {
        removePdfSecurity(finalFile);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          FileUtils.saveToDownloads(activity, "application/pdf", finalFile, fileName);
        }

      }
    }catch (PDFNetException | IOException ex){
      DebugLog.error("Remove pdf password not working:" + ex.getMessage());
      result = R.string.copy_error;
    }
    Toast.makeText(this.activity, this.getResources().getString(result), Toast.LENGTH_SHORT).show();
  }

  /**
   * Opens the copy with the same security handler fallback as loadPdfDocument, strips its security
   * and saves it incrementally over the same path.
   */
  private void removePdfSecurity(File finalFile) throws PDFNetException, IOException {
    PDFDoc doc = new PDFDoc(finalFile.getAbsolutePath());
    if(!doc.initSecurityHandler()) {
      doc.initStdSecurityHandler(new String(BlinkApp.getInstance().userData.getDecryptedKey()));
    }
    doc.removeSecurity();
    doc.save(finalFile.getAbsolutePath(), SDFDoc.SaveMode.INCREMENTAL, null);
    doc.close();
  }

  /**
   * Each hidden item met so far raises the limit by one, so the first 14 visible items are always
   * action buttons and later ones only if there is room; save copy and search document only show
   * if there is room, and close always shows. Example: with items 2 and 5 hidden, index reaches
   * 16, so positions 0 to 15, which hold 14 visible items, are always shown.
   */
  private void showLandscapeMenuItems() {
    int index = 14;
    for (int i = 0; i < this.menu.size(); i++) {
      if (!this.menu.getItem(i).isVisible()) {
        index++;
      }
      this.menu.getItem(i).setShowAsAction(i >= index || this.menu.getItem(i) == this.menu.findItem(menuSaveCopy) || this.menu.getItem(i) == this.menu.findItem(menuSearchDocument) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    menu.findItem(menuClose).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Applies only to a book with more than one index entry and topic navigation. Both buttons start
   * hidden. Previous shows when page 1 is visible and getPreviousTopic is non-null; next shows
   * when the last page is visible and getNextTopic is non-null. SINGLE_CONT never shows either
   * button.
   */
  private void updateNavButtons() {

 	  if ((bookConfig != null) && (pdfViewCtrl.getDoc() != null) && ((this.canNavigate() || BridgeLoader.loadBridge().activePreviousAndNextLibro()))) {
      if(bookConfig.index.size() == 1) return;

      ImageButton previousButton = (ImageButton) containerLayout.findViewById(R.id.previousButton);
      ImageButton nextButton = (ImageButton) containerLayout.findViewById(R.id.nextButton);
      if ((previousButton != null) && (nextButton != null)) {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        if (pdfViewCtrl.getPagePresentationMode() != PagePresentationMode.SINGLE_CONT) {
          if (isPageVisible(1) && bookConfig.getPreviousTopic() != null) {
            previousButton.setVisibility(View.VISIBLE);
          }

          if (isPageVisible(pdfViewCtrl.getPageCount()) && bookConfig.getNextTopic() != null) {
            nextButton.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Keeps the dialog in messageDialog so the button handlers and onDestroy can dismiss it.
   */
  private void showMessage(String title, String message, String buttonText, View.OnClickListener clickListener,  String secondButtonText, View.OnClickListener secondClickListener) {
    if(this.activity != null) {
      this.messageDialog = BlinkApp.createMessageDialog(this.activity, title, message, buttonText, clickListener, secondButtonText, secondClickListener);
    }
  }

  /**
   * Previous opens its topic at this document's page count. Next opens the getNextTopic entry
   * at page 1 and sets offline mode, which onCreate reads to pick the transition and then clears.
   */
  private void bindNavButtons() {
    if (((this.canNavigate()) || BridgeLoader.loadBridge().activePreviousAndNextLibro())) {
      final ImageButton previousButton = (ImageButton) containerLayout.findViewById(R.id.previousButton);
      final ImageButton nextButton = (ImageButton) containerLayout.findViewById(R.id.nextButton);
      if ((previousButton != null) && (nextButton != null)) {
        previousButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DebugLog.verbose("Previous book clicked");
            BookEntry previousTopic = bookConfig.getPreviousTopic();
            if (previousTopic == null) {
              DebugLog.error("Getting previous Tema");
              return;
            }
            String prevLibro = previousTopic.url;
            DebugLog.verbose(prevLibro);
            openBook(prevLibro, "replace", pdfViewCtrl.getPageCount());
          }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DebugLog.verbose("Next book clicked");
            BookEntry nextTopic = bookConfig.getNextTopic();
            if (nextTopic == null) {
              DebugLog.error("Getting next Tema");
              return;
            }
            String nextLibro = nextTopic.url;
            DebugLog.verbose(nextLibro);
            openBook(nextLibro, "replace", 1);
            BlinkApp.getInstance().setOfflineMode(true);

          }
        });
      }
    }
  }

  /**
   * Used when the content cannot be loaded; the button finishes the activity, and onDestroy
   * dismisses the dialog.
   */
  private void showErrorAndFinish() {
    showMessage(
            getString(R.string.dialog_title),
            getString(R.string.load_error_message),
            getString(R.string.dialog_accept),
            new View.OnClickListener() {
              public void onClick(View view) {
                finish();
              }
            },
            null,
            null
    );
  }

  /**
   * finish decides whether accepting also leaves the viewer; openRelatedPage passes false so the
   * user stays in the book.
   */
  private void showLicenseError(final boolean finish) {
    showMessage(
            getString(R.string.dialog_title),
            getString(R.string.no_license_message),
            getString(R.string.dialog_accept),
            new View.OnClickListener() {
              public void onClick(View view) {
                messageDialog.dismiss();
                if(finish) {
                  finish();
                }
              }
            },
            null,
            null
    );
  }

  /**
   * Shown when a downloaded book file cannot be opened; accepting dismisses the dialog and
   * finishes.
   */
  private void showFinishDialog() {
    showMessage(
            getString(R.string.dialog_title),
            getString(R.string.pdf_error_message),
            getString(R.string.dialog_accept),
            new View.OnClickListener() {
              public void onClick(View view) {
                messageDialog.dismiss();
                finish();
              }
            },
            null,
            null
    );
  }

  /**
   * Shown by openBookPage for a page it cannot map; accepting only dismisses the dialog.
   */
  private void showDismissDialog() {
    showMessage(
            getString(R.string.dialog_title),
            getString(R.string.page_not_available_message),
            getString(R.string.dialog_accept),
            new View.OnClickListener() {
              public void onClick(View view) {
                messageDialog.dismiss();
              }
            },
            null,
            null
    );
  }

  /**
   * Writes the annotation JSON and the exported bookmarks to annotPath only for a document with a
   * docId and a user with the special tier. Returns false otherwise or on failure, which makes
   * saveIfModified keep the modified flags. Runs on the save loop thread as well as on the UI
   * thread.
   */
  private synchronized boolean saveAnnotations() {

    if (this.docId != null && !this.docId.equals("") && pdfDoc != null && BlinkApp.getInstance().hasSpecialTier()) {
      try {
        // The read lock keeps annotation edits out while the document is read.
        this.pdfViewCtrl.docLockRead();
        try {
          String bookmarks = BookmarkManager.exportPdfBookmarks(pdfDoc);
          AnnotationJsonSaver.save(pdfDoc, this.annotPath, this.annots, bookmarks);
        } finally {
          this.pdfViewCtrl.docUnlockRead();
        }
        return true;
      } catch (Exception ex) {
        DebugLog.logException(ex, "Error saving annots", true);
        LogEntry.logOpenPdf(annotPath + " - " + ex.getMessage(), "SAVING_ANNOTS_BOOKMARKS");
      }
    }

    return false;
  }

  /**
   * Runs the overlay's timer script; needs the overlay web view.
   */
  private void toggleTimer() {
    DebugLog.debug("timer toggle");
    if (getWebView() == null) {
      return;
    }
    WebViewScripts.runScript(this.webView, "blink.tools.timer.toggle()");
  }

  /**
   * Sets the book-specific items' visibility from bookConfig, hands the accessible flag to the TTS
   * reader, builds a new PinViewController for the pins panel and reapplies the orientation
   * layout. Called from onCreateOptionsMenu and from loadDocument after BookConfig loads; the menu
   * and bookConfig null checks cover a call where one of them is not there yet.
   */
  private void updateMenuItems() {
    if (this.menu != null) {

      if(this.menu.findItem(menuBack)!=null) {
        this.menu.findItem(menuBack).setVisible(hasBackUrl());
      }

      if(this.menu.findItem(menuRelated)!=null) {
        MenuItem relatedItem = menu.findItem(menuRelated);
        relatedItem.setVisible(bookConfig != null && !bookConfig.getRelatedPages().isEmpty());
      }

      if(this.menu.findItem(menuToc)!=null) {
        MenuItem tocItem = menu.findItem(menuToc);
        tocItem.setVisible(bookConfig != null && bookConfig.getEmptyOverlayUrl() != null);
        // Unless lockedTools is set, the TOC item is disabled here; setTocEnabled can enable it
        // again.
        if(!lockedTools) {
          setMenuItemEnabled(menu.findItem(menuToc), false);
        }
      }

      if(this.menu.findItem(menuTimer)!=null) {
        MenuItem timerItem = menu.findItem(menuTimer);
        timerItem.setVisible(bookConfig != null && bookConfig.isTimerEnabled());
      }

      if (this.menu.findItem(menuGamification) != null) {
        MenuItem gamificationItem = menu.findItem(menuGamification);
        gamificationItem.setVisible(bookConfig != null && bookConfig.isGamificationEnabled());
      }

      if(this.menu.findItem(menuTts) != null) {
        this.ttsReader.setUseLogicalStructure(bookConfig != null && bookConfig.isAccessible());
      }
    }

    if (this.menu != null && this.menu.findItem(menuPageButton) != null) {

      // The page button only shows for a book with an index, no overlay and neither kind of
      // previous/next navigation.
      this.menu.findItem(menuPageButton).setVisible(bookConfig != null && !bookConfig.index.isEmpty() && bookConfig.getEmptyOverlayUrl() == null && !BridgeLoader.loadBridge().activePreviousAndNextLibro() && !this.canNavigate());


      this.menu.findItem(menuPins).setVisible(bookConfig != null && !bookConfig.displayPins.isEmpty());

      if (bookConfig != null) {
        // Each call replaces the controller, so pinViewController always belongs to the current
        // bookConfig.
        pinViewController = new PinViewController(bookConfig, this.activity,
                containerLayout, menu.findItem(menuPins));
        pinViewController.setupList(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleMenuUnselection(menuPins);
            PinItem item = (PinItem) parent.getAdapter().getItem(position);
            openPinItem(item.url, item.kind, item.styleType, item.title, item.priority, item.getExtraText());
          }
        });
      }
    }

    applyOrientation(getResources().getConfiguration());

  }

  public String getPdfUriValue() {
    return this.pdfUri;
  }


  /**
   * The icon is tinted with the enabled or disabled color so the state shows on the item.
   */
  private void setMenuItemEnabled(MenuItem item, boolean enabled) {
    if (item == null) {
      return;
    }
    item.setEnabled(enabled);
    if (enabled) {
      tintIcon(item.getIcon(), R.color.icon_enabled);
    } else {
      tintIcon(item.getIcon(), R.color.icon_disabled);
    }
  }
  /**
   * Starts a ToolModeWaiter, which unselects the item for this tool mode once the active tool has
   * moved to another mode.
   */
  private void startMenuCheck(int newToolModeVal) {
    Thread t = new Thread(new ToolModeWaiter(this, newToolModeVal), "PDFCheckMenu");
    t.start();
  }
  private void tintIcon(Drawable drawable, int colorResource) {
    DisplayHelper.tintDrawable(drawable, ContextCompat.getColor(this.activity, colorResource));
  }
  /**
   * Ignored while loading and for an id not in the menu (the home/up button). Clears the annotation
   * selection and tints the item. Overlay widgets are hidden, except for the items that work
   * through the overlay.
   */
  private void handleMenuSelection(int menuId) {
    if (loading || menu.findItem(menuId) == null) {
      return;
    }


    selectedMenuItem = menu.findItem(menuId);

    this.toolManager.deselectAll();
    DebugLog.verbose("MENU SELECTED:" + selectedMenuItem);
    tintIcon(selectedMenuItem.getIcon(), StyleFactory.getStyle().getSelectedIconColor());
    if(menuId != menuToc &&  menuId != menuTimer && menuId != menuGamification && overlayVisible) {
      hideOverlayWidgets();
    }

    // Ink drawing and erasing lock the screen orientation until the item is unselected.
    if (menuId == ToolMode.INK_CREATE.getValue()) {

      DisplayHelper.setOrientation(this.activity, ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      toolManager.setTool(this.toolManager.createTool(ToolMode.INK_CREATE, this.toolManager.getTool()));

    } else if (menuId == ToolManager.ToolMode.INK_ERASER.getValue()) {
      DisplayHelper.setOrientation(this.activity, ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      toolManager.setTool(this.toolManager.createTool(ToolMode.INK_ERASER, this.toolManager.getTool()));


    } else if (menuId == ToolManager.ToolMode.TEXT_ANNOT_CREATE.getValue()) {
      // Text tools can change mode on their own, so a waiter watches for the change and then
      // unselects the item.
      toolManager.setTool(this.toolManager.createTool(ToolMode.TEXT_ANNOT_CREATE, this.toolManager.getTool()));
      startMenuCheck(ToolMode.TEXT_ANNOT_CREATE.getValue());

    } else if (menuId == ToolManager.ToolMode.TEXT_CREATE.getValue()) {

      toolManager.setTool(this.toolManager.createTool(ToolMode.TEXT_CREATE, this.toolManager.getTool()));
      startMenuCheck(ToolMode.TEXT_CREATE.getValue());

    } else if (menuId == ToolMode.TEXT_HIGHLIGHT.getValue()) {

      toolManager.setTool(this.toolManager.createTool(ToolMode.TEXT_HIGHLIGHT, this.toolManager.getTool()));
      startMenuCheck(ToolMode.TEXT_HIGHLIGHT.getValue());

    } else if (menuId == ToolMode.TEXT_UNDERLINE.getValue()) {

      toolManager.setTool(this.toolManager.createTool(ToolMode.TEXT_UNDERLINE, this.toolManager.getTool()));
      startMenuCheck(ToolMode.TEXT_UNDERLINE.getValue());

    } else if (menuId == ToolMode.TEXT_STRIKEOUT.getValue()) {

      toolManager.setTool(this.toolManager.createTool(ToolMode.TEXT_STRIKEOUT, this.toolManager.getTool()));
      startMenuCheck(ToolMode.TEXT_STRIKEOUT.getValue());

    } else if (menuId == menuSearch) {

      if (this.searchController != null) {
        this.searchController.openSearch();
      }
    } else if (menuId == menuPageButton) {
      togglePageButton();
    } else if (menuId == menuPins) {
      if (this.pinViewController != null) {
        // With onlyActiveResources the list shows only pins on the visible pages.
        if(bookConfig.onlyActiveResources) {
          this.pinViewController.getAdapter().applyFilter(pineFilter);
        }
        this.pinViewController.showPanel();
      }
    } else if(menuId == menuTts) {
      ttsReader.toggleReading();
    } else if (menuId == menuPresentationMode) {
      togglePresentationMode();
    } else if (menuId == menuRelated) {
      goToRelatedPage();
    } else if (menuId == menuSaveCopy) {
      // From API 29 the copy runs without a storage permission; earlier versions request it with
      // code 8 and copy only when it is already granted.
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        this.copyPdfToDownloads();
      }else {
        final int code = 8;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        } else {
          this.copyPdfToDownloads();
        }
      }

      // Save copy is a one-shot action, so its item is unselected at once, as undo, redo,
      // thumbnails, bookmarks and search document are below.
      handleMenuUnselection(menuId);
    } else if (menuId == menuBack) {
      this.openBackUrl();

    } else if (menuId == menuToc) {
        // The overlay items act and unselect only when the web view exists; without it the item
        // stays tinted as selected.
        if(this.getWebView()!=null) {
          this.toggleLateralMenu();
          handleMenuUnselection(menuId);
        }


    } else if (menuId == menuTimer) {
      if(this.getWebView()!=null) {
        this.toggleTimer();
        handleMenuUnselection(menuId);
      }

    } else if (menuId == menuGamification) {
      if(this.getWebView()!=null) {
        this.toggleGamificationScore();
        handleMenuUnselection(menuId);
      }
    } else if (menuId == menuRedo) {
      // jumpToUndoRedo moves the view to the change that was redone or undone.
      UndoRedoManager.jumpToUndoRedo(this.pdfViewCtrl, this.toolManager.getUndoRedoManger().redo(), true);
      updateUndoRedoItems();
      handleMenuUnselection(menuId);

    } else if (menuId == menuUndo) {
      UndoRedoManager.jumpToUndoRedo(this.pdfViewCtrl, this.toolManager.getUndoRedoManger().undo(), true);
      updateUndoRedoItems();
      handleMenuUnselection(menuId);
    } else if (menuId == menuThumbnails) {
      this.dialogLauncher.showThumbnails();

      handleMenuUnselection(menuId);
    } else if (menuId == menuBookmarks) {
      this.dialogLauncher.showBookmarks(this.outlineEnabled(), bookmarksEnabled());
      handleMenuUnselection(menuId);
    }  else if (menuId == menuNightMode) {

      // Night mode sets color mode 3 and stays on until it is tapped again, as tracked by inkFlag.
      dialogLauncher.setColorMode(3);

    } else if (menuId == menuSearchDocument) {

      String localPath = UrlHelper.toLocalFilePath(this.pdfUri);

      this.dialogLauncher.searchDocument(new File(localPath).getName());
      handleMenuUnselection(menuId);
    }
  }
  private void toggleGamificationScore() {
    DebugLog.debug("gamification score toggle");
    if (getWebView() == null) {
      return;
    }
    WebViewScripts.runScript(this.webView, "blink.gamification.scoreboard.toggle()");
  }
  /**
   * Checks the current page first, then the other visible pages, and opens the first that has a
   * related entry. Example: with current page 10 and pages 10 and 11 visible, 10 is checked and
   * then 11; nothing opens when neither has an entry.
   */
  private void goToRelatedPage() {
    List<Integer> pages = new ArrayList<>();
    int currentPage = pdfViewCtrl.getCurrentPage();
    pages.add(currentPage);
    DebugLog.verbose("CURRENT PAGE"+currentPage);
    int[] allPages = pdfViewCtrl.getVisiblePages();
    if(allPages.length > 1){
      DebugLog.verbose("MORE PAGES");
      for (int i : allPages) {
        if(i!=currentPage ) {
          pages.add(i);
        }
      }
    }
    HashMap<Integer, PageInfo> relatedPages = bookConfig.getRelatedPages();
    for (int p:pages) {
      DebugLog.verbose("CHECKING PAGE:"+p);
      if (relatedPages.containsKey(p)) {

        openRelatedPage(p);
        break;
      }
    }
  }

  /**
   * Annotation tools and undo/redo are visible only in landscape. As in showLandscapeMenuItems the
   * limit rises with each hidden item, so the first 5 visible items are always action buttons;
   * save copy, search document, the page button and pins only show if there is room, and close
   * always shows.
   */
  private void showTabletMenuItems() {
    Configuration config = getResources().getConfiguration();
    int index = 5;
    for (int i = 0; i < this.menu.size(); i++) {
      if (this.menu.getItem(i) == this.menu.findItem(ToolManager.ToolMode.INK_CREATE.getValue()) || this.menu.getItem(i) == this.menu.findItem(ToolManager.ToolMode.INK_ERASER.getValue()) || this.menu.getItem(i) == this.menu.findItem(ToolMode.TEXT_ANNOT_CREATE.getValue()) || this.menu.getItem(i) == this.menu.findItem(ToolMode.TEXT_CREATE.getValue()) || this.menu.getItem(i) == this.menu.findItem(ToolMode.TEXT_HIGHLIGHT.getValue()) || this.menu.getItem(i) == this.menu.findItem(menuUndo) || this.menu.getItem(i) == this.menu.findItem(menuRedo)) {
        this.menu.getItem(i).setVisible(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
      }
      if (!this.menu.getItem(i).isVisible()) {
        index++;
      }
      this.menu.getItem(i).setShowAsAction(i >= index || this.menu.getItem(i) == this.menu.findItem(menuSaveCopy) || this.menu.getItem(i) == this.menu.findItem(menuSearchDocument) || this.menu.getItem(i) == this.menu.findItem(menuPageButton) || this.menu.getItem(i) == this.menu.findItem(menuPins) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    menu.findItem(menuClose).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Looks up the related entry for a page of this book. Title or path "-2" shows the license error
   * (logged as NO_LICENCE) and "-1" the error dialog that finishes (logged as NO_COURSE);
   * otherwise the related book opens at the entry's version as page, with this book and page
   * passed along. A page with no entry gives a null PageInfo, and the resulting exception ends in
   * the error toast.
   */
  private void openRelatedPage(int relatedPage) {
    try {

      HashMap<Integer, PageInfo> relatedPages =    bookConfig.getRelatedPages();
      PageInfo pi = relatedPages.get(relatedPage);


      if ((pi.getTitle().equals("-2") || pi.getPath().equals("-2"))) {
        showLicenseError(false);
        LogEntry.logOpenDigitalBook(bookConfig.offlinePath, "NO_LICENCE");
        return;
      }
      if ((pi.getTitle().equals("-1") || pi.getPath().equals("-1"))) {
        showErrorAndFinish();
        LogEntry.logOpenDigitalBook(bookConfig.offlinePath, "NO_COURSE");
        return;
      }

      String bookUrl = UrlHelper.bookHtmlUrl(pi.getTitle(), pi.getPath());

      DebugLog.debug("Sending message toogle open book");

      int toPage = pi.getVersion();

      String currentLibro = getCurrentPageKey();
      int currentPage = pdfViewCtrl.getCurrentPage();
      sendOpenBookMessage(bookUrl, "replace", toPage, true /*onlyActivateWindow*/, currentLibro, currentPage);

    } catch (Exception ex) {
      Toast.makeText(this.activity, getString(R.string.related_open_error), Toast.LENGTH_SHORT)
              .show();
    }

  }

  /**
   * Opens backUrl at backPage with the replace mode.
   */
  private void openBackUrl() {
    openBook(backUrl, "replace", backPage);
  }

  /**
   * Opens with no back information: a null URL and page 0.
   */
  private void openBook(String url, String inflate, int page) {
    sendOpenBookMessage(url, inflate, page, true, null, 0);
  }

  /**
   * Forwards the request through the WindowBlocker's messenger; inflate is the open mode, such as
   * replace, and backUrl and backPage travel with the request.
   */
  private void sendOpenBookMessage(String url, String inflate, int page, boolean onlyActivateWindow, String backUrl, int backPage) {
    DebugLog.debug("Sending message open book");

    this.windowBlocker.getMessenger().openPdf(url, page, inflate, onlyActivateWindow, backUrl, backPage);
  }

  /**
   * Phones in portrait keep the annotation tools, TOC, gamification, related, timer and close as
   * action buttons and move every other item, undo and redo included, into the overflow.
   */
  private void showPortraitMenuItems() {
    for (int i = 0; i < this.menu.size(); i++) {
      if (this.menu.getItem(i) != this.menu.findItem(ToolManager.ToolMode.INK_CREATE.getValue()) && this.menu.getItem(i) != this.menu.findItem(ToolManager.ToolMode.INK_ERASER.getValue()) && this.menu.getItem(i) != this.menu.findItem(ToolMode.TEXT_ANNOT_CREATE.getValue()) && this.menu.getItem(i) != this.menu.findItem(ToolMode.TEXT_CREATE.getValue()) && this.menu.getItem(i) != this.menu.findItem(ToolMode.TEXT_HIGHLIGHT.getValue())
              && this.menu.getItem(i) != this.menu.findItem(menuToc)
              && this.menu.getItem(i) != this.menu.findItem(menuGamification)
              && this.menu.getItem(i) != this.menu.findItem(menuRelated)
              && this.menu.getItem(i) != this.menu.findItem(menuTimer)
              && this.menu.getItem(i) != this.menu.findItem(menuClose)
              ) {
        this.menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      } else {
        this.menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
    }
  }

  /**
   * setScreenSize receives a page view mode and a presentation mode value;
   * applyPresentationMode(null) and isContinuousMode decode getScreenWidth and getScreenHeight as
   * those modes. The first call passes the viewer's current modes and the second the new ones.
   */
  private void applyViewMode(PageViewMode mode, PagePresentationMode view) {
    blinkApp.setScreenSize(this.pdfViewCtrl.getPageViewMode().getValue(), this.pdfViewCtrl.getPagePresentationMode().getValue());
    this.pdfViewCtrl.setPageViewMode(mode);
    this.pdfViewCtrl.setPagePresentationMode(view);
    blinkApp.setScreenSize(mode.getValue(), view.getValue());

    updateNavButtons();
    updateMenuItemIcon(menu.findItem(menuPresentationMode));
  }
  /**
   * Does nothing while the orientation is fixed. Example in landscape: FACING becomes SINGLE_CONT
   * at fit width, and SINGLE_CONT goes back to FACING at fit page unless the book asks for single
   * pages or a right-hand start.
   */
  private void togglePresentationMode() {
    if (DisplayHelper.isOrientationFixed(activity)) {
      return;
    }
    PagePresentationMode currentMode = pdfViewCtrl.getPagePresentationMode();
    PagePresentationMode mode;
    PageViewMode pvm;
    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Portrait
      if(currentMode == PagePresentationMode.SINGLE_CONT) {
        // From SINGLE_CONT to SINGLE
        pvm = PageViewMode.FIT_PAGE;
        mode = PagePresentationMode.SINGLE;
      }else {
        // Portrait to SINGLE_CONT
        pvm = PageViewMode.FIT_WIDTH;
        mode = PagePresentationMode.SINGLE_CONT;
      }
    } else {
      // From Landscape to change
      if(currentMode!=PagePresentationMode.FACING_COVER && currentMode!=PagePresentationMode.FACING && currentMode!=PagePresentationMode.SINGLE) {
        // From a continuous mode back to a page mode
        if(bookConfig!=null && bookConfig.singlePageMode){
          mode = PagePresentationMode.SINGLE;
          pvm = PageViewMode.FIT_PAGE;
        }else {
          if (bookConfig != null && bookConfig.startsOnRightPage) {
            mode = PagePresentationMode.FACING_COVER;
            pvm = PageViewMode.FIT_PAGE;
          } else {
            mode = PagePresentationMode.FACING;
            pvm = PageViewMode.FIT_PAGE;
          }
        }

      }else if(currentMode==PagePresentationMode.FACING_COVER){
        // From FACING_COVER to SINGLE_CONT
        mode = PagePresentationMode.SINGLE_CONT;
        pvm = PageViewMode.FIT_WIDTH;
      }else if(currentMode==PagePresentationMode.FACING){
        // From FACING to SINGLE_CONT
        mode = PagePresentationMode.SINGLE_CONT;
        pvm = PageViewMode.FIT_WIDTH;
      }else{
        // From SINGLE to SINGLE_CONT
        mode = PagePresentationMode.SINGLE_CONT;
        pvm = PageViewMode.FIT_WIDTH;
      }

    }

    applyViewMode(pvm, mode);



  }
  /**
   * With a null config, as before setDoc, the stored modes are reused only when they are
   * continuous, and otherwise the current configuration decides. PDF_JSON books get single pages
   * in portrait, continuous single pages on phone-sized landscape screens, and otherwise single,
   * facing-with-cover or facing pages as the book asks; plain PDFs always scroll continuously at
   * fit width. onConfigurationChanged passes its config, so rotation always chooses by
   * orientation.
   */
  public void applyPresentationMode(Configuration newConfig) {
    PageViewMode pageViewMode;
    PagePresentationMode presentationMode;
    if(newConfig==null) {
      int savedWidth =blinkApp.getScreenWidth();
      int savedHeight =blinkApp.getScreenHeight();
      pageViewMode = PageViewMode.valueOf(savedWidth);
      presentationMode = PagePresentationMode.valueOf(savedHeight);
      // valueOf results are checked for null before the stored modes are used.
      if(presentationMode!=null && pageViewMode!=null && isContinuousMode()) {

        applyViewMode(pageViewMode, presentationMode);
        return;
      }
      newConfig = blinkApp.getResources().getConfiguration();
    }
    if (isPdfJson(contentFormat)) {

      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        DebugLog.verbose("- PresentationMode: Portrait");

        pageViewMode = PageViewMode.FIT_PAGE;
        presentationMode = PagePresentationMode.SINGLE;
      } else if (DisplayHelper.isPhoneSized(this)) {
        DebugLog.verbose("- PresentationMode: Small < 9");

        pageViewMode = PageViewMode.FIT_WIDTH;
        presentationMode = PagePresentationMode.SINGLE_CONT;
      } else {
        if (bookConfig.singlePageMode) {
          DebugLog.verbose("- PresentationMode: forceSinglePage");

          pageViewMode = PageViewMode.FIT_PAGE;
          presentationMode = PagePresentationMode.SINGLE;
        } else if (bookConfig.startsOnRightPage) {
          DebugLog.verbose("- PresentationMode: startsOnRightPage");

          pageViewMode = PageViewMode.FIT_PAGE;
          presentationMode = PagePresentationMode.FACING_COVER;
        } else {
          DebugLog.verbose("- PresentationMode: default");

          pageViewMode = PageViewMode.FIT_PAGE;
          presentationMode = PagePresentationMode.FACING;
        }
      }
    } else {
      pageViewMode = PageViewMode.FIT_WIDTH;
      presentationMode = PagePresentationMode.SINGLE_CONT;
    }

    applyViewMode(pageViewMode, presentationMode);
  }


  /**
   * Read by updateMenuItems: while true, the TOC item is not disabled there.
   */
  protected void setLockedTools(boolean locked) {
    lockedTools = locked;
  }
  public void setTocEnabled(Boolean enabled) {
    setMenuItemEnabled(this.menu.findItem(menuToc), enabled);
  }


  private long getSaveIntervalSeconds() {
    return 30;
  }

  /**
   * Stores the current page under docId for loadPdfDocument to restore; nothing is stored without
   * a docId.
   */
  private void saveCurrentPage() {
    if (this.docId != null && !this.docId.equals("") && pdfViewCtrl != null) {
      blinkApp.userData.setCounter(this.docId, pdfViewCtrl.getCurrentPage());
    }
  }

  public boolean isPdfJson(ContentFormat contentFormat){
    return contentFormat == ContentFormat.PDF_JSON;
  }

  public Handler getHandler() {
    return this.viewHandler;
  }

  /**
   * Reads bookConfig, which loadDocument has just built when it calls this.
   */
  public boolean shouldShowDictionary() {
    return bookConfig.isDictionaryEnabled();
  }

  public void toggleInkFlag(){
    inkFlag = !inkFlag;
  }
  /**
   * Runs from onDocumentLoaded; jumps once per activity and only to pages above 1.
   */
  public void applyInitialPage() {

    if(!initialPageSet && this.initialPage > 1 && this.pdfViewCtrl != null) {
      DebugLog.verbose("setting init page:"+initialPage);
      initialPageSet =true;
      this.goToPage(this.initialPage);
    }

  }
  /**
   * Starts the overlay timer only for books with the timer enabled; bookConfig is read only when
   * the web view exists.
   */
  public void initTimer() {

    if (getWebView() == null || !bookConfig.isTimerEnabled()) {
      return;
    }

    DebugLog.debug("Timer init");
    WebViewScripts.runScript(this.webView, "blink.tools.timer.init()");
  }

  /**
   * First half of a tap: unselects the previous tool item and returns its id, or, when an instant
   * action is on and one is tapped, switches it off and returns the tapped id. handleMenuItemClick
   * then skips selecting an item whose id came back, so a second tap turns it off. Returns 0 when
   * nothing was unselected.
   */
  public  int restorePendingMenu(MenuItem item){
    int menuId = item.getItemId();
    int previousSelectionId = 0;
    if(selectedMenuItem !=null) {
      if(!isInstantAction(selectedMenuItem.getItemId())) {
        previousSelectionId = selectedMenuItem.getItemId();
        handleMenuUnselection(previousSelectionId);
      }
    }
    if(inkFlag && isInstantAction(menuId)) {
      // Si se selecciona menú de paginas o de modo noche
      handleMenuUnselection(menuId);
      previousSelectionId =menuId;
    }
    return previousSelectionId;
  }

  public boolean isUrlBlocked(String url) {
    return blinkApp.getUrlBlocker().isUrlBlocked(url);
  }

  public void openPinItem(String url, ResourceKind kind, PopoverMode styleType, String title, int priority, String extraParams) {
    if(toolManager.getTool().getToolMode() != ToolMode.PAN) return;

    String resolvedUrl = pinViewController.resolveUrl(url, kind);
    DebugLog.debug("Pine URL_ORIGINAL: "+url);
    if(kind == ResourceKind.DOCUMENTO && BookLoader.isBook(resolvedUrl)) {
      DebugLog.debug("run pine documento librodigital: "+url);
      if(UrlHelper.isHttpUrl(resolvedUrl) && !blinkApp.isConnected()) {
        Toast.makeText(activity, getString(R.string.no_connection_message), Toast.LENGTH_SHORT).show();
        return;
      }
      this.openLibro(resolvedUrl, true);
    } else if(kind==ResourceKind.LINK) {
      // llamada a la API para abrir un PDF concreto
      RestUrl ru = RestUrl.parse(url);
      if (ru != null && ru.getAction() == RestUrl.RestAction.openPDF ) {
        DebugLog.debug("Rest openpdf");
        // page and pageBack must be integers; Integer.parseInt throws for a missing or non-numeric
        // value.
        int bpage = Integer.parseInt(ru.getQueryParam("page"));
        String bmode = ru.getQueryParam("mode");
        String bjson = ru.getQueryParam("url");
        String burlBack = ru.getQueryParam("urlBack");
        int bBackPage = Integer.parseInt(ru.getQueryParam("pageBack"));
        boolean openFromRelated = Boolean.parseBoolean(ru.getQueryParam("from_related"));
        this.sendOpenBookMessage(bjson, bmode, bpage, openFromRelated, burlBack, bBackPage);
      } else if(kind==ResourceKind.LINK && url.contains("page://")) {
        String pageParam = url.substring(7);
        if(ParseUtils.isInteger(pageParam)) {
          openBookPage(ParseUtils.parseIntOrNull(pageParam));
        }else if(pageParam.equals("related")){
          openRelatedPage(priority);
        }
      } else {
        this.pinViewController.runResource(url, kind, styleType, title, bookConfig.courseId, fromRelated, extraParams);
      }
    }else {
      this.pinViewController.runResource(url, kind, styleType, title, bookConfig.courseId, fromRelated, extraParams);
    }
  }

  public void showUnavailableToast(){
    if(activity != null) {
      Toast.makeText(activity, com.pelvilio.base.R.string.feature_unavailable, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Second half of a tap: a tool item is selected unless restorePendingMenu just unselected it,
   * and an instant action only while it is off.
   */
  public void handleMenuItemClick(int menuId, int previousSelectionId){
    if(!isInstantAction(menuId)) {
      if(previousSelectionId!=menuId) {
        handleMenuSelection(menuId);
      }
    }else if(!inkFlag){
      handleMenuSelection(menuId);
    }
  }

  /**
   * Returns the viewer's result for setCurrentPage.
   */
  public boolean goToPage(int page) {
    return pdfViewCtrl.setCurrentPage(page);
  }

  /**
   * Redraws the view after BookLoader moved this book to another page.
   */
  public void refreshPage() {
    pdfViewCtrl.update(true);
  }

  /**
   * Called when reading aloud ends or fails: the TTS item is unselected, which also stops the
   * reader.
   */
  public void updateTtsMenuItem(MenuItem item) {
    handleMenuUnselection(item.getItemId());
  }



  /**
   * Sets where the back item leads and the page to open, and shows the back item when the menu
   * already exists.
   */
  public void setBackNavigation(String url, int pageBack, int pageOpen){
    this.backUrl = url;
    this.backPage = pageBack;
    this.initialPage = pageOpen;
    if(this.menu!=null && this.menu.findItem(menuBack)!=null) {
      this.menu.findItem(menuBack).setVisible(true);
    }
  }
  /**
   * Cancels a running download and waits for its thread to end, under a progress dialog, before
   * leaving. The wait runs on a thread of its own, so the UI thread draws the dialog meanwhile.
   */
  @Override
  public void onBackPressed() {
        /* Descarga de resource */
    if (downloadThread != null && downloadThread.isAlive()) {
      final ProgressDialog progress = ProgressDialog.show(activity, "",
              getString(R.string.cancelling_download), true);
      // A local copy, since loadPdfDocument can clear the field meanwhile; an InterruptedException
      // from the download returns without an error dialog.
      final Thread download = downloadThread;
      download.interrupt();
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            download.join();
          } catch (InterruptedException ex) {
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progress.dismiss();
              PDFView.super.onBackPressed();
            }
          });
        }
      }, "PDFCancelDownload").start();
      return;
    }

    super.onBackPressed();
  }

  /**
   * Reapplies the menu layout and presentation mode for the new orientation; failures are only
   * logged.
   */
  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    this.runOnUiThread(new Runnable() {
      public void run() {
        try {

          applyOrientation(newConfig);
          applyPresentationMode(newConfig);
        } catch (Exception ex) {
          DebugLog.logException(ex, "Error en onConfigurationChanged()", true);
        }
      }
    });
  }

  /**
   * Reads the intent extras (page and back page default to -1, format to PDF), creates the viewer,
   * tool manager and window blocker and inflates the layout; the document itself loads later
   * through ViewHandler. If PDFNet disk caching cannot be enabled, it returns before any view is
   * set.
   */
  @Override
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    this.pdfUri = this.getIntent().getStringExtra("pdfUri");
    this.initialPage = this.getIntent().getIntExtra("pdfPage", -1);
    this.online_mode = this.getIntent().getBooleanExtra("onlinepdf", false);
    this.logicalName = this.getIntent().getStringExtra("pdfLogicalName");
    DebugLog.verbose("Page opening librodigital:"+this.initialPage);
    this.backUrl = this.getIntent().getStringExtra("pdfUrlBack");
    DebugLog.verbose("URL BACK opening librodigital:"+this.backUrl);

    this.backPage = this.getIntent().getIntExtra("pdfPageBack", -1);
    DebugLog.verbose("PAGE Back opening librodigital:"+this.backPage);
    this.blinkApp = BlinkApp.getInstance();
    this.fromRelated = this.getIntent().getBooleanExtra("from_related", false);
    DebugLog.verbose("from_related:"+this.fromRelated);
    this.activity = this;
    try {
      PDFNet.setDefaultDiskCachingEnabled(true);
    }catch (Exception ex) {
      return;
    }
    this.viewHandler = new ViewHandler(this.activity);
    this.docId = this.getIntent().getStringExtra("docID");
    // The format arrives as an enum ordinal, the same form loadDocument puts in the intent when it
    // restarts.
    this.contentFormat = ContentFormat.values()[this.getIntent().getIntExtra("pdfTipo", ContentFormat.PDF.ordinal())];
    this.pdfViewCtrl = new PdfTouchViewCtrl(this.activity);

    this.pdfViewCtrl.addDocumentLoadListener(this);
    // posicion anterior
    final PDFViewCtrl.PageChangeListener pcl = new PDFViewCtrl.PageChangeListener() {
      // page holds the page from before a gesture (the ONGOING state). At END, TTS reads the first
      // visible page after a gesture, otherwise the page moved to (after), and page resets to -1.
      int page = -1;
      @Override
      public void onPageChange(int before, int after, PDFViewCtrl.PageChangeState state) {
        if(ttsReader.isReading()) {
          DebugLog.verbose("TTS PAGE CHANGE: "+before+ " to "+after+" "+state);
        }
        if(state == PDFViewCtrl.PageChangeState.ONGOING) {
          page = before;
        }
        if(state == PDFViewCtrl.PageChangeState.END && menu.findItem(menuTts) != null &&
            ttsReader != null &&
            ttsReader.isReading()
        ) {
          if(page!=-1){
            ttsReader.readPage(pdfViewCtrl.getVisiblePages()[0]);
          }else {
            ttsReader.readPage(after);
          }
          page = -1;

        }
      }
     };
    this.pdfViewCtrl.addPageChangeListener(pcl);



    this.pdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
    // The next button sets offline mode before opening a topic; here it picks the enter/exit
    // transition and is reset at once, so later opens slide in.
    if(BlinkApp.getInstance().isOfflineMode()) {
      DebugLog.verbose("transition 2");
      overridePendingTransition(R.anim.transition_enter, R.anim.transition_exit);
    }else {
      DebugLog.verbose("transition 1");
      overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    BlinkApp.getInstance().setOfflineMode(false);
    this.setupActionBar();
    this.containerLayout = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.pdf_view, null, true);
    ((LinearLayout)this.containerLayout.findViewById(R.id.pdfContainer)).addView(this.pdfViewCtrl);
    this.setContentView(this.containerLayout);
    this.toolManager = new PdfToolManager(this.pdfViewCtrl);
    this.toolManager.setBuiltInPageNumberIndicatorVisible(false);
    toolManager.registerAnnotationListener();
    toolManager.registerDocListener();
    this.pdfViewCtrl.setToolManager(this.toolManager);
    this.pdfViewCtrl.setProgressiveRendering(true);
    try {
      pdfViewCtrl.setImageSmoothing(false);
      pdfViewCtrl.setHighlightFields(false);
      pdfViewCtrl.setPathHinting(false);
      pdfViewCtrl.setCaching(true);
      // Cache size in MB is half the heap limit: a 256 MB heap gives 128.
      pdfViewCtrl.setRenderedContentCacheSize(
              (long) (Runtime.getRuntime().maxMemory() / (1024 * 1024) * 0.50));
      pdfViewCtrl.setupThumbnails(true, true, false, 0, 0L, 0d);

      pdfViewCtrl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1, 4);
    } catch (PDFNetException ex) {
      ex.printStackTrace();
    }
    this.windowBlocker = new WindowBlocker(this);
  }

  /**
   * Created once. The preview's release callback sets loading, which blocks menu taps, and its
   * onDestroy callback clears it again.
   */
  @Override
  public void initImagePreview() {
        /* initialise image preview if we haven't done so already */
    if (this.imagePreview == null) {
      this.imagePreview = new ImagePreview(this.containerLayout, new ViewLifecycle() {
        @Override
        public void release() {
          PDFView.this.loading = true;
        }

        @Override
        public void onDestroy() {
          PDFView.this.loading = false;
        }
      });
      this.imagePreview.bindCloseButton();
    }
  }

  /**
   * Accepts a pin when any visible page is among the pages bookConfig lists for its URL; applied
   * when onlyActiveResources is set.
   */
  private PineAdapter.PineFilter pineFilter = new PineAdapter.PineFilter() {

    @Override
    public boolean accept(PinItem item) {
      int[] pages = pdfViewCtrl.getVisiblePages();

      HashSet<Integer> pinnedPages = bookConfig.getPinnedPages(item.url);
      for(int i=0;i<pages.length;i++) {
        if(pinnedPages.contains(pages[i])) return true;
      }
      return false;

    }
  };

  /**
   * Moves download progress onto the UI thread. cancel is also called after each successful
   * download and is what loads the document; the field is cleared in onDestroy.
   */
  private ProgressNotifier downloadListener = new ProgressNotifier(ContentViewType.PDF.ordinal(), false) {

    @Override
    public void cancel() {
      super.cancel();
      PDFView.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setHeaderVisible(false);
          loadPdfDocument();
        }
      });
    }

    @Override
    public void start(final String title, final String message, final int total) {
      super.start(title, message, total);
      PDFView.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setProgress(0);
          titleView.setText(title);
          progressLabel.setText(formatMessage(0));
          setHeaderVisible(true);
        }
      });
    }

    @Override
    protected void updateNotification(final int progress) {
      super.updateNotification(progress);
      PDFView.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setProgress(progress);
          progressLabel.setText(formatMessage(progress));
        }
      });
    }
  };

  @Override
  protected View getContentView() {
    return containerLayout;
  }

  /**
   * headerLayout is bound by ViewHandler, so this needs its message handled first.
   */
  private void setHeaderVisible(boolean visible) {
    headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Tablets hide the home/up button.
   */
  private void setupActionBar() {

    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(StyleFactory.getStyle().getActionBarColor()));
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(StyleFactory.getStyle().getHomeIndicator());
      getSupportActionBar().setHomeButtonEnabled(true);
      if(DisplayHelper.isTablet()) {
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }

    }
  }

  /**
   * Which items exist depends on the format: book items, the page button and pins for PDF_JSON;
   * annotation tools, undo and redo for PDF_JSON or a docId; search document and save copy for
   * plain PDFs; presentation mode everywhere but tablets. The order of adding sets the positions
   * counted by showLandscapeMenuItems and showTabletMenuItems. The search controller is made once,
   * while the TTS reader and dialog launcher are made on each call.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if(isPdfJson(contentFormat)) {
      menu.add(0, menuBack, 0, getString(R.string.menu_back)).setIcon(R.drawable.back_theme);
      menu.add(0, menuToc, 0, getString(R.string.menu_toc)).setIcon(R.drawable.lateral_theme);
      menu.add(0, menuGamification, 0, getString(R.string.menu_gamification)).setIcon(R.drawable.ic_star_theme);
      menu.add(0, menuRelated, 0, getString(R.string.menu_related)).setIcon(R.drawable.related_theme);
      menu.add(0, menuTimer, 0, getString(R.string.menu_timer)).setIcon(R.drawable.cronometro_theme);
    }


    if (isPdfJson(contentFormat) || (docId != null && !docId.equals(""))) {

      MenuItem ink = menu.add(0, ToolManager.ToolMode.INK_CREATE.getValue(), 0, getString(R.string.menu_ink));
      ink.setIcon(R.drawable.ink_theme);
      MenuItem eraser = menu.add(0, ToolManager.ToolMode.INK_ERASER.getValue(), 0, getString(R.string.menu_eraser));
      eraser.setIcon(R.drawable.ink_eraser_theme);
      MenuItem highlight = menu.add(0, ToolMode.TEXT_ANNOT_CREATE.getValue(), 0, getString(R.string.menu_text_annot));
      highlight.setIcon(R.drawable.highlighter_theme);
      MenuItem insert = menu.add(0, ToolMode.TEXT_CREATE.getValue(), 0, getString(R.string.menu_text_create));
      insert.setIcon(R.drawable.insert_theme);
      MenuItem overscore = menu.add(0, ToolMode.TEXT_HIGHLIGHT.getValue(), 0, getString(R.string.menu_highlight));
      overscore.setIcon(R.drawable.overscore_fill_theme);
      MenuItem undo = menu.add(0, menuUndo, 0, getString(R.string.menu_undo));
      undo.setIcon(R.drawable.undo_theme);
      // Undo and redo start disabled until updateUndoRedoItems finds something to undo or redo.
      setMenuItemEnabled(undo, false);
      MenuItem redo = menu.add(0, menuRedo, 0, getString(R.string.menu_redo));
      redo.setIcon(R.drawable.redo_theme);
      setMenuItemEnabled(redo, false);
    }

    MenuItem searchMenuItem = menu.add(0, menuSearch, 0, getString(R.string.menu_search));

    searchMenuItem.setIcon(R.drawable.search_theme);
    if(searchController == null) {
      searchController = toolManager.createSearchController(pdfViewCtrl, searchMenuItem.getItemId(), menu);
    }
    if(isPdfJson(contentFormat)) {
      menu.add(0, menuPageButton, 0, getString(R.string.menu_page_button)).setIcon(R.drawable.pagina_theme);
      menu.add(0, menuPins, 0, getString(R.string.menu_pins)).setIcon(R.drawable.pin_theme);
    }

    if(!DisplayHelper.isTablet()) {
      menu.add(0, menuPresentationMode, 0, getString(R.string.menu_presentation_mode)).setIcon(R.drawable.pages_theme);
    }
    menu.add(0, menuThumbnails, 0, getString(R.string.menu_thumbnails)).setIcon(R.drawable.thumbs_theme);

    // Bookmarks need a PDF_JSON book or a docId; both branches add the same item.
    if(!isPdfJson(contentFormat) && (docId != null && !docId.equals(""))) {

      menu.add(0, menuBookmarks, 0, getString(R.string.menu_bookmarks)).setIcon(R.drawable.marca_theme);
    }else    if(isPdfJson(contentFormat)) {

      menu.add(0, menuBookmarks, 0, getString(R.string.menu_bookmarks)).setIcon(R.drawable.marca_theme);
    }
    MenuItem ttsMenu = menu.add(0, menuTts, 0, getString(R.string.menu_tts));
    ttsMenu.setIcon(R.drawable.tts_theme);
    ttsReader = toolManager.createTtsReader(ttsMenu);
    MenuItem nightModeItem = menu.add(0, menuNightMode, 0, getString(R.string.menu_go_to_page));
    nightModeItem.setIcon(R.drawable.param_theme);
    tintIcon(nightModeItem.getIcon(), R.color.icon_enabled);
    dialogLauncher = toolManager.createUiPanel(pdfViewCtrl, context, getSupportFragmentManager());

    if(this.contentFormat == ContentFormat.PDF) {
      menu.add(0, menuSearchDocument, 0, getString(R.string.menu_search_document)).setIcon(R.drawable.web_theme);
      menu.add(0, menuSaveCopy, 0, getString(R.string.menu_save_copy)).setIcon(R.drawable.save_theme);
    }

    MenuItem close = menu.add(0, menuClose, 0, getString(R.string.menu_close));
    close.setIcon(R.drawable.close_theme);
    // The close item handles its own tap and returns true, so onOptionsItemSelected is not called
    // for it.
    close.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        PDFView.this.finish();
        return true;
      }
    });

    // Kept before applyOrientation and updateMenuItems run, since both skip their work without a
    // menu.
    this.menu = menu;
    this.applyOrientation(getResources().getConfiguration());

    updateMenuItems();
    return true;
  }

  /**
   * Releases dialogs, views, viewer and document, stops speech and drops references; a book opened
   * in online mode also has its downloaded file deleted so it does not remain cached.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.loadingPopup != null) {
      this.loadingPopup.dismiss();
      this.loadingPopup = null;
    }

    if (this.messageDialog != null) {
      this.messageDialog.dismiss();
      this.messageDialog = null;
    }

    if (this.containerLayout != null) {
      this.containerLayout.removeAllViews();
      this.containerLayout = null;
    }

    // With the viewer set to null, a running ToolModeWaiter ends its loop.
    if (this.pdfViewCtrl != null) {
      this.pdfViewCtrl.destroy();
      this.pdfViewCtrl = null;
    }
    if (this.pdfDoc != null) {
      try {
        this.pdfDoc.close();
      } catch (Exception ignored) {
      } finally {
        this.pdfDoc = null;
      }
    }

    if(ttsReader != null) {
      this.ttsReader.stopSpeaking();
    }

    downloadListener = null;
    this.annots = null;
    this.activity = null;

    if (this.online_mode && this.bookConfig != null) {
      (new File(this.bookConfig.offlinePath)).delete();
    }

    this.bookConfig = null;
    this.destroyWebView();
  }

  @Override
  public void onDocumentLoaded() {
    applyInitialPage();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (this.pdfViewCtrl != null) {
      this.pdfViewCtrl.purgeMemory();
    }
  }

  /**
   * While loading, each tap is consumed and ignored. Otherwise restorePendingMenu and
   * handleMenuItemClick run in that order, then an instant action flips inkFlag. Example: tapping
   * night mode twice selects it and sets inkFlag, then unselects it in restorePendingMenu, skips
   * the selection and clears inkFlag.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(loading) {
      return true;
    }
    int itemId = item.getItemId();
    int previousSelectionId = restorePendingMenu(item);
    handleMenuItemClick(itemId, previousSelectionId);
    if(isInstantAction(itemId)) {
      toggleInkFlag();
    }
    return true;
  }

  /**
   * Stops the save loop; onStop saves once more and onResume starts a new loop.
   */
  @Override
  protected void onPause() {
    super.onPause();

    if(annotSaveThread != null) {
      annotSaveThread.interrupt();
      annotSaveThread = null;
    }

    if (this.pdfViewCtrl != null) {
      this.pdfViewCtrl.pause();
      this.pdfViewCtrl.purgeMemory();
    }
  }

  @Override
  public void onRenderingFinished() {
    if (this.loadingPopup != null && this.loadingPopup.isShowing()) {
      this.loadingPopup.dismiss();
    }

    updateNavButtons();
  }

  @Override
  public void onRenderingStarted() {
    if (this.loadingPopup != null && !this.loadingPopup.isShowing()) {
      this.loadingPopup.showAtView();
    }
  }

  /**
   * Code 8 matches the save copy request. A denial asks again through PermissionHelper; a grant
   * only logs, so the copy runs on the next tap of the item.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 8:
        if ((grantResults.length == 0) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          DebugLog.debug("PDF Download Permission for " + permissions[0] + " has been denied by user");
          PermissionHelper.requestStoragePermission(this, 8, false);

        } else {
          DebugLog.debug("PDF Download Permission for " + permissions[0] + " Permission has been granted by user");
        }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (this.pdfViewCtrl != null) {
      this.pdfViewCtrl.resume();
    }
    startSaveAnnotsLoop();

  }

  /**
   * A selected tool item is unselected first, which restores pan mode and releases an ink
   * orientation lock, then the annotations and the page are saved.
   */
  @Override
  protected void onStop() {
    if(this.selectedMenuItem != null && !isInstantAction(selectedMenuItem.getItemId())) {
      handleMenuUnselection(selectedMenuItem.getItemId());
    }
    DebugLog.debug("[ANNOT] onStop: try to save annots and bookmarks");
    saveIfModified();

    saveCurrentPage();
    super.onStop();
  }

  /**
   * The flags are cleared only after a successful save, so a failed or skipped save is tried again
   * by the next loop pass or onStop.
   */
  private void saveIfModified() {
    if (hasUnsavedChanges()) {
      if (this.saveAnnotations()) {
        this.toolManager.setAnnotationModified(false);
        this.toolManager.setDocModified(false);
      }
    }
  }

  @Override
  public void refreshContent() {
    this.finish();
  }

  /**
   * Builds the current book's URL from courseId and docId; passed as the back value when another
   * book opens.
   */
  public String getCurrentPageKey() {

    return UrlHelper.bookHtmlUrl(bookConfig.courseId, bookConfig.docId);
  }

  public void toggleLateralMenu() {
    DebugLog.debug("LAteral menu toogle");
    if (getWebView() == null) {
      return;
    }
    WebViewScripts.runScript(this.webView, "blink.lateralToc.toggle()");
  }

  /**
   * Syncs the overlay's page first, then lets the overlay script decide whether to open the index,
   * passing fromRelated.
   */
  public void openLateralMenuIfNeeded() {
    if (getWebView() == null) {
      return;
    }
    DebugLog.debug("LAteral menu Start if needed");
    updateLateralPage(pdfViewCtrl.getCurrentPage());
    WebViewScripts.runScript(this.webView, "blink.lateralToc.openIndexAtStartIfNeeded("+fromRelated+")");
  }

  /**
   * The overlay counts pages from 0: page 5 is sent as 4.
   */
  public void updateLateralPage(int page) {
    if (getWebView() == null) {
      return;
    }
    WebViewScripts.runScript(this.webView, "blink.lateralToc.updatePageVariables(" + (page - 1) + ")");
  }

  public WebView getWebView() {
    return webView;
  }

  public void destroyWebView() {
    if (getWebView() == null) {
      return;
    }
    DebugLog.verbose("Destroying webview");
    getWebView().destroy();
  }

  /**
   * Triggers the widget:widgetHides event in the overlay's scripts.
   */
  public void hideOverlayWidgets() {
    if (getWebView() == null) {
      return;
    }
    DebugLog.debug("overlay webView ");
    WebViewScripts.runScript(this.webView, "blink.events.trigger('widget:widgetHides');");
  }

  /**
   * overlayVisible is read by handleMenuSelection to decide whether widgets need hiding.
   */
  public void hideOverlayWebView() {
    DebugLog.debug("overlay webview hide");
    if (getWebView() == null) {
      return;
    }
    getWebView().setVisibility(View.INVISIBLE);
    overlayVisible = false;
  }

  public void showOverlayWebView() {
    DebugLog.debug("overlay webview show");
    if (getWebView() == null) {
      return;
    }
    getWebView().setVisibility(View.VISIBLE);
    overlayVisible = true;

  }

  /**
   * Maps an absolute course page to the topic containing it and the page within that topic, then
   * opens that topic there with this book and page passed along. A relative page of 0 or less, or
   * any exception such as no topic for the page, shows the page-not-available dialog.
   */
  public void openBookPage(int page) {
    try {
      BookEntry entry = bookConfig.findTopicForPage(page);
      int pageRelative = bookConfig.relativePage(entry, page);
      if(pageRelative>0) {
        String bookUrl = UrlHelper.bookHtmlUrl(bookConfig.courseId, entry.remoteId);
        String currentLibro = getCurrentPageKey();
        int currentPage = pdfViewCtrl.getCurrentPage();
        sendOpenBookMessage(bookUrl, "replace", pageRelative, true /*onlyActivateWindow*/, currentLibro, currentPage);
      }else {
        showDismissDialog();
      }
    }catch (Exception ex) {
      this.showDismissDialog();
    }
  }

  /**
   * Keeps the raw base context in context and attaches a locale-wrapped one.
   */
  @Override
  protected void attachBaseContext(android.content.Context newBase) {
    context = newBase;
    super.attachBaseContext(LocaleHelper.wrapContext(newBase));
  }
}
