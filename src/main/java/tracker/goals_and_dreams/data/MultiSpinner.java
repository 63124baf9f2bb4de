/*
 * A spinner that opens a multi-choice dialog in place of a dropdown and shows the checked items,
 * joined by ", ", as its single entry. setItems must run before the first click, because
 * performClick and onCancel use items, selected and listener. The dialog's checkbox toggles write
 * straight into selected through onClick. Both OK and Cancel close the dialog with cancel(), so
 * both reach onCancel. Only OK sets isPositive, which lets onCancel rebuild the text and notify
 * the listener. Toggles made before Cancel stay in selected, even though the shown text and the
 * listener are not updated.
 */
package tracker.goals_and_dreams.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private List<String> items;
    private boolean[] selected;
    private String defaultText;
    private MultiSpinnerListener listener;
    /**
     * This flag is reset on every open and is set only by the OK button.
     */
    private Boolean isPositive = false;
    private String titleText;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        String spinnerText;

        if (!isPositive) return;

        spinnerText = "";
        Boolean oneItem = false;
        // oneItem becomes true as soon as any item is unchecked. Example: with A, B and C where
        // only A and C are checked, the text is "A, C"; with none checked, it is an empty string.
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {   // SELECTED
                if (spinnerText.length() > 0) {
                    spinnerText += ", ";
                }
                spinnerText += items.get(i);
            } else {
                oneItem = true;
            }
        }

        // When every item is checked, the text set up in setItems is shown instead of the full
        // list.
        if (!oneItem) spinnerText = defaultText;

        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,
                new String[]{spinnerText});
        setAdapter(adapter);
        // The listener receives the spinner's own selected array, not a copy.
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        isPositive = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleText);
        builder.setMultiChoiceItems(
                items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isPositive = true;
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    public void setItems(String titleText, List<String> items_param, boolean[] selected_param, MultiSpinnerListener listener) {
        items = items_param;
        this.titleText = titleText;
        this.listener = listener;
        // A fresh array the size of items is filled from selected_param, which must have at least
        // that many entries.
        selected = new boolean[items.size()];

        String spinnerText = "";
        for (int i = 0; i < selected.length; i++) {
            selected[i] = selected_param[i];
            if (selected_param[i]) {   // SELECTED
                if (spinnerText.length() > 0) {
                    spinnerText += ", ";
                }
                spinnerText += items.get(i);
            }
        }

        // defaultText is the text for the initially checked items; onCancel reuses it when every
        // item ends up checked.
        defaultText = spinnerText;
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item,
                new String[]{defaultText});
        setAdapter(adapter);
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
