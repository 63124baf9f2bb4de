/*
 * Binds a list of key-value maps to rows of a RecyclerView, where each map's "TYPE" entry chooses
 * the layout, the holder fields and the binding branch. getItemViewType reads TYPE.
 * onCreateViewHolder inflates the matching layout and builds a non-recyclable holder that looks up
 * only that type's views. onBindViewHolder copies map values into those views and attaches
 * listeners that pass row IDs, image names and switch states to the host fragment. Through
 * ItemTouchHelperAdapter, moves and dismissals edit the shared list in place, and a sort row's
 * handle starts a drag through the FMoreSort listener. Nearly every step is wrapped in try/catch
 * routed to toLog, so a bad entry leaves its row partly bound instead of stopping the list.
 */
package tracker.goals_and_dreams.data;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import tracker.goals_and_dreams.R;
import tracker.goals_and_dreams.fragments.FMoreSort;
import tracker.goals_and_dreams.fragments.MainFragment;
import tracker.goals_and_dreams.helper.ItemTouchHelperAdapter;
import tracker.goals_and_dreams.helper.ItemTouchHelperViewHolder;
import tracker.goals_and_dreams.helper.OnStartDragListener;

/**
 * Stores the caller's list by reference, so reorders and removals made here also change the
 * caller's list, and getNewData hands back that same object.
 */
public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.ViewHolder> implements ItemTouchHelperAdapter  {
    /**
     * Each map is one row; its "TYPE" value, anything whose toString parses as an int, decides
     * which other keys are read for it.
     */
    private ArrayList<HashMap<String, Object>> mData;
    /**
     * Left null unless the host fragment's class is exactly FMoreSort; setTouchSort dereferences
     * it, so type 300 rows depend on that host.
     */
    private OnStartDragListener mDragStartListener;
    /**
     * Host that receives every click, share, gallery, switch and sort callback; it is also handed
     * to each holder.
     */
    private MainFragment main;

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two maps in the shared list so its order matches the screen, e.g. a move from
        // 2 to 3 leaves the map that was at 3 at position 2 and the other at 3.
        Collections.swap(mData, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Returning true reports the move as accepted.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The map leaves the shared list before the notification, so getItemCount already reports
        // the smaller size; an out-of-range position throws here without a catch.
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public MyRecyclerAdapter(ArrayList<HashMap<String, Object>> mData, MainFragment main) {
        try {
            this.mData = mData;
            this.main = main;
            // An exact class match, so a subclass of FMoreSort does not set the listener; a null
            // main throws here and the catch leaves data and host stored but no drag listener.
            if (main.getClass() == FMoreSort.class) {
                this.mDragStartListener = (FMoreSort) main;
            }
        } catch (Exception e) {
            toLog("MyRecyclerAdapter", e.toString());
        }
    }

    /**
     * Holds one row's views; the constructor looks up only the views its view type uses, so fields
     * for other types stay null and binding must touch only the fields of the same type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView text_title;
        TextView text_desc;
        TextView text_date;
        TextView text_time;
        TextView text_count;
        TextView text_countable;
        ImageButton button_edit;
        ImageButton button_share;
        LinearLayout more_list;
        LinearLayout countable_by_sum_numb_block;
        ImageView countable_by_sum_numb_block_line;
        LinearLayout countable_by_date_block;
        ImageView countable_by_date_block_line;
        TextView text_countable_all_value;
        TextView text_countable_by_date_value;
        TextView text_countable_left;
        TextView text_countable_right;
        LinearLayout countable_win;
        RelativeLayout countable_progress;
        ImageView image;
        CardView cardView;
        SwitchCompat switchView;
        ColumnChartView chart;
        /**
         * Kept for onItemClear, which calls back into the host.
         */
        MainFragment main;
        private ViewHolder(View view, MainFragment main, int viewType) {
            super(view);
            // Each case has to match the layout onCreateViewHolder inflates for the same type,
            // because findViewById searches only that inflated view; types 201 and 203 look up the
            // same ids since they share one layout.
            switch (viewType) {
                case 1:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                        // For type 1 the description view is held in text_date, and binding writes
                        // DESC into it.
                        text_date = view.findViewById(R.id.view_desc);
                    } catch (Exception e) {
                        // A found view of the wrong class for its field throws ClassCastException;
                        // returning here also skips storing main below.
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 2:
                    try {
                        cardView = view.findViewById(R.id.view_cardview);
                        text_title = view.findViewById(R.id.view_title);
                        text_date = view.findViewById(R.id.view_dateleft);
                        text_count = view.findViewById(R.id.view_desc);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 3:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                        text_date = view.findViewById(R.id.view_datecreate);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 4:
                    try {
                        cardView = view.findViewById(R.id.view_cardview);
                        text_date = view.findViewById(R.id.view_date);
                        countable_by_sum_numb_block = view.findViewById(R.id.view_countable_by_sum_numb_block);
                        countable_by_sum_numb_block_line = view.findViewById(R.id.view_countable_by_sum_numb_block_line);
                        countable_by_date_block = view.findViewById(R.id.view_countable_by_date_block);
                        countable_by_date_block_line = view.findViewById(R.id.view_countable_by_date_block_line);
                        // For type 4, text_count is the percent view that showProgress fills from
                        // PERCENT.
                        text_count = view.findViewById(R.id.view_countable_percent);
                        text_countable = view.findViewById(R.id.view_countable_numb);
                        text_countable_all_value = view.findViewById(R.id.view_countable_all_value);
                        text_countable_by_date_value = view.findViewById(R.id.view_countable_by_date_value);
                        text_countable_left = view.findViewById(R.id.view_countable_left);
                        text_countable_right = view.findViewById(R.id.view_countable_right);
                        countable_win = view.findViewById(R.id.view_countable_win);
                        countable_progress = view.findViewById(R.id.view_countable_progress);
                        text_desc = view.findViewById(R.id.view_desc);
                        chart = view.findViewById(R.id.view_chart);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 5:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                        cardView = view.findViewById(R.id.view_cardview);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 7:
                    try {
                        more_list = view.findViewById(R.id.view_more);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 100:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                        text_countable = view.findViewById(R.id.view_countable);
                        image = view.findViewById(R.id.image);
                        text_date = view.findViewById(R.id.view_date);
                        text_time = view.findViewById(R.id.view_time);
                        button_edit = view.findViewById(R.id.view_edit);
                        button_share = view.findViewById(R.id.view_share);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 300:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                        // On sort rows this image is the drag handle that setTouchSort watches.
                        image = view.findViewById(R.id.view_sort);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 301:
                    try {
                        text_count = view.findViewById(R.id.view_countable);
                        text_title = view.findViewById(R.id.view_title);
                        text_desc = view.findViewById(R.id.view_desc);
                        image = view.findViewById(R.id.image);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 200:
                    try {
                        cardView = view.findViewById(R.id.view_cardview);
                        more_list = view.findViewById(R.id.view_more);
                        text_title = view.findViewById(R.id.view_title);
                        text_desc = view.findViewById(R.id.view_desc);
                        image = view.findViewById(R.id.image);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 201:
                    try {
                        more_list = view.findViewById(R.id.view_more);
                        text_title = view.findViewById(R.id.view_title);
                        text_desc = view.findViewById(R.id.view_desc);
                        switchView = view.findViewById(R.id.view_switch);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 202:
                    try {
                        text_title = view.findViewById(R.id.view_title);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
                case 203:
                    try {
                        more_list = view.findViewById(R.id.view_more);
                        text_title = view.findViewById(R.id.view_title);
                        text_desc = view.findViewById(R.id.view_desc);
                        switchView = view.findViewById(R.id.view_switch);
                    } catch (Exception e) {
                        toLog("ViewHolder", e.toString());
                        return;
                    }
                    break;
            }
            try {
                // Runs after the switch, so main is stored for every type, including those without
                // a case, as long as no lookup above threw.
                this.main = main;
            } catch (Exception e) {
                toLog("ViewHolder", e.toString());
            }
        }

        @Override
        public void onItemSelected() { }

        @Override
        public void onItemClear() { main.clickSort(); }

        public void toLog(String name, String message) { }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            View view = null;
            ViewHolder holder = null;
            // Each type maps to one layout; 201 and 203 share the switch layout and differ only in
            // how they are bound.
            switch (viewType) {
                case 100: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_results, parent, false); break;
                case 7: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_empty, parent, false); break;
                case 1: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_title, parent, false); break;
                case 2: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_left, parent, false); break;
                case 3: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_create, parent, false); break;
                case 300: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more_sort, parent, false); break;
                case 301: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more_advice, parent, false); break;
                case 4: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_sum, parent, false); break;
                case 5: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_miss, parent, false); break;
                case 6: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_finish, parent, false); break;
                case 200: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more, parent, false); break;
                case 201: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more_switch, parent, false); break;
                case 202: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more_text, parent, false); break;
                case 203: view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_more_switch, parent, false); break;
                // Any other type, 0 included, gets an empty row that binding skips.
                default: view = new View(parent.getContext()); break;
            }
            if (view != null) {
                holder = new ViewHolder(view, main, viewType);
                // Holders are never handed to another row, so listeners, tags, colors and
                // visibility set for one map cannot carry over to a different map when the list
                // scrolls.
                holder.setIsRecyclable(false);
            }
            return holder;
        } catch (Exception e) {
            toLog("onCreateViewHolder", e.toString());
        }
        // Reached only when inflation or holder creation throws.
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // A map without TYPE leaves the row exactly as created; a TYPE with no matching case
            // below is likewise left unbound.
            Map<String, Object> data = mData.get(position);
            if (data.get("TYPE") == null) {
                return;
            }
            // A non-numeric TYPE throws and is logged, leaving the row blank; in every branch
            // below, a missing key throws at toString and stops binding there, keeping whatever
            // was already set.
            int type = Integer.parseInt(mData.get(position).get("TYPE").toString());
            switch (type) {
                case 100:
                    // COUNTABLE and UNIT are joined with a space, e.g. "5" and "kg" give "5 kg";
                    // an empty COUNTABLE stays empty and the unit is dropped.
                    String count = data.get("COUNTABLE").toString();
                    if (count.length() > 0) {
                        count = count + " " + data.get("UNIT").toString();
                    }
                    String title = data.get("TITLE").toString();
                    Uri uri = (Uri) data.get("IMG_URI");
                    // An entry with no count, no title and no image shows "+1" and hides the share
                    // button; any one of the three being present keeps sharing visible.
                    if (count.length() == 0 && title.length() == 0 && uri == null) {
                        count = "+1";
                        holder.button_share.setVisibility(View.GONE);
                    } else {
                        holder.button_share.setVisibility(View.VISIBLE);
                    }
                    if (count.length() > 0) {
                        holder.text_countable.setText(count);
                        holder.text_countable.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_countable.setVisibility(View.GONE);
                    }
                    if (title.length() > 0) {
                        holder.text_title.setText(title);
                        holder.text_title.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_title.setVisibility(View.GONE);
                    }
                    if (uri != null) {
                        // The image name goes into the tag so setGallery can pass it to the host;
                        // "0" is the tag of rows without an image.
                        holder.image.setTag(data.get("IMG_NAME").toString());
                        holder.image.setImageURI(uri);
                        holder.image.setVisibility(View.VISIBLE);
                        setGallery(holder);
                    } else {
                        holder.image.setTag("0");
                        holder.image.setVisibility(View.GONE);
                    }
                    holder.text_date.setText(data.get("DATE").toString());
                    holder.text_time.setText(data.get("TIME").toString());
                    // Both buttons carry the row ID, which their listeners hand to the host.
                    holder.button_edit.setTag(data.get("ID").toString());
                    holder.button_share.setTag(data.get("ID").toString());
                    setEdit(holder);
                    setShare(holder);
                    break;
                case 3:
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.text_date.setText(data.get("DATE").toString());
                    break;
                case 4:
                    holder.text_date.setText(data.get("DATE").toString());
                    // The count block shows when COUNT_NUMBER is positive or progress is on, e.g.
                    // COUNT_NUMBER "0" with SHOW_PROGRESS "1" still shows it; COUNT_NUMBER is
                    // parsed as a float and SHOW_PROGRESS as an int, and SHOW_PROGRESS is parsed
                    // only when COUNT_NUMBER is not positive.
                    if (Float.parseFloat(data.get("COUNT_NUMBER").toString()) > 0
                            || Integer.parseInt(data.get("SHOW_PROGRESS").toString()) > 0
                    ) {
                        holder.text_countable.setText(data.get("COUNT").toString());
                        holder.countable_by_sum_numb_block.setVisibility(View.VISIBLE);
                        holder.countable_by_sum_numb_block_line.setVisibility(View.VISIBLE);
                    } else {
                        holder.countable_by_sum_numb_block.setVisibility(View.GONE);
                        holder.countable_by_sum_numb_block_line.setVisibility(View.GONE);
                    }
                    holder.text_countable_all_value.setText(data.get("VALUE_ALL_COUNT").toString());
                    // Parsed as an int, so only whole-number text passes; zero or a negative value
                    // hides the by-date block.
                    if (Integer.parseInt(data.get("VALUE_BY_DATE_COUNT").toString()) > 0) {
                        holder.text_countable_by_date_value.setText(data.get("VALUE_BY_DATE_COUNT").toString());
                        holder.countable_by_date_block.setVisibility(View.VISIBLE);
                        holder.countable_by_date_block_line.setVisibility(View.VISIBLE);
                    } else {
                        holder.countable_by_date_block.setVisibility(View.GONE);
                        holder.countable_by_date_block_line.setVisibility(View.GONE);
                    }
                    if (data.get("DESCRIPTION").toString().length() > 0) {
                        holder.text_desc.setText(data.get("DESCRIPTION").toString());
                        holder.text_desc.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_desc.setVisibility(View.GONE);
                    }
                    // With IS_ALL nonzero the card keeps its layout color; otherwise COLOR_BG must
                    // be a color int written as decimal text.
                    if (Integer.parseInt(data.get("IS_ALL").toString()) == 0) {
                        holder.cardView.setCardBackgroundColor(Integer.parseInt(data.get("COLOR_BG").toString()));
                    }
                    // Each helper catches its own errors, so a bad chart entry does not stop the
                    // progress bar from being drawn.
                    showProgressChart(holder, data);
                    showProgress(holder, data);
                    break;
                case 5:
                    holder.text_title.setText(data.get("LAST").toString());
                    // COLOR is parsed as a color int for the card background.
                    holder.cardView.setCardBackgroundColor(Integer.parseInt(data.get("COLOR").toString()));
                    break;
                case 7:
                    // Binding sets no tag on this row, so the value passed on click comes only
                    // from a tag the layout itself holds; a null tag throws inside the listener
                    // and is logged.
                    setClick(holder);
                    break;
                case 1:
                    holder.text_title.setText(data.get("TITLE").toString());
                    String desc = data.get("DESC").toString();
                    if (desc.length() > 0) {
                        // DESC is shown in the view held as text_date and hidden when empty.
                        holder.text_date.setText(desc);
                        holder.text_date.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_date.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.text_date.setText(data.get("DATE").toString());
                    // Builds the line as LEFT_DESC, a colon and LEFT, e.g. "Days" and "12" give
                    // "Days: 12".
                    String left = data.get("LEFT_DESC").toString() + ": " + data.get("LEFT").toString();
                    holder.text_count.setText(left);
                    // Custom colors apply only when CHANGE_COLOR is positive; COLOR_TEXT is parsed
                    // for each of the three texts and COLOR_BG for the card.
                    if (Integer.parseInt(data.get("CHANGE_COLOR").toString()) > 0) {
                        holder.text_title.setTextColor(Integer.parseInt(data.get("COLOR_TEXT").toString()));
                        holder.text_date.setTextColor(Integer.parseInt(data.get("COLOR_TEXT").toString()));
                        holder.text_count.setTextColor(Integer.parseInt(data.get("COLOR_TEXT").toString()));
                        holder.cardView.setCardBackgroundColor(Integer.parseInt(data.get("COLOR_BG").toString()));
                    }
                    break;
                case 200:
                    // The row ID goes into the tag that setClick later passes to the host.
                    holder.more_list.setTag(data.get("ID").toString());
                    holder.text_title.setText(data.get("TITLE").toString());
                    if (data.get("DESC").toString().length() > 0) {
                        holder.text_desc.setText(data.get("DESC").toString());
                        holder.text_desc.setVisibility(View.VISIBLE);
                    } else {
                        holder.text_desc.setVisibility(View.GONE);
                    }
                    if (data.get("IMG") != null) {
                        // IMG holds a drawable resource id as text; without it the image is
                        // hidden.
                        holder.image.setImageResource(Integer.parseInt(data.get("IMG").toString()));
                        holder.image.setVisibility(View.VISIBLE);
                    } else {
                        holder.image.setVisibility(View.GONE);
                    }
                    setClick(holder);
                    break;
                case 300:
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.image.setTag(data.get("ID").toString());
                    // The handle's tag carries the ID, while the drag itself works on the holder.
                    setTouchSort(holder);
                    break;
                case 301:
                    holder.text_count.setText(data.get("COUNT").toString());
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.text_desc.setText(data.get("DESC").toString());
                    // Only IS_LAST equal to 1 hides the image; any other value shows it.
                    if (Integer.parseInt(data.get("IS_LAST").toString()) == 1) {
                        holder.image.setVisibility(View.GONE);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                    }
                    break;
                case 201:
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.text_desc.setVisibility(View.VISIBLE);
                    String option1 = data.get("OPTION_1").toString();
                    String option2 = data.get("OPTION_2").toString();
                    // The state is set before setSwitch attaches its listener, so the initial
                    // value does not call main.setSwitch; since holders are never reused, no
                    // earlier listener is attached either.
                    Boolean switchStatus = Integer.parseInt(data.get("ACTIVE").toString()) == 1;
                    holder.switchView.setChecked(switchStatus);
                    setClickSwitch(holder);
                    // The row's ID is what main.setSwitch later receives as its first argument.
                    setSwitch(holder, Integer.parseInt(data.get("ID").toString()), option1, option2);
                    // OPTION_1 is shown while checked and OPTION_2 while unchecked.
                    setTextSwitch(holder, option1, option2);
                    break;
                case 203:
                    holder.text_title.setText(data.get("TITLE").toString());
                    holder.text_desc.setVisibility(View.GONE);
                    Boolean switchStatus2 = Integer.parseInt(data.get("ACTIVE").toString()) == 1;
                    holder.switchView.setChecked(switchStatus2);
                    setClickSwitch(holder);
                    // With empty options setSwitch never rewrites text_desc for this type, which
                    // stays hidden.
                    setSwitch(holder, Integer.parseInt(data.get("ID").toString()), "", "");
                    break;
                case 202:
                    holder.text_title.setText(data.get("TITLE").toString());
                    ViewGroup.LayoutParams params = holder.text_title.getLayoutParams();
                    // If the title's params are not margin params, the layout's own margins are
                    // kept.
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        // Margins are set in pixels on the existing params object: SHOW_SPACE
                        // above 1 gives 20 top and 10 bottom, otherwise 30 top and 0 bottom, e.g.
                        // SHOW_SPACE 2 gives 20 and 10, and SHOW_SPACE 1 gives 30 and 0.
                        int topMargin = 30;
                        int bottomMargin = 0;
                        int space = Integer.parseInt(data.get("SHOW_SPACE").toString());
                        if (space > 1) {
                            topMargin = 20;
                            bottomMargin = 10;
                        }
                        ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
                        ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottomMargin;
                    }
                    break;
            }
        } catch (Exception e) {
            toLog("onBindViewHolder", e.toString());
        }
    }

    private void setClick(final ViewHolder holder) {
        try {
            // Sends the clicked view's tag, the row ID set during binding, to main.setClick.
            holder.more_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        main.setClick(view.getTag().toString());
                    } catch (Exception e) {
                        toLog("setClick onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setClick", e.toString());
        }
    }

    private void setEdit(final ViewHolder holder) {
        try {
            holder.button_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Edit uses the same host call as row clicks, with the row ID from the
                        // button's tag.
                        main.setClick(view.getTag().toString());
                    } catch (Exception e) {
                        toLog("setEdit onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setEdit", e.toString());
        }
    }

    private void setShare(final ViewHolder holder) {
        try {
            holder.button_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Share gets the row ID from the button's tag.
                        main.setShare(view.getTag().toString());
                    } catch (Exception e) {
                        toLog("setShare onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setShare", e.toString());
        }
    }

    private void setClickSwitch(final ViewHolder holder) {
        try {
            // Tapping anywhere on the row flips the switch; setChecked fires the listener
            // installed by setSwitch, so a row tap and a direct switch tap reach the host the same
            // way.
            holder.more_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        holder.switchView.setChecked(!holder.switchView.isChecked());
                    } catch (Exception e) {
                        toLog("setClick onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setClick", e.toString());
        }
    }

    /**
     * The parameter named type carries the row ID from binding.
     */
    private void setSwitch(final ViewHolder holder, final int type, final String option1, final String option2) {
        try {
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean active) {
                    try {
                        // Reports the new state as 1 for on and 0 for off.
                        main.setSwitch(type, active ? 1 : 0);
                        // Text is refreshed only when both options are non-empty, which holds for
                        // type 201 rows and not for type 203, which pass empty strings.
                        if (option1.length() > 0 && option2.length() > 0) {
                            setTextSwitch(holder, option1, option2);
                        }
                    } catch (Exception e) {
                        toLog("setSwitch onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setSwitch", e.toString());
        }
    }

    private void setTextSwitch(final ViewHolder holder, final String option1, final String option2) {
        try {
            // Reads the current switch state, so it must run after setChecked to show the matching
            // option.
            if (holder.switchView.isChecked()) {
                holder.text_desc.setText(option1);
            } else {
                holder.text_desc.setText(option2);
            }
        } catch (Exception e) {
            toLog("setTextSwitch", e.toString());
        }
    }

    private void setTouchSort(final ViewHolder holder) {
        holder.image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag starts on the first touch of the handle, with no long press; returning
                // false leaves the event unconsumed for other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    private void setGallery(final ViewHolder holder) {
        try {
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The tag is the image name set while binding type 100, passed to
                        // main.setGallery.
                        main.setGallery(view.getTag().toString());
                    } catch (Exception e) {
                        toLog("setGallery onClick", e.toString());
                    }
                }
            });
        } catch (Exception e) {
            toLog("setGallery", e.toString());
        }
    }

    @Override
    public int getItemCount() {
        // Counts every map, including those without a TYPE that stay blank rows.
        return mData.size();
    }

    public ArrayList<HashMap<String, Object>> getNewData() {
        // Returns the live list, so it reflects every drag swap and dismissal made here.
        return mData;
    }

    public void setNewData(ArrayList<HashMap<String, Object>> newData) {
        // Only the reference changes; the caller has to notify the adapter afterwards for rows to
        // redraw, and later moves and dismissals edit this new list.
        this.mData = newData;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays 0 when TYPE is missing or not an integer, since the exception is caught here.
        int type = 0;
        try {
            type = Integer.parseInt(mData.get(position).get("TYPE").toString());
        } catch (Exception e) {
            toLog("getItemViewType", e.toString());
        }
        return type;
    }

    public void toLog(String name, String message) { }

    private void showProgressChart(ViewHolder holder, Map<String, ?> data) {
        try {
            // Only CHART_SHOW equal to 1 builds the chart; any other value hides it.
            if (Integer.parseInt(data.get("CHART_SHOW").toString()) == 1) {
                String chartName = data.get("CHART_NAME").toString();
                // These casts are unchecked; CHART_DATA must be keyed by column index and
                // CHART_COLORS must hold one color per label in CHART_COLUMNS.
                Boolean chartFirst = (Boolean) data.get("CHART_FIRST");
                ColumnChartData chartData = generateChartDataByDays(
                        (List<String>) data.get("CHART_COLUMNS"),
                        (HashMap<Integer, Float>) data.get("CHART_DATA"),
                        chartFirst,
                        chartName,
                        (List<Integer>) data.get("CHART_COLORS")
                );
                holder.chart.setColumnChartData(chartData);
                holder.chart.setZoomEnabled(false);
                holder.chart.setVisibility(View.VISIBLE);
            } else {
                holder.chart.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            toLog("showProgressChart", e.toString());
        }
    }

    private void showProgress(ViewHolder holder, Map<String, ?> data) {
        try {
            // SHOW_PROGRESS 0 hides the bar; any other integer shows it.
            if (Integer.parseInt(data.get("SHOW_PROGRESS").toString()) == 0) {
                holder.countable_progress.setVisibility(View.GONE);
            } else {
                holder.countable_progress.setVisibility(View.VISIBLE);
                holder.text_count.setText(data.get("PERCENT").toString());
                float left = Float.parseFloat(data.get("COUNTABLE_LEFT").toString());
                // Zero width plus a weight lets the two bars split the row by weight, e.g.
                // COUNTABLE_LEFT 40 and COUNTABLE_RIGHT 60 give the left bar 40% and the right
                // 60%.
                LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params0.weight = left;
                holder.text_countable_left.setLayoutParams(params0);
                float right = Float.parseFloat(data.get("COUNTABLE_RIGHT").toString());
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.weight = right;
                holder.text_countable_right.setLayoutParams(params1);
                // A left weight of 100 or more shows countable_win.
                if (left >= 100) {
                    holder.countable_win.setVisibility(View.VISIBLE);
                } else {
                    holder.countable_win.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            toLog("showProgress", e.toString());
        }
    }

    /**
     * Builds one single-bar column per label, colored from colors and labeled on the x axis, with
     * every column showing its value label.
     */
    private ColumnChartData generateChartDataByDays(List<String> labels, HashMap<Integer, Float> data, Boolean first, String name, List<Integer> colors) {
        List<AxisValue> axisValues = new ArrayList<>();
        List<Column> columns = new ArrayList<>();
        // A null first throws when unboxed; with first true the columns follow label order 0 to
        // n-1.
        if (first) {
            for (int index = 0; index < labels.size(); index++) {
                List<SubcolumnValue> values = new ArrayList<>();
                // data.get returns null for a missing index, which throws when unboxed to float;
                // showProgressChart catches it.
                values.add(new SubcolumnValue(data.get(index), colors.get(index)));
                Column column = new Column(values);
                column.setHasLabels(true);
                column.setHasLabelsOnlyForSelected(false);
                columns.add(column);
                axisValues.add(new AxisValue(index).setLabel(labels.get(index)));
            }
        } else {
            // Otherwise the last label goes first: for labels A, B, C the columns are C, A, B,
            // each paired with an axis value holding its original index. An empty label list gives
            // -1 here, and the lookups below then throw.
            int index = labels.size() - 1;
            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue(data.get(index), colors.get(index)));
            Column column = new Column(values);
            column.setHasLabels(true);
            column.setHasLabelsOnlyForSelected(false);
            columns.add(column);
            axisValues.add(new AxisValue(index).setLabel(labels.get(index)));
            for (index = 0; index < labels.size() - 1; index++) {
                List<SubcolumnValue> values2 = new ArrayList<>();
                values2.add(new SubcolumnValue(data.get(index), colors.get(index)));
                Column column2 = new Column(values2);
                column2.setHasLabels(true);
                column2.setHasLabelsOnlyForSelected(false);
                columns.add(column2);
                axisValues.add(new AxisValue(index).setLabel(labels.get(index)));
            }
        }
        ColumnChartData dataChart = new ColumnChartData(columns);
        Axis axis = new Axis().setValues(axisValues);
        axis.setName(name);
        dataChart.setAxisXBottom(axis);
        // Clearing the left axis leaves only the named bottom axis.
        dataChart.setAxisYLeft(null);
        return dataChart;
    }
}
