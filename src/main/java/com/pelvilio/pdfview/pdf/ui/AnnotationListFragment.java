/*
 * Lists the valid annotations of the open document in a dialog fragment, grouped under page
 * headers, leaving out links, widgets and types without an icon. collectAnnotations walks the
 * pages under the view control's read lock and builds one info entry per annotation, holding a
 * description, the markup's title and a formatted date. The adapter binds these entries into rows
 * with an icon tinted by the annotation's color. A row click first asks the viewer to jump to that
 * annotation and then tells the registered listener. The view control and context must come
 * through the package-private constructor, because the no-argument one leaves them null.
 */
package com.pelvilio.pdfview.pdf.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.LayoutRes;
import com.pelvilio.pdfview.StringRes;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.TextExtractor;
import com.soldebex.pdf.annots.Markup;
import com.soldebex.pdf.controls.AnnotationDialogFragment;
import com.soldebex.pdf.utils.AnnotUtils;
import com.soldebex.pdf.utils.Utils;
import com.soldebex.pdf.utils.ViewerUtils;
import com.soldebex.pdf.widget.recyclerview.ItemClickHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AnnotationListFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Source of the document and target of jumps; null when the framework built the fragment with
     * the no-argument constructor.
     */
    private PDFViewCtrl pdfViewCtrl;
    private Activity activity;
    /**
     * Used for the layout manager, for inflating rows and for reading the header format string and
     * type names.
     */
    private Context context;
    /**
     * Called after the jump on each row click; stays null unless setAnnotationDialogListener is
     * called.
     */
    private AnnotationDialogFragment.AnnotationDialogListener annotationListener;

    /**
     * For the framework, which builds the fragment again when the activity is recreated.
     */
    public AnnotationListFragment() {
    }

    AnnotationListFragment(PDFViewCtrl pdfViewCtrl, Activity activity, Context context) {
        this.pdfViewCtrl = pdfViewCtrl;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(LayoutRes.annotationList, viewGroup, false);
        RecyclerView recyclerView = rootView.findViewById(IdRes.annotationRecyclerView);

        // The layout's spinner and review-mode button play no part in this list, so both are
        // hidden.
        final View spinner = rootView.findViewById(IdRes.spinner);
        spinner.setVisibility(View.GONE);
        final View reviewModeButton = rootView.findViewById(IdRes.reviewModeButton);
        reviewModeButton.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Each collectAnnotations call walks the whole document again under the read lock; the
        // adapter keeps the list from this first call.
        final AnnotationAdapter adapter = new AnnotationAdapter(this.collectAnnotations());
        // When the list has entries, the empty-list text becomes INVISIBLE rather than GONE, so it
        // still takes up its space in the layout.
        if (!collectAnnotations().isEmpty()) {
            rootView.findViewById(IdRes.emptyListText).setVisibility(View.INVISIBLE);
        }
        recyclerView.setAdapter(adapter);

        ItemClickHelper itemClickHelper = new ItemClickHelper();
        itemClickHelper.attachToRecyclerView(recyclerView);
        itemClickHelper.setOnItemClickListener(new ItemClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerview, View view, int itemPosition, long itemId) {
                // The click position indexes a freshly collected list, which lines up with the
                // adapter's rows only while the document's annotations are the same as when the
                // adapter was built.
                AnnotationDialogFragment.AnnotationInfo info = collectAnnotations().get(itemPosition);
                if (pdfViewCtrl != null) {
                    // The jump is requested before the listener runs, so the bookmarks panel's
                    // dismiss in onAnnotationClicked comes after the viewer has been told where to
                    // go.
                    ViewerUtils.jumpToAnnotation(pdfViewCtrl, info.getAnnotation(), info.getPageNum());
                }

                if (annotationListener != null) {
                    annotationListener.onAnnotationClicked(info.getAnnotation(), info.getPageNum());
                }

            }
        });
        return rootView;
    }


    /**
     * Returns entries in page order, and within a page in the order getAnnotationsOnPage gives
     * them. A null view control, or any exception other than a per-annotation PDFNetException,
     * ends the walk, and whatever was gathered up to then is returned, possibly an empty list.
     */
    public ArrayList<AnnotationDialogFragment.AnnotationInfo> collectAnnotations() {
        ArrayList<AnnotationDialogFragment.AnnotationInfo> arrayList = new ArrayList<>();
        // Set only after the read lock is taken, so the finally block never unlocks a lock that
        // was never held.
        boolean locked = false;
        try {
            pdfViewCtrl.docLockRead();
            locked = true;
            PDFDoc doc = pdfViewCtrl.getDoc();
            if (doc != null) {
                // Iteration starts at page 1 and pageNum is counted up in step with it, so pageNum
                // stays the 1-based number of the page just taken, even after an invalid page is
                // skipped.
                PageIterator pageIterator = doc.getPageIterator(1);
                int pageNum = 0;
                // One extractor serves the whole walk; begin is called with the current page
                // before each text lookup.
                TextExtractor textExtractor = new TextExtractor();

                while (pageIterator.hasNext() || pdfViewCtrl == null) {
                    pageNum++;
                    Page page = pageIterator.next();
                    if (page.isValid()) {
                        // Annotations are read through the view control by page number, not from
                        // the Page object.
                        for (Annot annot : pdfViewCtrl.getAnnotationsOnPage(pageNum)) {
                            if (annot == null) continue;

                            // The try wraps a single annotation, so a PDFNetException while
                            // reading one skips only that annotation and the loop moves on to the
                            // next.
                            try {
                                if (!annot.isValid()) continue;

                                // Description precedence: non-empty popup text wins; otherwise
                                // free-text annotations use their own contents, and highlight,
                                // squiggly, strike-out and underline use the page text under them,
                                // while other types keep the empty string. For example, a
                                // highlight over "total" with popup text "check" gets "check".
                                String description = "";
                                int annotType = AnnotUtils.getAnnotType(annot);
                                // Links, widgets and types without an icon are left out, so every
                                // entry can be drawn with an icon in bindItem.
                                if (annotType != Annot.e_Link &&
                                        annotType != Annot.e_Widget &&
                                        AnnotUtils.getAnnotImageResId(annotType) != android.R.id.empty) {
                                    Markup markup = new Markup(annot);

                                    if (annotType == Annot.e_FreeText) {
                                        description = annot.getContents();
                                    } else {
                                        switch (annotType) {
                                            case Annot.e_Highlight:
                                            case Annot.e_Squiggly:
                                            case Annot.e_StrikeOut:
                                            case Annot.e_Underline:
                                                textExtractor.begin(page);
                                                description = textExtractor.getTextUnderAnnot(annot);
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    if (markup.getPopup() != null && markup.getPopup().isValid()) {
                                        String content = markup.getPopup().getContents();
                                        if (!Utils.isNullOrEmpty(content)) {
                                            description = content;
                                        }
                                    }

                                    Date date = AnnotUtils.getAnnotLocalDate(annot);
                                    // A new formatter is made per annotation, using the medium
                                    // date style and short time style of the default locale.
                                    String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
                                    markup.getRect().normalize();

                                    // The entry keeps the Annot itself, which the click handler
                                    // and the adapter later use for the jump, the type name, the
                                    // color and the opacity.
                                    arrayList.add(new AnnotationDialogFragment.AnnotationInfo
                                            (annotType, pageNum, description, markup.getTitle(), dateString, annot, 0.0d));
                                }
                            } catch (PDFNetException e) {
                                // Skip annotations that can't be read
                            }
                        }
                    }

                }


            }
        } catch (Exception e) {
            // Reached for any failure other than a per-annotation PDFNetException, including a
            // null view control; the partly filled list is still returned.
            e.printStackTrace();
        } finally {
            if (locked) {
                pdfViewCtrl.docUnlockRead();
            }
        }


        return arrayList;
    }

    /**
     * Must be set before a row is clicked; without it, clicks still jump but no one is told.
     */
    public void setAnnotationDialogListener(AnnotationDialogFragment.AnnotationDialogListener annotationlistener) {
        this.annotationListener = annotationlistener;
    }

    /**
     * Adapter presenting annotations with type icon, type name, page header and contents.
     */

    public class AnnotationAdapter extends RecyclerView.Adapter {
        /**
         * The list given at construction; headerFlags below assume it never changes size or order.
         */
        private ArrayList<AnnotationDialogFragment.AnnotationInfo> annotations;
        /**
         * Per-position cache for needsHeader: 0 means not yet worked out, 1 means show the header,
         * 2 means hide it. It is sized once in the constructor.
         */
        private int[] headerFlags;

        AnnotationAdapter(ArrayList<AnnotationDialogFragment.AnnotationInfo> annotations) {
            this.annotations = annotations;
            headerFlags = new int[annotations.size()];
        }

        // Determine whether to show the page header for a particular annotation
        private boolean needsHeader(AnnotationDialogFragment.AnnotationInfo annotation, int position) {
            // Positions past the array size never get a header.
            if (position >= headerFlags.length) {
                return false;
            }

            // Shortcut for positions whose result was already cached
            if (headerFlags[position] == 1) {
                return true;
            } else if (headerFlags[position] == 2) {
                return false;
            }

            // Only show the header when this annotation's page number is different from the
            // previous one's
            boolean result = false;
            // Position 0 always gets a header. Example: pages 1, 1, 3 at positions 0, 1, 2 give
            // header, no header, header, cached as 1, 2, 1.
            if (position != 0) {
                AnnotationDialogFragment.AnnotationInfo previousAnnotation = annotations.get(position - 1);
                if (annotation.getPageNum() != previousAnnotation.getPageNum()) {
                    result = true;
                }
            } else {
                result = true;
            }

            headerFlags[position] = (result) ? 1 : 2;

            return result;
        }

        /**
         * Called for each row from onBindViewHolder. Header, content and icon views are set in
         * both their shown and hidden cases, because RecyclerView reuses holders for other rows.
         */
        public void bindItem(AnnotationViewHolder holder, final int position) {
            final AnnotationDialogFragment.AnnotationInfo annotation = annotations.get(position);
            if (needsHeader(annotation, position)) {
                // The page number is put into the pageHeaderFormat string resource with
                // String.format.
                holder.pageHeader.setText(String.format(context.getResources().getString(StringRes.pageHeaderFormat), annotation.getPageNum()));
                holder.pageHeader.setVisibility(View.VISIBLE);
            } else {
                holder.pageHeader.setVisibility(View.GONE);
            }

            // Rows with no description hide the content view instead of showing an empty line.
            if (Utils.isNullOrEmpty(annotation.getContent())) {
                holder.contentText.setVisibility(View.GONE);
            } else {
                holder.contentText.setText(annotation.getContent());
                holder.contentText.setVisibility(View.VISIBLE);
            }


            // The icon comes from the type stored in the entry, and collectAnnotations only keeps
            // types for which an icon exists.
            holder.icon.setImageResource(AnnotUtils.getAnnotImageResId(annotation.getType()));

            try {
                // The type name is looked up again from the live Annot; on PDFNetException the
                // trace is printed and binding goes on to the color.
                final String annotationTypeString = AnnotUtils.getAnnotTypeAsString(context, AnnotUtils.getAnnotType(annotation.getAnnotation()));
                holder.typeText.setText(annotationTypeString);
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

            Annot annot = annotation.getAnnotation();
            int color = AnnotUtils.getAnnotColor(annot);
            // Only exact white is swapped; near-white colors pass through unchanged.
            if (color == Color.WHITE) {
                // We don't want white icons
                color = Color.BLACK;
            }
            holder.icon.setColorFilter(color);
            holder.icon.setAlpha(AnnotUtils.getAnnotOpacity(annot));


        }

        @Override
        public AnnotationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the fragment's context, not the parent's.
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(LayoutRes.annotationListItem,
                    parent, false);
            return new AnnotationViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return annotations.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates AnnotationViewHolder.
            AnnotationViewHolder viewHolder = (AnnotationViewHolder) holder;
            bindItem(viewHolder, position);
        }

        /**
         * Keeps the four row views found once at creation, so binding doesn't search the layout
         * again.
         */
        public class AnnotationViewHolder extends RecyclerView.ViewHolder {
            TextView pageHeader;
            ImageView icon;
            TextView typeText;
            TextView contentText;

            public AnnotationViewHolder(View itemView) {
                super(itemView);
                pageHeader = (TextView) itemView.findViewById(IdRes.pageHeader);
                icon = (ImageView) itemView.findViewById(IdRes.annotationIcon);
                contentText = (TextView) itemView.findViewById(IdRes.contentText);
                typeText = (TextView) itemView.findViewById(IdRes.typeText);
            }
        }
    }

}
