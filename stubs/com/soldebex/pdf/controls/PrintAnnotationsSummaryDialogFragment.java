// Replacement of the outside PDF SDK (com.soldebex) for this build: asks what to print: the document, its
// annotations, a summary of the annotations.
package com.soldebex.pdf.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PrintAnnotationsSummaryDialogFragment extends DialogFragment {

    public interface PrintAnnotationsSummaryListener {
        void onConfirmPrintAnnotationSummary(boolean documentChecked, boolean annotationsChecked, boolean summaryChecked);
    }

    private static final String CHECKED = "checked";
    private PrintAnnotationsSummaryListener listener;

    public static PrintAnnotationsSummaryDialogFragment newInstance(boolean document, boolean annotations, boolean summary) {
        PrintAnnotationsSummaryDialogFragment fragment = new PrintAnnotationsSummaryDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray(CHECKED, new boolean[]{document, annotations, summary});
        fragment.setArguments(args);
        return fragment;
    }

    public void setPrintAnnotationsSummaryListener(PrintAnnotationsSummaryListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean[] checked = requireArguments().getBooleanArray(CHECKED);
        return new AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(new String[]{"Document", "Annotations", "Summary"}, checked, (d, which, on) -> checked[which] = on)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (listener != null) listener.onConfirmPrintAnnotationSummary(checked[0], checked[1], checked[2]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
