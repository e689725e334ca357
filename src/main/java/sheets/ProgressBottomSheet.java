/*
 * Shows a title and a progress bar in a bottom sheet whose maximum is fixed when it is created,
 * while the progress can be changed later. newInstance puts the title, starting progress and
 * maximum into the arguments and also copies the progress into the field. onCreateView builds the
 * bar from the arguments. When restoring, it prefers the saved progress over the argument.
 * onSaveInstanceState keeps whatever setProgress last stored.
 */
package sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obvero.reminder.R;

/**
 * A bottom sheet with a title and a progress bar, e.g. for a download.
 */
public class ProgressBottomSheet extends BottomSheetDialogFragment {
    /**
     * Null until onCreateView runs, so a setProgress call made before then only records the value.
     */
    private ProgressBar progressBar;
    private int progress;

    public static ProgressBottomSheet newInstance(String title, int progress, int max) {
        ProgressBottomSheet sheet = new ProgressBottomSheet();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("progress", progress);
        args.putInt("max", max);
        sheet.setArguments(args);
        sheet.progress = progress;
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.tvProgressTitle)).setText(requireArguments().getString("title"));
        progressBar = view.findViewById(R.id.pbProgress);
        progressBar.setMax(requireArguments().getInt("max"));
        if (savedInstanceState != null) {
            // A recreated fragment does not pass through newInstance, so its field starts at 0.
            // The value therefore comes from the saved state, falling back to the starting
            // argument.
            progress = savedInstanceState.getInt("progress", requireArguments().getInt("progress"));
        }
        progressBar.setProgress(progress);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest value from setProgress rather than the starting argument, so a rotation
        // keeps the bar where it was.
        outState.putInt("progress", progress);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Lets callers report progress before the view exists or after it is destroyed; the field
        // still holds the value for the next onCreateView.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
