/*
 * Step-by-step goal editor: reads an optional goal code from the extras, builds a ViewPager of
 * FEdit steps, and on save collects each step's values into one map keyed by step index. It then
 * writes them to the database between start() and fin() calls, which open and close access through
 * the shared SQL, DB and CURSOR members. A code of 0 means a new goal with four steps, and a
 * positive code means editing with a fifth step that holds archive and ready flags. After saving
 * or deleting, goBack returns to Main or MoreArchive, depending on whether the stored goal was
 * archived before the change.
 */
package tracker.goals_and_dreams;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.data.MyBitmap;
import tracker.goals_and_dreams.data.PagerAdapterEdit;
import tracker.goals_and_dreams.fragments.FEdit;

public class Edit extends MainActivity implements FEdit.FListener {

    ViewPager mViewPager;
    FloatingActionButton fab;
    RelativeLayout swipe_hint;
    ProgressBar progressBar;

    /**
     * codeGoal 0 means "new goal"; stepNow is the page shown; stepCount is 4 for a new goal and 5
     * when editing.
     */
    int codeGoal = 0, stepNow = 0, stepCount = 4;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit);

        showMenu(true);
        onlyPortraitOrLandscape();

        try {
            //Получаем значения из экстра;
            ArrayList<Integer> arGoal = getExtra();
            if (arGoal.size() > 0) {
                codeGoal = arGoal.get(0);
            }

            //Свойства, если добавляем или редактируем;
            String title = getString(R.string.title_edit);
            // Editing adds the extra step whose "isArchive"/"isReady" values only the update
            // branch of saveData reads.
            if (codeGoal > 0) {
                title = getString(R.string.title_edit_edit);
                stepCount += 1;
            }
            setTitle(title);

            //Всплывающая инструкция;
            swipe_hint = findViewById(R.id.swipe_hint);

            TextView swipe_text = findViewById(R.id.swipe_text);
            swipe_text.setText(getString(R.string.swipe_hint_setting));

            //Кнопка "сохранить";
            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveData();
                }
            });

            //Прогресс;
            progressBar = findViewById(R.id.progress);
            // Progress counts steps from 1, so the first page shows 1 of stepCount, e.g. 1 of 5
            // when editing.
            progressBar.setMax(stepCount);
            progressBar.setProgress(1);

            //Заполняем слайдер;
            mViewPager = findViewById(R.id.container);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) { }
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
                public void onPageSelected(int position) {
                    //Показываем шаг;
                    showStep(position, false);
                }
            });
            PagerAdapterEdit pagerAdapterEdit = new PagerAdapterEdit(getSupportFragmentManager(), stepCount, codeGoal);
            mViewPager.setAdapter(pagerAdapterEdit);
            // With a limit of stepCount - 1 every step page stays instantiated from any position,
            // so getFragmentEdit can find all of them when saving.
            mViewPager.setOffscreenPageLimit(stepCount - 1);

            showSwipe();

        } catch (Exception e) {
            toLog("onCreate", e.toString());
        }
    }

    /**
     * Clamps the index into 0..stepCount-1 before using it, e.g. 7 with stepCount 4 becomes 3 and
     * -1 becomes 0; only a true isScrollPage moves the pager, because page swipes already moved
     * it.
     */
    private void showStep (int i, Boolean isScrollPage) {
        try {
            //Номер текущего шага;
            stepNow = i;
            if (stepNow < 0) { stepNow = 0; }
            if (stepNow >= stepCount - 1) { stepNow = stepCount - 1; }

            //Показываем фрагмент, на который следует листнуть;
            if (isScrollPage) {
                mViewPager.setCurrentItem(stepNow);
            }

            //Прогресс;
            progressBar.setProgress(stepNow + 1);

            //Убираем клавиатуру;
            hideKeyboard();

        } catch (Exception e) {
            toLog("showStep", e.toString());
        }
    }

    /**
     * Asks each step fragment for its values under its own index; a step whose fragment is not
     * found is simply absent from the map, so later lookups on that index get null.
     */
    private HashMap<Integer, HashMap<String, Object>> getDataFragments () {
        HashMap<Integer, HashMap<String, Object>> arGoalValues = new HashMap<>();
        try {
            for (int i = 0; i < stepCount; i ++) {
                FEdit fragmentEdit = getFragmentEdit(i);
                if (fragmentEdit != null) {
                    arGoalValues.put(i, fragmentEdit.getStepValues(i));
                }
            }
        } catch (Exception e) {
            toLog("getDataFragments", e.toString());
        }
        return arGoalValues;
    }

    /**
     * Missing or wrongly typed entries in the step maps throw during the casts, and the catch only
     * logs them, so nothing is saved in that case.
     */
    private void saveData () {
        try {
            HashMap<Integer, HashMap<String, Object>> arGoalValues = getDataFragments();

            //Распределяем значения;
            String goalName = (String) arGoalValues.get(0).get("name"),
                    goalDesc = (String) arGoalValues.get(0).get("desc");
            Boolean isArchive = false;

            //Начинаем работу с базой;
            start();

            //Если цель редактировали, проверяем значение is_archive;
            int dateFrom, dateTo, dateControl;
            // The archive flag is read from the database before any update, so goBack returns to
            // the list the goal was in when editing began, even if step 4 changed it.
            if (codeGoal > 0) {
                CURSOR = DB.readGoal(SQL, codeGoal);
                if (CURSOR.moveToNext()) {
                    int is_archive = CURSOR.getInt(CURSOR.getColumnIndex("is_archive"));
                    if (is_archive == 1) {
                        isArchive = true;
                    }
                }
            }

            //Заканчиваем работу с базой;
            fin();

            //Если заполнено название цели, продолжаем;
            if (goalName.length() > 0) {
                //Сроки цели;
                dateFrom = (int) arGoalValues.get(2).get("dateFrom");
                // An unchecked date box stores 0 in place of the picked date.
                if (!(Boolean) arGoalValues.get(2).get("dateFromCheck")) {
                    dateFrom = 0;
                }
                dateTo = (int) arGoalValues.get(2).get("dateTo");
                if (!(Boolean) arGoalValues.get(2).get("dateToCheck")) {
                    dateTo = 0;
                }
                dateControl = ((Boolean) arGoalValues.get(2).get("dateControl")) ? 1 : 0;

                //Фотография цели;
                String photo = null;
                // Only when the photo step reports a change is the old image file removed and the
                // new bitmap stored; otherwise photo stays null for the update call.
                if ((Boolean) arGoalValues.get(1).get("isPhotoEdit")) {
                    //Удаляем старое фото;
                    removeImageFromStorage((String) arGoalValues.get(1).get("imgPhotoName"));
                    //Сохраняем новое фото;
                    photo = saveImageToStorage((Bitmap) arGoalValues.get(1).get("imgBitmap"));
                }

                //Получаем данные по измеряемым значениям;
                int countable_type = 0;
                String
                        period = "",
                        priceFact = "",
                        priceAll = "",
                        unit = "";
                // With the countable switch off, all measured fields stay at their empty defaults;
                // type 1 also clears the total, so such a goal keeps no target value.
                if ((Boolean) arGoalValues.get(3).get("countableIsOn")) {
                    countable_type = (int) arGoalValues.get(3).get("countable_type");
                    period = (String) arGoalValues.get(3).get("countable_period");
                    priceFact = (String) arGoalValues.get(3).get("countable_value");
                    priceAll = (String) arGoalValues.get(3).get("countable_value_all");
                    if (countable_type == 1) { priceAll = ""; } //Если бесконечная цель, общее значение не задаём;
                    unit = (String) arGoalValues.get(3).get("countable_unit");
                }

                //Статус цели;
                int isReady = 0, timeReady = 0;

                //Начинаем работу с базой;
                start();

                int goalCode = codeGoal;
                // New code is one above the highest existing code, e.g. codes 1, 3 and 7 give 8,
                // and an empty table gives 1.
                if (codeGoal == 0) {

                    //Определяем номер нового ID;
                    goalCode = 1;
                    CURSOR = DB.readGoal(SQL, 0);
                    while (CURSOR.moveToNext()) {
                        int code = CURSOR.getInt(CURSOR.getColumnIndex("code"));
                        if (code >= goalCode) {
                            goalCode = code + 1;
                        }
                    }

                    //Обновляем даные в БД;
                    if (photo == null) { photo = ""; }
                    DB.insertGoal(
                            SQL,
                            goalCode,
                            goalName,
                            goalDesc,
                            getNowDate(),
                            dateFrom,
                            dateTo,
                            dateControl,
                            photo,
                            countable_type,
                            period,
                            priceFact,
                            priceAll,
                            unit,
                            isReady,
                            timeReady,
                            goalCode + 10000);

                } else {

                    //Получаем статус is_archive и is_ready;
                    int archiveStatus = ((Boolean) arGoalValues.get(4).get("isArchive")) ? 1 : 0;
                    isReady = ((Boolean) arGoalValues.get(4).get("isReady")) ? 1 : 0;

                    //Записываем в БД;
                    DB.updateGoal(
                            SQL,
                            codeGoal,
                            goalName,
                            goalDesc,
                            dateFrom,
                            dateTo,
                            dateControl,
                            photo,
                            countable_type,
                            period,
                            priceFact,
                            priceAll,
                            unit,
                            archiveStatus,
                            isReady);

                }

                //Заканчиваем работу с базой;
                fin();

                //Проверяем цель на выполнение;
                float checkPriceAll = 0;
                // The value passed to checkReadyGoal is the total for ordinary goals, e.g. "100"
                // gives 100, but for type 1 it is the current value, e.g. "5" gives 5; text that
                // is not a number throws NumberFormatException and skips goBack.
                if (priceAll.length() > 0) {
                    checkPriceAll = Float.parseFloat(priceAll);
                }
                if (countable_type == 1 && priceFact.length() > 0) {
                    checkPriceAll = Float.parseFloat(priceFact);
                }
                checkReadyGoal(goalCode, checkPriceAll);

                //Обратно в Main;
                goBack(isArchive);

            } else {

                //Если не заполнено имя цели;
                ShowMess(getString(R.string.need_name));

                //Прыгаем на 1 шаг;
                showStep(0, true);
            }

        } catch (Exception e) {
            toLog("saveData", e.toString());
        }
    }

    @Override
    public void removeItem (int goalCode) {
        Boolean isArchive = false;
        start();
        try {

            //Проверяем, архивная цель или нет;
            CURSOR = DB.readGoal(SQL, goalCode);
            if (CURSOR.moveToNext()) {
                int is_archive = CURSOR.getInt(CURSOR.getColumnIndex("is_archive"));
                if (is_archive == 1) { isArchive = true; }
                //Удаляем фотографию 1 цели;
                String img = CURSOR.getString(CURSOR.getColumnIndex("image"));
                if (img.length() > 0) { removeImageFromStorage(img); }
            }

            //Удаляем фотографии результатов цели;
            CURSOR.close();
            CURSOR = DB.readResultList(SQL, goalCode);
            while (CURSOR.moveToNext()) {
                String img = CURSOR.getString(CURSOR.getColumnIndex("image"));
                if (img.length() > 0) { removeImageFromStorage(img); }
            }

            //Удяляем цель и всё связанное;
            DB.deleteGoal(SQL, goalCode);

        } catch (Exception e) {
            toLog("removeItem", e.toString());
        }
        fin();

        //Обратно в Main;
        goBack(isArchive);
    }

    /**
     * Always passes a single 0 as the extra; if the jump throws, it falls back to a plain jump to
     * Main.
     */
    private void goBack (Boolean isArchive) {
        try {
            ArrayList<Integer> intent_arr = new ArrayList<>();
            intent_arr.add(0);
            if (isArchive) {
                toPageExtra(MoreArchive.class, intent_arr);
            } else {
                toPageExtra(Main.class, intent_arr);
            }
        } catch (Exception e) {
            toLog("goBack", e.toString());
            toPage(Main.class);
        }
    }

    /**
     * The uri is turned into a blurred bitmap sized to the screen and handed to the fragment of
     * the current step, which is the one that asked for an image.
     */
    @Override
    public void selectImageFromBitmap (Uri uri) {
        try {
            //Получаем Bitmap;
            MyBitmap myBitmap = new MyBitmap(Edit.this, tempPhoto, true);
            FEdit fragmentEdit = getFragmentEdit(stepNow);
            if (fragmentEdit != null) {
                fragmentEdit.selectPhotoFromBitmap(myBitmap.generateBitmapBlur(uri, getScreenSize(true)));
            }

        } catch (Exception e) {
            toLog("selectPhotoFromBitmap Edit", e.toString());
        }
    }

    private FEdit getFragmentEdit (int i) {
        FEdit fragmentEdit = null;
        try {
            // Uses the "android:switcher:<pager id>:<position>" tag that FragmentPagerAdapter
            // gives its pages; a missing page or another fragment type yields null or a logged
            // cast failure.
            fragmentEdit = (FEdit) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + Integer.toString(i));
        } catch (Exception e) {
            toLog("getFragmentEdit", e.toString());
        }
        return fragmentEdit;
    }

    private void showSwipe () {
        try {
            // The hint shows until the stored constant becomes 1; the button stays hidden while
            // the hint covers the screen and reappears once the hint is tapped away.
            if (getConstantInt("showSwipeHintEdit") == 0) {
                swipe_hint.setVisibility(View.VISIBLE);
                swipe_hint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipe_hint.setVisibility(View.GONE);
                        setConstant("showSwipeHintEdit", "1");
                        fab.show();
                    }
                });
                fab.hide();
            }
        } catch (Exception e) {
            toLog("showSwipe", e.toString());
        }
    }

    @Override
    public void imageOrPhoto () {
        showDialogImageOrPhoto();
    }

}
