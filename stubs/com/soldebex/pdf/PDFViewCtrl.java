// Replacement of the outside PDF SDK (com.soldebex) for this build: the document view. It draws the
// current page with PDFBox's renderer (and the colour post-process), keeps the document, the current
// page, the view modes, the document lock, the text selection and the listeners, calls them as the
// viewer expects, and hands touches to its ToolManager. Page points map to the view by fitting the
// current page's crop box into it.
package com.soldebex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.tools.ToolManager;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PDFViewCtrl extends View {

    public interface RenderingListener {
        void onRenderingStarted();

        void onRenderingFinished();
    }

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    public interface PageChangeListener {
        void onPageChange(int oldPage, int newPage, PageChangeState state);
    }

    public interface LockRunnable {
        void run() throws Exception;
    }

    /** A page change is reported at its BEGIN and END; a swipe also reports ONGOING between. */
    public enum PageChangeState { BEGIN, ONGOING, END }

    public enum ZoomLimitMode { NONE, ABSOLUTE, RELATIVE }

    public enum PageViewMode {
        FIT_PAGE(0), FIT_WIDTH(1), FIT_HEIGHT(2), ZOOM(3);

        private final int value;

        PageViewMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The mode with this value, or null. */
        public static PageViewMode valueOf(int value) {
            for (PageViewMode m : values()) if (m.value == value) return m;
            return null;
        }
    }

    public enum PagePresentationMode {
        SINGLE(1), SINGLE_CONT(2), FACING(3), FACING_CONT(4), FACING_COVER(5), FACING_COVER_CONT(6);

        private final int value;

        PagePresentationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The mode with this value, or null. */
        public static PagePresentationMode valueOf(int value) {
            for (PagePresentationMode m : values()) if (m.value == value) return m;
            return null;
        }
    }

    /** The selected text of one page and the boxes of its words. */
    public static class Selection {
        private final String text;
        private final List<Rect> rects;

        Selection(String text, List<Rect> rects) {
            this.text = text;
            this.rects = rects;
        }

        public String getAsUnicode() {
            return text;
        }

        public List<Rect> getRects() {
            return rects;
        }
    }

    private volatile PDFDoc doc;
    private volatile int currentPage;
    private PageViewMode viewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode presentationMode = PagePresentationMode.SINGLE;
    private int colorPostProcessMode;
    private ToolManager toolManager;
    private RenderingListener renderingListener;
    private final List<DocumentLoadListener> loadListeners = new CopyOnWriteArrayList<>();
    private final List<PageChangeListener> pageListeners = new CopyOnWriteArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<TextExtractor.Word>> words = new HashMap<>();
    private final TreeMap<Integer, Selection> selection = new TreeMap<>();

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ── Document and pages ──

    /** Shows the document from its first page; the load listeners are called once this returns. */
    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        synchronized (this) {
            words.clear();
        }
        selection.clear();
        currentPage = doc == null || doc.getPageCount() == 0 ? 0 : 1;
        if (doc != null) {
            mainHandler.post(() -> {
                for (DocumentLoadListener l : loadListeners) l.onDocumentLoaded();
            });
        }
        update(true);
    }

    public PDFDoc getDoc() {
        return doc;
    }

    public int getPageCount() {
        return doc == null ? 0 : doc.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** Moves to the page (from 1); false when there is no such page. */
    public boolean setCurrentPage(int page) {
        return changePage(page, false);
    }

    /** A page change made by a swipe is reported BEGIN, ONGOING, END; a jump only END. */
    public boolean changePage(int page, boolean gesture) {
        if (doc == null || page < 1 || page > getPageCount()) return false;
        int old = currentPage;
        if (gesture) for (PageChangeListener l : pageListeners) l.onPageChange(old, old, PageChangeState.BEGIN);
        currentPage = page;
        if (gesture) for (PageChangeListener l : pageListeners) l.onPageChange(old, page, PageChangeState.ONGOING);
        for (PageChangeListener l : pageListeners) l.onPageChange(old, page, PageChangeState.END);
        update(true);
        return true;
    }

    /** The pages on screen: the current one, or its pair in the facing modes. */
    public int[] getVisiblePages() {
        int page = currentPage;
        if (page == 0) return new int[0];
        int first = page, count = 1;
        if (presentationMode == PagePresentationMode.FACING || presentationMode == PagePresentationMode.FACING_CONT) {
            first = page - (page + 1) % 2;
            count = 2;
        } else if (presentationMode == PagePresentationMode.FACING_COVER || presentationMode == PagePresentationMode.FACING_COVER_CONT) {
            first = page == 1 ? 1 : page - page % 2;
            count = page == 1 ? 1 : 2;
        }
        int last = Math.min(first + count - 1, getPageCount());
        int[] pages = new int[last - first + 1];
        for (int i = 0; i < pages.length; i++) pages[i] = first + i;
        return pages;
    }

    // ── Modes ──

    public void setPageViewMode(PageViewMode mode) {
        viewMode = mode;
        update(true);
    }

    public PageViewMode getPageViewMode() {
        return viewMode;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        presentationMode = mode;
        update(true);
    }

    public PagePresentationMode getPagePresentationMode() {
        return presentationMode;
    }

    public boolean isContinuousPagePresentationMode(PagePresentationMode mode) {
        return mode == PagePresentationMode.SINGLE_CONT || mode == PagePresentationMode.FACING_CONT
                || mode == PagePresentationMode.FACING_COVER_CONT;
    }

    /** 0 none, 1 invert, 2 gradient map (drawn as none here), 3 night mode (drawn inverted as well). */
    public void setColorPostProcessMode(int mode) {
        colorPostProcessMode = mode;
        update(true);
    }

    // ── Drawing ──

    /** The page as drawn at this scale (1 = 72 dpi), after the colour post-process. */
    public Bitmap renderPage(int pageNumber, float scale) {
        docLockRead();
        try {
            BufferedImage image = new PDFRenderer(doc.getPDDocument()).renderImage(pageNumber - 1, scale);
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            if (colorPostProcessMode == 1 || colorPostProcessMode == 3) {
                for (int i = 0; i < pixels.length; i++) pixels[i] ^= 0x00ffffff;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            throw new PDFNetException("Cannot render page " + pageNumber, e);
        } finally {
            docUnlockRead();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (doc == null || currentPage == 0) return;
        double[] f = fit(doc.getPage(currentPage).getCropBox());
        canvas.drawBitmap(renderPage(currentPage, (float) f[0]), (float) f[1], (float) f[2], null);
    }

    // ── Document lock ──

    public void docLock(boolean cancelRendering) {
        lock.writeLock().lock();
    }

    public void docUnlock() {
        lock.writeLock().unlock();
    }

    public void docLockRead() {
        lock.readLock().lock();
    }

    public void docUnlockRead() {
        lock.readLock().unlock();
    }

    public void docLockRead(LockRunnable runnable) throws Exception {
        docLockRead();
        try {
            runnable.run();
        } finally {
            docUnlockRead();
        }
    }

    // ── Annotations and text ──

    /** Asks for the pages to be drawn again; the rendering listener hears its start and end. */
    public void update(boolean all) {
        postInvalidate();
        RenderingListener l = renderingListener;
        if (l != null) {
            mainHandler.post(l::onRenderingStarted);
            mainHandler.post(l::onRenderingFinished);
        }
    }

    /** The topmost annotation under the view point on the current page; invalid when none. */
    public Annot getAnnotationAt(int x, int y) {
        if (doc == null || currentPage == 0) return new Annot(doc, null);
        double[] p = convScreenPtToPagePt(x, y, currentPage);
        Page page = doc.getPage(currentPage);
        for (int i = page.getNumAnnots() - 1; i >= 0; i--) {
            Annot annot = page.getAnnot(i);
            if (annot.isValid() && annot.getType() != Annot.e_Popup && annot.getRect().contains(p[0], p[1])) return annot;
        }
        return new Annot(doc, null);
    }

    public ArrayList<Annot> getAnnotationsOnPage(int pageNumber) {
        ArrayList<Annot> annots = new ArrayList<>();
        Page page = doc == null ? null : doc.getPage(pageNumber);
        for (int i = 0; page != null && i < page.getNumAnnots(); i++) annots.add(page.getAnnot(i));
        return annots;
    }

    /** The words of a page with their boxes, read once per document. */
    public synchronized List<TextExtractor.Word> getWords(int pageNumber) {
        List<TextExtractor.Word> list = words.get(pageNumber);
        if (list == null) {
            TextExtractor extractor = new TextExtractor();
            extractor.begin(doc.getPage(pageNumber));
            list = extractor.getWords();
            words.put(pageNumber, list);
        }
        return list;
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public int getSelectionBeginPage() {
        return selection.isEmpty() ? -1 : selection.firstKey();
    }

    public int getSelectionEndPage() {
        return selection.isEmpty() ? -1 : selection.lastKey();
    }

    public Selection getSelection(int pageNumber) {
        Selection s = selection.get(pageNumber);
        return s == null ? new Selection("", new ArrayList<>()) : s;
    }

    /** Selects these words on the page, replacing any selection. */
    public void setSelection(int pageNumber, List<TextExtractor.Word> selected) {
        StringBuilder text = new StringBuilder();
        List<Rect> rects = new ArrayList<>();
        for (TextExtractor.Word w : selected) {
            text.append(text.length() > 0 ? " " : "").append(w.text);
            rects.add(w.rect);
        }
        setSelection(pageNumber, text.toString(), rects);
    }

    /** Selects a text on the page given by the boxes of its words; an empty one clears. */
    public void setSelection(int pageNumber, String text, List<Rect> rects) {
        selection.clear();
        if (!rects.isEmpty()) selection.put(pageNumber, new Selection(text, rects));
        update(true);
    }

    public void clearSelection() {
        selection.clear();
    }

    // ── Screen and page points ──

    /** {scale, x offset, y offset} of the page fitted into the view. */
    private double[] fit(Rect crop) {
        double pw = crop.getX2() - crop.getX1(), ph = crop.getY2() - crop.getY1();
        if (getWidth() <= 0 || getHeight() <= 0 || pw <= 0 || ph <= 0) return new double[]{1, 0, 0};
        double s = viewMode == PageViewMode.FIT_WIDTH ? getWidth() / pw
                : viewMode == PageViewMode.FIT_HEIGHT ? getHeight() / ph : Math.min(getWidth() / pw, getHeight() / ph);
        return new double[]{s, (getWidth() - pw * s) / 2, viewMode == PageViewMode.FIT_WIDTH ? 0 : (getHeight() - ph * s) / 2};
    }

    public double[] convScreenPtToPagePt(double x, double y, int pageNumber) {
        Rect crop = doc.getPage(pageNumber).getCropBox();
        double[] f = fit(crop);
        return new double[]{crop.getX1() + (x - f[1]) / f[0], crop.getY2() - (y - f[2]) / f[0]};
    }

    public double[] convPagePtToScreenPt(double x, double y, int pageNumber) {
        Rect crop = doc.getPage(pageNumber).getCropBox();
        double[] f = fit(crop);
        return new double[]{f[1] + (x - crop.getX1()) * f[0], f[2] + (crop.getY2() - y) * f[0]};
    }

    // ── Listeners and tools ──

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        loadListeners.add(listener);
    }

    public void addPageChangeListener(PageChangeListener listener) {
        pageListeners.add(listener);
    }

    public void setRenderingListener(RenderingListener listener) {
        renderingListener = listener;
    }

    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    public ToolManager getToolManager() {
        return toolManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return toolManager != null ? toolManager.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public void destroy() {
        doc = null;
        currentPage = 0;
        loadListeners.clear();
        pageListeners.clear();
        renderingListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    // ── Render tuning settings: PDFBox's renderer has no such settings; they are accepted and have no effect ──

    public void setProgressiveRendering(boolean enabled) {
    }

    public void setImageSmoothing(boolean enabled) {
    }

    public void setHighlightFields(boolean enabled) {
    }

    public void setPathHinting(boolean enabled) {
    }

    public void setCaching(boolean enabled) {
    }

    public void setRenderedContentCacheSize(long megabytes) {
    }

    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache,
                                int thumbMaxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) {
    }

    public void setZoomLimits(ZoomLimitMode mode, double min, double max) {
    }

    public void purgeMemory() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
