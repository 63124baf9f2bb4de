/*
 * An Android screen that creates or edits one result entry for a goal. onCreate reads the goal
 * code and result code from getExtra, wires the views and listeners, and then calls getData.
 * getData loads the goal's counting settings and date window, plus either the stored result (edit
 * mode, result code above 0) or, when the rememberLastResult constant is 1, the comment and value
 * of the goal's latest result. The picker callbacks and the photo actions change the shared fields
 * dateResult, timeResult, imgBitmap and isPhotoEdit. saveData reads those fields, checks the date
 * against the goal's window, writes the row, calls checkReadyGoal and leaves the screen.
 */
package tracker.goals_and_dreams;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import tracker.goals_and_dreams.data.MyBitmap;

public class Result extends MainActivity {

    //Вид
    TextView nameField;
    EditText dateField, timeField, commentField, countableField;
    TextInputLayout countableHint;
    Button deleteButton, clearPhoto;
    ImageView imgPhoto;
    TextView hintPhoto;

    //Данные из вызывающей активити
    int codeGoal = 0, codeResult = 0;

    /**
     * countableType and countableValue come from the goal row in getData; countableValue is passed
     * to checkReadyGoal after every successful save.
     */
    int countableType = 0;
    Boolean isDateControl = false;
    float countableValue = 0;

    /**
     * Set only when the goal has date_control equal to 1; saveData treats countableDateTo equal to
     * 0 as having no upper limit.
     */
    int countableDateFrom, countableDateTo;

    /**
     * Becomes true once a photo is picked or cleared; only then does saveData delete the old image
     * file and store a new one.
     */
    Boolean isPhotoEdit = false;
    Boolean rememberLastResult = false;

    /**
     * File name of the stored image, read from the result row when editing; removeItem and
     * saveData pass it to removeImageFromStorage.
     */
    String imgPhotoName = "";
    Bitmap imgBitmap = null;

    /**
     * A value of 0 means no date or time has been chosen yet; the pickers, the display and
     * saveData then fall back to the current date or time.
     */
    int dateResult = 0;
    int timeResult = 0;
    Boolean isTimeFormat24 = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_result);
        showMenu(true);
        onlyPortraitOrLandscape();
        try {
            // Index 0 holds the goal code and index 1 the result code; a result code of 0 means a
            // new result, which also keeps the plain title.
            ArrayList<Integer> extra = getExtra();
            codeGoal = extra.get(0);
            codeResult = extra.get(1);
            String title = getString(R.string.title_result);
            if (codeResult > 0) title = getString(R.string.title_result_edit);
            setTitle(title);
            nameField = findViewById(R.id.result_title);
            countableHint = findViewById(R.id.result_countable_hint);
            commentField = findViewById(R.id.result_comment);
            countableField = findViewById(R.id.result_countable);
            dateField = findViewById(R.id.result_date);
            dateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentDate = dateResult;
                    // The parts at getIntDate indexes 0, 1 and 2 are the day, month and year, in
                    // the same order that setDate takes them.
                    if (dateResult == 0) currentDate = getNowDate();
                    showCalendar(0, getIntDate(currentDate, 0), getIntDate(currentDate, 1), getIntDate(currentDate, 2));
                }
            });
            timeField = findViewById(R.id.result_time);
            timeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentTime = timeResult;
                    if (timeResult == 0) currentTime = getTimeNow();
                    showTimePicker(currentTime);
                }
            });
            imgPhoto = findViewById(R.id.result_image);
            RelativeLayout imageBlock = findViewById(R.id.image_block);
            imageBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogImageOrPhoto();
                }
            });
            hintPhoto = findViewById(R.id.result_hint_image);
            clearPhoto = findViewById(R.id.result_clear_image);
            clearPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPhoto();
                }
            });
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveData();
                }
            });
            deleteButton = findViewById(R.id.result_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConfirm(codeResult);
                }
            });

            // Only the stored value 1 turns on prefilling a new result from the goal's latest one.
            if (getConstantInt("rememberLastResult") == 1) {
                rememberLastResult = true;
            }

            isTimeFormat24 = isTimeFormat24();

        } catch (Exception e) {
            // A failure while wiring views is only logged, and getData below still runs because it
            // sits outside the try.
            toLog("onCreate", e.toString());
        }
        getData();
    }

    @Override
    public void chooseDateCalendar(int type, int day, int month, int year) {
        setDate(day, month, year);
    }

    @Override
    public void chooseTimePicker(int time) {
        setTime(time);
    }

    @Override
    public void removeItem(int cod) {
        start();
        try {
            // The image file is removed before the row is deleted, using the name loaded in
            // getData; the screen closes even if either step throws.
            removeImageFromStorage(imgPhotoName);
            DB.deleteResult(SQL, cod);
        } catch (Exception e) {
            toLog("removeItem", e.toString());
        }
        fin();
        onBackPressed();
    }

    private void setDate(int day, int month, int year) {
        // dateResult keeps the packed value from getFullDate for saving, while the field only
        // shows the formatted text.
        dateResult = getFullDate(day, month, year);
        dateField.setText(getDateFormat(day, month, year));
    }

    private void setTime(int time) {
        timeResult = time;
        timeField.setText(getTimeFormat(time, isTimeFormat24));
    }

    private void getData() {
        start();
        try {
            // With no goal code nothing is read and the date and time fields stay empty; showPhoto
            // still runs after fin.
            if (codeGoal > 0) {
                CURSOR = DB.readGoal(SQL, codeGoal);
                if (CURSOR.moveToNext()) {
                    nameField.setText(CURSOR.getString(CURSOR.getColumnIndex("name")));
                    countableType = CURSOR.getInt(CURSOR.getColumnIndex("countable_type"));
                    if (countableType > 0) {
                        countableHint.setVisibility(View.VISIBLE);
                    }
                    float goalCountableValue = CURSOR.getFloat(CURSOR.getColumnIndex("countable_value"));
                    float goalCountableValueAll = CURSOR.getFloat(CURSOR.getColumnIndex("countable_value_all"));
                    // Example: if countable_value_all is 10 and countable_value is 2, type 1 gives
                    // 2 and any other type gives 10; with countable_value_all at 0 and a type
                    // other than 1, the value stays 0.
                    if (goalCountableValueAll > 0) countableValue = goalCountableValueAll;
                    if (countableType == 1) countableValue = goalCountableValue;
                    String countableUnit = CURSOR.getString(CURSOR.getColumnIndex("countable_unit"));
                    // With a non-empty unit such as km, the hint becomes the countable_value label
                    // followed by " (km)".
                    if (countableUnit.length() > 0) {
                        countableHint.setHint(getString(R.string.countable_value) + " (" + countableUnit + ")");
                    }
                    int dateControl = CURSOR.getInt(CURSOR.getColumnIndex("date_control"));
                    // The window starts at date_create unless date_from is positive, in which case
                    // date_from replaces it; date_to is taken as stored.
                    if (dateControl == 1) {
                        countableDateFrom = CURSOR.getInt(CURSOR.getColumnIndex("date_create"));
                        int dateFrom = CURSOR.getInt(CURSOR.getColumnIndex("date_from"));
                        if (dateFrom > 0) countableDateFrom = dateFrom;
                        countableDateTo = CURSOR.getInt(CURSOR.getColumnIndex("date_to"));
                        isDateControl = true;
                    }
                }
                // The goal cursor is closed before CURSOR is reused for the result query.
                CURSOR.close();
                if (codeResult > 0) {
                    CURSOR = DB.readResult(SQL, codeResult);
                    if (CURSOR.moveToNext()) {
                        commentField.setText(CURSOR.getString(CURSOR.getColumnIndex("comment")));
                        countableField.setText(CURSOR.getString(CURSOR.getColumnIndex("value")));
                        dateResult = CURSOR.getInt(CURSOR.getColumnIndex("date"));
                        timeResult = CURSOR.getInt(CURSOR.getColumnIndex("time"));
                        imgPhotoName = CURSOR.getString(CURSOR.getColumnIndex("image"));
                        imgBitmap = getImageBitmap(imgPhotoName);
                    }
                    // The delete button is shown only when an existing result is being edited.
                    deleteButton.setVisibility(View.VISIBLE);
                } else if (rememberLastResult) {
                    // readResultList sorts by date and then time, newest first, so the first row
                    // is the goal's latest result; only its comment and value are copied, not its
                    // date, time or image.
                    CURSOR = DB.readResultList(SQL, codeGoal);
                    if (CURSOR.moveToNext()) {
                        commentField.setText(CURSOR.getString(CURSOR.getColumnIndex("comment")));
                        countableField.setText(CURSOR.getString(CURSOR.getColumnIndex("value")));
                    }
                }

                // When no date is stored, today is shown, and setDate writes it into dateResult,
                // so a later save uses the displayed date.
                int resultDate = dateResult;
                if (dateResult == 0) resultDate = getNowDate();
                setDate(getIntDate(resultDate, 0), getIntDate(resultDate, 1), getIntDate(resultDate, 2));
                int resultTime = timeResult;
                if (timeResult == 0) resultTime = getTimeNow();
                setTime(resultTime);
            }
        } catch (Exception e) {
            toLog("getData", e.toString());
        }
        fin();
        showPhoto();
    }

    private void saveData() {
        start();
        try {
            // checkFloat keeps the text only if it parses to a positive number; otherwise an empty
            // value is stored.
            String value = checkFloat(countableField.getText().toString());
            String comment = commentField.getText().toString();
            Boolean isInsert = true;
            int date, time;

            if (dateResult == 0) {
                date = getNowDate();
            } else {
                date = dateResult;
            }

            if (timeResult == 0) {
                time = getTimeNow();
            } else {
                time = timeResult;
            }

            // Example: with the window from 100 to 200, a date of 50 or 250 is rejected with a
            // message and the screen stays open; with countableDateTo equal to 0, only the lower
            // bound applies.
            if (isDateControl) {
                if (countableDateFrom > date) {
                    isInsert = false;
                    ShowMess(getString(R.string.days_control_overflow));
                } else if (date > countableDateTo && countableDateTo!=0) {
                    isInsert = false;
                    ShowMess(getString(R.string.days_control_overflow));
                }
            }

            if (isInsert) {
                String img = null;
                // When the photo was not changed, img stays null, so updateResult leaves the
                // stored image column as it is.
                if (isPhotoEdit) {
                    //Удаляем старую фотку
                    removeImageFromStorage(imgPhotoName);
                    //Сохраняем новую
                    img = saveImageToStorage(imgBitmap);
                }
                if (codeResult == 0) {
                    // The new code is one more than the highest code among all results, because
                    // readResultList with 0 reads every goal's rows. Example: codes 3 and 7 give
                    // 8, and an empty table gives 1.
                    int newCode = 1;
                    CURSOR = DB.readResultList(SQL, 0);
                    while (CURSOR.moveToNext()) {
                        int cod = CURSOR.getInt(CURSOR.getColumnIndex("code"));
                        if (cod >= newCode) newCode = cod + 1;
                    }
                    // An insert always writes an image value, so null becomes an empty string.
                    if (img==null) img = "";
                    DB.insertResult(SQL, newCode, codeGoal, comment, date, time, value, img);

                } else {
                    DB.updateResult(SQL, codeResult, comment, date, time, value, img);
                }
                checkReadyGoal(codeGoal, countableValue);
                // The screen closes only after a successful write; a rejected date skips the save
                // and this call.
                onBackPressed();
            }
            // The keyboard is hidden whether or not the save went through.
            hideKeyboard();
        } catch (Exception e) {
            toLog("saveData", e.toString());
        }
        fin();
    }

    private void clearPhoto() {
        try {
            isPhotoEdit = true;
            // The clear button is visible only while a bitmap exists (see showImageClearButton).
            // The bitmap is recycled before it is dropped, and isPhotoEdit is set so saveData
            // removes the stored file.
            imgBitmap.recycle();
            imgBitmap = null;
            showPhoto();
        } catch (Exception e) {
            toLog("clearPhoto", e.toString());
        }
    }

    @Override
    public void selectImageFromBitmap(Uri mUri) {
        try {
            MyBitmap bitmapCreator = new MyBitmap(this, tempPhoto, false);
            isPhotoEdit = true;
            // The bitmap is built from the chosen Uri and replaces any earlier one; isPhotoEdit is
            // set first so the save writes it.
            imgBitmap = bitmapCreator.generateBitmapResize(mUri);
            showPhoto();
        } catch (Exception e) {
            toLog("selectPhotoFromBitmap", e.toString());
        }
    }

    private void showPhoto() {
        try {
            // With no bitmap, the placeholder drawable and the hint are shown; the clear button is
            // then hidden by showImageClearButton.
            if (imgBitmap != null) {
                imgPhoto.setImageBitmap(imgBitmap);
                hintPhoto.setVisibility(View.GONE);
            } else {
                imgPhoto.setImageResource(R.drawable.ic_no_photo_dark);
                hintPhoto.setVisibility(View.VISIBLE);
            }
            showImageClearButton();
        } catch (Exception e) {
            toLog("showPhoto", e.toString());
        }
    }

    private void showImageClearButton() {
        try {
            if (imgBitmap == null) {
                clearPhoto.setVisibility(View.GONE);
            } else {
                clearPhoto.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            toLog("showImageClearButton", e.toString());
        }
    }

    private String checkFloat(String str) {
        String result = "";
        try {
            // Examples: "2.5" returns "2.5" unchanged, "0" and "-1" return an empty string, and
            // "abc" fails to parse, is logged and also returns an empty string.
            if (str.length() > 0) {
                float digit = Float.parseFloat(str);
                if (digit > 0) {
                    result = str;
                }
            }
        } catch (Exception e) {
            toLog("checkFloat", e.toString());
        }
        return result;
    }

}
