/*
 * Drives one page of a five-step goal editor, where the page number picks the layout and which
 * views are bound. Data comes in through getData, which reads the goal row for codeGoal and fills
 * only the views this page bound. Data goes out through getStepValues, which the caller polls per
 * step and gets back as a key/value map. Dates, photo and weekday choices are kept in fields so
 * they outlive the views. Photo picking and goal removal are handed to the host activity through
 * FListener, which must be attached before any click reaches those calls.
 */
package tracker.goals_and_dreams.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import tracker.goals_and_dreams.R;
import tracker.goals_and_dreams.data.MultiSpinner;

/**
 * Each instance serves exactly one step; view fields that belong to other steps stay null, which
 * is why most methods check for null or catch and log.
 */
public class FEdit extends MainFragment
        implements MultiSpinner.MultiSpinnerListener
{
    EditText nameField, descField;
    CardView countableBlockAllValue;
    EditText countableValue, countableUnitValue, countableValueAll;
    ImageView imgPhoto;
    TextView descAboutCountable, stepNumber, hintPhoto;
    LinearLayout countableBlock;
    SwitchCompat isArchive, countableIsOn, isReady;
    MultiSpinner countablePeriod;
    Spinner countableType;
    SwitchCompat dateFromCheck, dateToCheck, dateControl;
    Button deleteButton, clearPhoto;
    ArrayAdapter<String> adapterPeriod;

    /**
     * Host callbacks, set in onAttach; stays null if the host does not implement FListener, and
     * the cast failure is only logged.
     */
    FListener eventListener;

    /**
     * dateFrom and dateTo hold 0 for "no date"; codeGoal 0 means a new goal with nothing to load;
     * stepNow is the page index, 0 to 4.
     */
    int dateFrom = 0, dateTo = 0, codeGoal =0, stepNow = 0;
    /**
     * Seven flags in the order the weekday picker shows them, which depends on
     * isStartOfWeekdayMonday; getPeriodValue converts them back to a fixed order.
     */
    boolean[] weekDayValues = { true, true, true, true, true, true, true };
    Boolean isStartOfWeekdayMonday = true, isPhotoEdit = false;
    String imgPhotoName = "";
    Bitmap imgBitmap = null;
    /**
     * Rows are {type code, label, sort key}; the row index after sorting is also the spinner
     * position, so code and position must be mapped through this table.
     */
    int numbCountableType = 5;
    Object arCountableTypes[][] = new Object[numbCountableType][3];



    public FEdit(){ }

    /**
     * Page and goal code go into the arguments bundle, which the framework keeps across fragment
     * recreation; onCreateView reads them back from there.
     */
    public static FEdit newInstance(int pageNumber, int goal){
        FEdit pageFragment = new FEdit();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE, pageNumber);
        bundle.putInt(ARG_GOAL, goal);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            eventListener = (FListener) context;
        }catch (Exception ex){
            toLog("onAttach", ex.toString());
        }
    }

    /**
     * Assigns only below API level M, leaving newer levels to the Context overload so the listener
     * is not cast twice.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                eventListener = (FListener) activity;
        }catch (Exception ex){
            toLog("onAttach", ex.toString());
        }
    }

    /**
     * Inflates the layout for stepNow, loads stored values, then wires listeners. That order
     * matters: setChecked calls made in getData happen before any change listener exists, so
     * loading a saved date does not open the date picker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        try {
            codeGoal = getArguments().getInt(ARG_GOAL);
            stepNow = getArguments().getInt(ARG_PAGE);
            switch (stepNow) {
                case 0:
                    result = inflater.inflate(R.layout.fragment_edit_step1, container, false);

                    nameField = result.findViewById(R.id.edit_name);
                    descField = result.findViewById(R.id.edit_desc);

                    break;
                case 1:
                    result = inflater.inflate(R.layout.fragment_edit_step2, container, false);

                    imgPhoto = result.findViewById(R.id.edit_image);
                    RelativeLayout imageBlock = result.findViewById(R.id.image_block);
                    imageBlock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            eventListener.imageOrPhoto();
                        }
                    });

                    hintPhoto = result.findViewById(R.id.edit_hint_image);
                    clearPhoto = result.findViewById(R.id.edit_clear_image);
                    clearPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clearPhoto();
                        }
                    });
                    break;
                case 2:
                    result = inflater.inflate(R.layout.fragment_edit_step3, container, false);

                    dateFromCheck = result.findViewById(R.id.edit_date_from_check);
                    dateToCheck = result.findViewById(R.id.edit_date_to_check);

                    dateControl = result.findViewById(R.id.edit_date_control);
                    break;
                case 3:
                    result = inflater.inflate(R.layout.fragment_edit_step4, container, false);

                    // The type table must be filled before the spinner labels are built from it.
                    generateCountableTypes();
                    isStartOfWeekdayMonday = isStartOfWeekdayMonday();
                    descAboutCountable = result.findViewById(R.id.edit_desc_step4_2);
                    countableIsOn = result.findViewById(R.id.edit_is_countable);
                    countableBlock = result.findViewById(R.id.edit_countable_block);
                    countableType = result.findViewById(R.id.edit_countable_type);

                    // Labels are taken from column 1 in sorted row order, so spinner position i
                    // matches row i of arCountableTypes.
                    String[] arVariants = new String[numbCountableType];
                    for(int i = 0; i < numbCountableType; i++)
                        arVariants[i] = (String) arCountableTypes[i][1];
                    adapterPeriod = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, arVariants);
                    countableType.setAdapter(adapterPeriod);

                    countablePeriod = result.findViewById(R.id.edit_countable_period1);
                    // All seven days start selected; getData replaces this list when a stored goal
                    // has type 5.
                    boolean[] selected = new boolean[]{true, true, true, true, true, true, true};
                    String strValues = getString(R.string.days_of_week1);
                    // The picker labels follow the week start, and weekDayValues uses the same
                    // order.
                    if(!isStartOfWeekdayMonday)
                        strValues = getString(R.string.days_of_week0);
                    countablePeriod.setItems(getString(R.string.days_of_week_title), Arrays.asList(strValues.split(",")), selected, this);
                    countableValue = result.findViewById(R.id.edit_countable_value);
                    countableUnitValue = result.findViewById(R.id.edit_countable_unit_value);
                    countableBlockAllValue = result.findViewById(R.id.edit_countable_block_all_value);
                    countableValueAll = result.findViewById(R.id.edit_countable_all_value);

                    break;
                case 4:
                    result = inflater.inflate(R.layout.fragment_edit_step5, container, false);

                    isReady = result.findViewById(R.id.edit_ready);
                    isArchive = result.findViewById(R.id.edit_arhive);

                    deleteButton = result.findViewById(R.id.edit_delete);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteGoal();
                        }
                    });
                    break;
            }

            // Every step layout is expected to contain this view, since it is looked up after the
            // switch for all steps.
            stepNumber = result.findViewById(R.id.edit_step_number);
        }catch (Exception ex){
            toLog("onCreateView", ex.toString());
        }

        getData();
        setSwitchListen();
        showStep();

        return result;
    }

    /**
     * Splits the step names on ";" and shows the entry at stepNow; an index outside the list
     * leaves the label empty instead of throwing.
     */
    private void showStep(){
        try {
            String[] arSteps = getString(R.string.steps_name).split(";");
            String stepName = "";
            if (stepNow >= 0 && stepNow < arSteps.length) {
                stepName = arSteps[stepNow];
            }
            stepNumber.setText(stepName);
        }catch (Exception ex){
            toLog("showStep", ex.toString());
        }
    }

    /**
     * Returns only the keys for the given step; an unknown step gives an empty map. Asking for a
     * step this instance did not inflate touches null views, so the exception is logged and
     * whatever was put before it comes back.
     */
    public HashMap<String, Object> getStepValues(int step){
        HashMap<String, Object> result = new HashMap<>();

        switch (step){
            case 0:
                try {
                    result.put("name", nameField.getText().toString());
                    result.put("desc", descField.getText().toString());
                }catch (Exception ex){
                    toLog("getStepValues", ex.toString());
                }
                break;
            case 1:
                try {
                    result.put("isPhotoEdit", isPhotoEdit);
                    result.put("imgPhotoName", imgPhotoName);
                    result.put("imgBitmap", imgBitmap);
                }catch (Exception ex){
                    toLog("getStepValues", ex.toString());
                }
                break;
            case 2:
                try {
                    result.put("dateFromCheck", dateFromCheck.isChecked());
                    result.put("dateToCheck", dateToCheck.isChecked());
                    result.put("dateControl", dateControl.isChecked());
                    result.put("dateFrom", dateFrom);
                    result.put("dateTo", dateTo);
                }catch (Exception ex){
                    toLog("getStepValues", ex.toString());
                }
                break;
            case 3:
                try {
                    // Spinner position is turned into a type code through column 0, e.g. position
                    // 4 gives code 5 with the current table.
                    int type_choose = (int) arCountableTypes[countableType.getSelectedItemPosition()][0];
                    result.put("countableIsOn", countableIsOn.isChecked());
                    result.put("countable_type", type_choose);
                    // Empty string unless the type is 5.
                    result.put("countable_period", getPeriodValue(type_choose));
                    result.put("countable_value", countableValue.getText().toString());
                    result.put("countable_value_all", countableValueAll.getText().toString());
                    result.put("countable_unit", countableUnitValue.getText().toString());
                }catch (Exception ex){
                    toLog("getStepValues", ex.toString());
                }
                break;
            case 4:
                try {
                    result.put("isArchive", isArchive.isChecked());
                    result.put("isReady", isReady.isChecked());
                }catch (Exception ex){
                    toLog("getStepValues", ex.toString());
                }
                break;
        }

        return result;
    }

    /**
     * Picker callback; the new flags are in display order, the same as weekDayValues.
     */
    @Override
    public void onItemsSelected(boolean[] selected){
        weekDayValues = selected;
    }

    /**
     * Each listener is attached only if its view exists on this step; the final checkDateControl
     * sets the initial enabled state of the control switch.
     */
    private void setSwitchListen(){
        try {
            if (dateFromCheck != null)
                dateFromCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        try {
                            // Turning the switch on opens the picker at the stored date, or today
                            // when none is stored; the chosen value arrives later through
                            // chooseDateCalendar with type 0.
                            if (isChecked) {
                                int dateShow = dateFrom;
                                if (dateFrom == 0)
                                    dateShow = getNowDate();
                                // A 0 bound is passed when no upper limit applies; the end date
                                // limits the start only while its own switch is on.
                                long maxDate = 0;
                                if (dateTo > 0 && dateToCheck.isChecked()) {
                                    Calendar first = Calendar.getInstance();
                                    // Calendar.set takes year, zero-based month and day, so
                                    // getIntDate index 2 is the year, 1 the month counted from 1,
                                    // hence the minus one, and 0 the day.
                                    first.set(getIntDate(dateTo, 2), getIntDate(dateTo, 1) - 1, getIntDate(dateTo, 0));
                                    maxDate = first.getTimeInMillis();
                                }
                                showCalendar(0, getIntDate(dateShow, 0), getIntDate(dateShow, 1), getIntDate(dateShow, 2), 0, maxDate);
                            } else {
                                dateFromCheck.setText(R.string.date_from);
                                checkDateControl();
                            }
                        }catch (Exception ex){
                            toLog("setSwitchListen 1", ex.toString());
                        }
                    }
                });
            if (dateToCheck != null)
                dateToCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        try {
                            if (isChecked) {
                                int dateShow = dateTo;
                                if (dateTo == 0)
                                    dateShow = getNowDate();
                                long minDate = 0;
                                // Mirrors the start-date listener: the start date becomes the
                                // lower bound, and the result comes back with type 1.
                                if (dateFrom > 0 && dateFromCheck.isChecked()) {
                                    Calendar first = Calendar.getInstance();
                                    first.set(getIntDate(dateFrom, 2), getIntDate(dateFrom, 1) - 1, getIntDate(dateFrom, 0));
                                    minDate = first.getTimeInMillis();
                                }
                                showCalendar(1, getIntDate(dateShow, 0), getIntDate(dateShow, 1), getIntDate(dateShow, 2), minDate, 0);
                            } else {
                                dateToCheck.setText(R.string.date_to);
                                checkDateControl();
                            }
                        }catch (Exception ex){
                            toLog("setSwitchListen 2", ex.toString());
                        }
                    }
                });
            if (countableIsOn != null)
                countableIsOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        try {
                            if (isChecked)
                                countableBlock.setVisibility(View.VISIBLE);
                            else
                                countableBlock.setVisibility(View.GONE);
                        }catch (Exception ex){
                            toLog("setSwitchListen 3", ex.toString());
                        }
                    }
                });
            // The listener receives a spinner position, not a type code; showChoosePeriod maps it.
            if(countableType != null)
                countableType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        showChoosePeriod(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        return;
                    }
                });

            checkDateControl();
        }catch (Exception ex){
            toLog("setSwitchListen", ex.toString());
        }
    }

    /**
     * Marks the photo as changed so getStepValues(1) reports it, frees the bitmap's pixels and
     * shows the placeholder.
     */
    private void clearPhoto(){
        try {
            isPhotoEdit = true;
            imgBitmap.recycle();
            imgBitmap = null;
            showPhoto();
        }catch (Exception ex){
            toLog("clearPhoto", ex.toString());
        }
    }

    /**
     * Stores the given bitmap as the current image and marks the photo as changed.
     */
    public void selectPhotoFromBitmap(Bitmap selectedPhoto){
        try {
            isPhotoEdit = true;
            imgBitmap = selectedPhoto;
            showPhoto();
        }catch (Exception ex){
            toLog("selectPhotoFromBitmap", ex.toString());
        }
    }

    /**
     * Does nothing on steps other than 1, where imgPhoto is null.
     */
    private void showPhoto(){
        try {
            if (imgPhoto != null) {
                if (imgBitmap != null) {
                    imgPhoto.setImageBitmap(imgBitmap);
                    hintPhoto.setVisibility(View.GONE);
                } else {
                    imgPhoto.setImageResource(R.drawable.ic_no_photo_dark);
                    hintPhoto.setVisibility(View.VISIBLE);
                }

                showImageClearButton();
            }
        }catch (Exception ex){
            toLog("showPhoto", ex.toString());
        }
    }

    /**
     * The clear button is visible only while there is an image to clear.
     */
    private void showImageClearButton(){
        try {
            if (imgBitmap == null)
                clearPhoto.setVisibility(View.GONE);
            else
                clearPhoto.setVisibility(View.VISIBLE);
        }catch (Exception ex){
            toLog("showImageClearButton", ex.toString());
        }
    }

    /**
     * Type 0 sets the start date and 1 the end date; the switch text gets the formatted date on a
     * second, smaller line. Also called from getData to show stored dates.
     */
    @Override
    public void chooseDateCalendar(int typeCalendar, int day, int month, int year){
        try {
            if (typeCalendar == 0) {
                dateFrom = getFullDate(day, month, year);
                dateFromCheck.setText(Html.fromHtml(getString(R.string.date_from) + "<br/><small>" + getDateFormat(day, month, year) + "</small>"));
            }
            if (typeCalendar == 1) {
                dateTo = getFullDate(day, month, year);
                dateToCheck.setText(Html.fromHtml(getString(R.string.date_to) + "<br/><small>" + getDateFormat(day, month, year) + "</small>"));
            }
        }catch (Exception ex){
            toLog("chooseDateCalendar", ex.toString());
        }

        checkDateControl();
    }

    /**
     * Clears the date and unchecks its switch; unchecking fires the switch listener, which resets
     * the text and rechecks the control switch again.
     */
    @Override
    public void chooseDateCalendarCancel(int typeCalendar){
        try {
            if (typeCalendar == 0) {
                dateFrom = 0;
                dateFromCheck.setText(getString(R.string.date_from));
                dateFromCheck.setChecked(false);
            }
            if (typeCalendar == 1) {
                dateTo = 0;
                dateToCheck.setText(getString(R.string.date_to));
                dateToCheck.setChecked(false);
            }
        }catch (Exception ex){
            toLog("chooseDateCalendarCancel", ex.toString());
        }

        checkDateControl();
    }

    /**
     * The control switch is usable only while at least one date switch is on; otherwise it is
     * forced off and disabled, so it can never be saved as on with no dates.
     */
    private void checkDateControl() {
        try {
            if (dateControl != null && dateFromCheck != null && dateToCheck != null) {
                if (dateFromCheck.isChecked() || dateToCheck.isChecked()) {
                    dateControl.setEnabled(true);
                } else {
                    dateControl.setChecked(false);
                    dateControl.setEnabled(false);
                }
            }
        }catch (Exception ex){
            toLog("checkDateControl", ex.toString());
        }
    }

    /**
     * start() and fin() bracket the database read; fin() runs even after a logged failure. Only
     * the first cursor row is used, and each block runs only if its step's views exist.
     */
    private void getData(){
        start();
        try {
            // A new goal (code 0) skips loading and keeps the defaults.
            if (codeGoal > 0) {

                CURSOR = DB.readGoal(SQL, codeGoal);
                if (CURSOR.moveToNext()) {

                    if (nameField != null)
                        nameField.setText(CURSOR.getString(CURSOR.getColumnIndex("name")));
                    if (descField != null)
                        descField.setText(CURSOR.getString(CURSOR.getColumnIndex("description")));

                    if (dateFromCheck != null) {
                        dateFrom = CURSOR.getInt(CURSOR.getColumnIndex("date_from"));
                        // A stored 0 means no date, so the switch stays off.
                        if(dateFrom > 0) {
                            chooseDateCalendar(0, getIntDate(dateFrom, 0), getIntDate(dateFrom, 1), getIntDate(dateFrom, 2));
                            dateFromCheck.setChecked(true);
                        }
                        dateTo = CURSOR.getInt(CURSOR.getColumnIndex("date_to"));
                        if(dateTo > 0) {
                            chooseDateCalendar(1, getIntDate(dateTo, 0), getIntDate(dateTo, 1), getIntDate(dateTo, 2));
                            dateToCheck.setChecked(true);
                        }
                        if (CURSOR.getInt(CURSOR.getColumnIndex("date_control")) == 1)
                            dateControl.setChecked(true);
                    }

                    if (imgPhoto != null) {
                        imgPhotoName = CURSOR.getString(CURSOR.getColumnIndex("image"));
                        // The bitmap is decoded only on the photo step, although the name is kept
                        // so it can be returned unchanged.
                        if(stepNow == 1)
                            imgBitmap = getImageBitmap(imgPhotoName);
                    }

                    if (countableType != null) {
                        int countable_type = CURSOR.getInt(CURSOR.getColumnIndex("countable_type"));
                        String countable_period = CURSOR.getString(CURSOR.getColumnIndex("countable_period"));
                        // Type 0 means counting is off, so the switch and block keep their
                        // defaults; the value fields are still filled below.
                        if(countable_type > 0) {
                            countableType.setSelection(getSelectCountableTypes(countable_type));
                            countableIsOn.setChecked(true);
                            countableBlock.setVisibility(View.VISIBLE);

                            // countable_period is a comma-separated list of integers from 0 to 6,
                            // or empty when no day was chosen. A flag is set only when its index
                            // appears in the list, and weekDayValues holds exactly seven entries.
                            if(countable_type == 5){
                                String[] allPeriod = getString(R.string.days_of_week1).split(",");
                                String[] content_period = countable_period.split(",");
                                for (int ap = 0; ap < allPeriod.length; ap++){
                                    boolean add = false;
                                    for(int cp = 0; cp < content_period.length; cp++)
                                        if(content_period[cp].equals(Integer.toString(ap)))
                                            add = true;
                                    weekDayValues[ap] = add;
                                }

                                // Example: stored "0,6" gives flags {T,F,F,F,F,F,T}; after the
                                // shift they become {T,T,F,F,F,F,F}, matching the other label
                                // order, and getPeriodValue turns them back into "0,6".
                                if(!isStartOfWeekdayMonday) {
                                    allPeriod = getString(R.string.days_of_week0).split(",");
                                    //переносим последний день в начало списка
                                    Boolean shift = weekDayValues[weekDayValues.length - 1];
                                    for (int ap = weekDayValues.length - 1; ap > 0; ap--)
                                        weekDayValues[ap] = weekDayValues[ap - 1];
                                    weekDayValues[0] = shift;

                                }

                                countablePeriod.setItems(getString(R.string.days_of_week_title), Arrays.asList(allPeriod), weekDayValues, this);
                            }
                        }
                        countableValue.setText(CURSOR.getString(CURSOR.getColumnIndex("countable_value")));
                        countableValueAll.setText(CURSOR.getString(CURSOR.getColumnIndex("countable_value_all")));
                        countableUnitValue.setText(CURSOR.getString(CURSOR.getColumnIndex("countable_unit")));
                    }

                    // The archive and ready switches are on the same step, so one null check
                    // covers both.
                    if (isArchive != null) {
                        if (CURSOR.getInt(CURSOR.getColumnIndex("is_archive")) > 0)
                            isArchive.setChecked(true);

                        if (CURSOR.getInt(CURSOR.getColumnIndex("is_ready")) > 0)
                            isReady.setChecked(true);
                    }
                }
            }
        }catch (Exception ex){
            toLog("getData", ex.toString());
        }
        fin();

        // Shows the loaded bitmap or the placeholder; runs after the cursor is closed and is a
        // no-op off step 1.
        showPhoto();
    }

    /**
     * Hides the optional parts first, then shows what the chosen type needs: type 1 only the text,
     * types 2 to 4 also the total value block, type 5 also the weekday picker. Unknown codes leave
     * everything hidden.
     */
    private void showChoosePeriod(int choose_item){
        try {
            countablePeriod.setVisibility(View.GONE);
            countableBlockAllValue.setVisibility(View.GONE);
            descAboutCountable.setText("");

            // The argument is a spinner position; column 0 of that row gives the type code used by
            // the switch.
            int type_choose = (int) arCountableTypes[choose_item][0];
            switch (type_choose) {
                case 1:
                    descAboutCountable.setText(getString(R.string.desc_step4_1_1));
                    break;
                case 2:
                    descAboutCountable.setText(getString(R.string.desc_step4_1_2));
                    countableBlockAllValue.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    descAboutCountable.setText(getString(R.string.desc_step4_1_3));
                    countableBlockAllValue.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    descAboutCountable.setText(getString(R.string.desc_step4_1_4));
                    countableBlockAllValue.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    descAboutCountable.setText(getString(R.string.desc_step4_1_5));
                    countablePeriod.setVisibility(View.VISIBLE);
                    countableBlockAllValue.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){
            toLog("showChoosePeriod", ex.toString());
        }
    }

    /**
     * Builds a comma-separated list of day indices in a fixed order, or "" for any type other than
     * 5. With Monday start, flags {T,F,T,F,F,F,T} give "0,2,6".
     */
    private String getPeriodValue(int type_choose){
        String result = "";

        try {
            if (type_choose == 5) {
                if (isStartOfWeekdayMonday) {
                    for (int i = 0; i < weekDayValues.length; i++) {
                        if (weekDayValues[i]) {
                            if (result.length() > 0)
                                result += ",";
                            result += Integer.toString(i);
                        }
                    }
                } else {
                    // With the other week start, display position i (1 to 6) stores as i-1, and
                    // position 0 stores as 6. For example {T,T,F,F,F,F,F} gives "0" from the loop
                    // and then ",6".
                    for (int i = 1; i < weekDayValues.length; i++) {
                        if (weekDayValues[i]) {
                            if (result.length() > 0)
                                result += ",";
                            result += Integer.toString(i - 1);
                        }
                    }
                    if (weekDayValues[0]) {
                        if (result.length() > 0)
                            result += ",";
                        result += "6";
                    }
                }
            }
        }catch (Exception ex){
            toLog("getPeriodValue", ex.toString());
        }


        return result;
    }

    /**
     * Fills the five rows, then sorts them by column 2 ascending with pairwise swaps. The keys
     * already rise 100 to 500, so the order stays as filled. Changing a key reorders spinner
     * positions, while stored type codes keep their meaning.
     */
    private void generateCountableTypes(){
        try {
            arCountableTypes[0][0] = 1;
            arCountableTypes[0][1] = getString(R.string.countable_list1);
            arCountableTypes[0][2] = 100;
            arCountableTypes[1][0] = 2;
            arCountableTypes[1][1] = getString(R.string.countable_list2);
            arCountableTypes[1][2] = 200;
            arCountableTypes[2][0] = 3;
            arCountableTypes[2][1] = getString(R.string.countable_list3);
            arCountableTypes[2][2] = 300;
            arCountableTypes[3][0] = 4;
            arCountableTypes[3][1] = getString(R.string.countable_list4);
            arCountableTypes[3][2] = 400;
            arCountableTypes[4][0] = 5;
            arCountableTypes[4][1] = getString(R.string.countable_list5);
            arCountableTypes[4][2] = 500;
            for (int i = 0; i < numbCountableType - 1; i++) {
                for (int i2 = i + 1; i2 < numbCountableType; i2++) {
                    if ((int) arCountableTypes[i][2] > (int) arCountableTypes[i2][2]) {
                        Object[] tempObj = arCountableTypes[i];
                        arCountableTypes[i] = arCountableTypes[i2];
                        arCountableTypes[i2] = tempObj;
                    }
                }
            }
        }catch (Exception ex){
            toLog("generateCountableTypes", ex.toString());
        }
    }

    /**
     * Linear search for the row whose code matches; an unknown code falls back to position 0.
     */
    private int getSelectCountableTypes(int type_get){
        int result = 0;
        try {
            for (int i = 0; i < numbCountableType; i++)
                if (type_get == (int) arCountableTypes[i][0]) {
                    result = i;
                }
        }catch (Exception ex){
            toLog("getSelectCountableTypes", ex.toString());
        }

        return result;
    }

    /**
     * Asks for confirmation through the base class, passing codeGoal as the item code.
     */
    private void deleteGoal(){
        try {
            this.showConfirm(codeGoal, getString(R.string.confirm_delete_goal_message));
        }catch (Exception ex){
            toLog("deleteGoal", ex.toString());
        }
    }

    /**
     * Forwards the item code to the host, which does the actual removal.
     */
    @Override
    public void showConfirmRemoveItem(int codeItem) {
        try {
            eventListener.removeItem(codeItem);
        }catch (Exception ex){
            toLog("showConfirmRemoveItem", ex.toString());
        }
    }

    /**
     * Contract the host activity must implement: image picking for step 1 and goal removal for
     * step 5.
     */
    public interface FListener {
        void imageOrPhoto();
        void removeItem(int codeItem);
    }
}
