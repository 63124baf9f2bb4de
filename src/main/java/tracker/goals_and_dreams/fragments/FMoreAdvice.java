/*
 * Shows a fixed list of eight advice entries in the same RecyclerView layout the settings screen
 * uses. onCreateView finds the list view and then calls getData. getData builds one map per entry
 * with TYPE 301, a running COUNT from 1 to 8, an IS_LAST flag, and TITLE and DESC read from string
 * resources. It then passes the list to generateRecyclerViewMain. No click or switch handlers are
 * overridden here, and none of the rows carries an ID.
 */
package tracker.goals_and_dreams.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.R;

/**
 * Relies on MainFragment for mRecyclerView, toLog and generateRecyclerViewMain; its only own state
 * is arData.
 */
public class FMoreAdvice extends MainFragment {
    /*
     * Данные
     */
    ArrayList<HashMap<String, Object>> arData;

    /*
     * Методы
     * генерация вида - onCreateView;
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same fragment_main layout as the settings screen; only the data differs.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //Подключаем список
        try {
            // A failure finding or configuring the list view is logged, and getData still runs.
            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
        } catch (Exception e) {
            toLog("onCreateView", e.toString());
        }

        // The entries are rebuilt on every view creation, so titles and texts are read from
        // resources again each time.
        getData();

        return rootView;
    }

    private void getData() {
        try {
            // A fresh list is created on each call, so recreating the view never duplicates
            // entries.
            arData = new ArrayList<>();

            // Пункт 1
            int iCount=1;
            // Each entry gets its own map; COUNT is taken from iCount, which is set before each
            // block and reaches 8 on the last one.
            HashMap<String, Object> mapItem = new HashMap<>();
            mapItem.put("TYPE", 301); // Тип урока
            mapItem.put("COUNT", iCount); // Номер урока
            mapItem.put("IS_LAST", 0); // Последний?
            mapItem.put("TITLE", getString(R.string.advice_title_1));
            mapItem.put("DESC", getString(R.string.advice_desc_1));
            arData.add(mapItem);

            // Пункт 2
            iCount = 2;
            // The keys are put in a different order than in the first entry, which makes no
            // difference for a HashMap.
            HashMap<String, Object> mapItem2 = new HashMap<>();
            mapItem2.put("COUNT", iCount); // Номер урока
            mapItem2.put("TYPE", 301); // Тип урока
            mapItem2.put("IS_LAST", 0); // Последний?
            mapItem2.put("TITLE", getString(R.string.advice_title_2));
            mapItem2.put("DESC", getString(R.string.advice_desc_2));
            arData.add(mapItem2);

            // Пункт 3
            iCount = 3;
            HashMap<String, Object> mapItem3 = new HashMap<>();
            mapItem3.put("COUNT", iCount); // Номер урока
            mapItem3.put("TYPE", 301); // Тип урока
            mapItem3.put("IS_LAST", 0); // Последний?
            mapItem3.put("TITLE", getString(R.string.advice_title_3));
            mapItem3.put("DESC", getString(R.string.advice_desc_3));
            arData.add(mapItem3);

            // Пункт 4
            iCount = 4;
            HashMap<String, Object> mapItem4 = new HashMap<>();
            mapItem4.put("COUNT", iCount); // Номер урока
            mapItem4.put("TYPE", 301); // Тип урока
            mapItem4.put("IS_LAST", 0); // Последний?
            mapItem4.put("TITLE", getString(R.string.advice_title_4));
            mapItem4.put("DESC", getString(R.string.advice_desc_4));
            arData.add(mapItem4);

            // Пункт 5
            iCount = 5;
            HashMap<String, Object> mapItem5 = new HashMap<>();
            mapItem5.put("COUNT", iCount); // Номер урока
            mapItem5.put("TYPE", 301); // Тип урока
            mapItem5.put("IS_LAST", 0); // Последний?
            mapItem5.put("TITLE", getString(R.string.advice_title_5));
            mapItem5.put("DESC", getString(R.string.advice_desc_5));
            arData.add(mapItem5);

            // Пункт 6
            iCount = 6;
            HashMap<String, Object> mapItem6 = new HashMap<>();
            mapItem6.put("COUNT", iCount); // Номер урока
            mapItem6.put("TYPE", 301); // Тип урока
            mapItem6.put("IS_LAST", 0); // Последний?
            mapItem6.put("TITLE", getString(R.string.advice_title_6));
            mapItem6.put("DESC", getString(R.string.advice_desc_6));
            arData.add(mapItem6);

            // Пункт 7
            iCount = 7;
            HashMap<String, Object> mapItem7 = new HashMap<>();
            mapItem7.put("COUNT", iCount); // Номер урока
            mapItem7.put("TYPE", 301); // Тип урока
            mapItem7.put("IS_LAST", 0); // Последний?
            mapItem7.put("TITLE", getString(R.string.advice_title_7));
            mapItem7.put("DESC", getString(R.string.advice_desc_7));
            arData.add(mapItem7);

            // Пункт Последний
            iCount = 8;
            // The final entry uses the advice_title_last and advice_desc_last strings instead of a
            // numbered pair.
            HashMap<String, Object> mapItem8 = new HashMap<>();
            mapItem8.put("COUNT", iCount); // Номер урока
            mapItem8.put("TYPE", 301); // Тип урока
            // Only here is IS_LAST set to 1; the seven earlier entries all carry 0.
            mapItem8.put("IS_LAST", 1); // Последний?
            mapItem8.put("TITLE", getString(R.string.advice_title_last));
            mapItem8.put("DESC", getString(R.string.advice_desc_last));
            arData.add(mapItem8);

            //Запускаем формирование списка
            generateRecyclerViewMain(arData, this);
        } catch (Exception e) {
            // Any failure, for example a missing string resource, is logged, and
            // generateRecyclerViewMain is skipped for this call.
            toLog("getData", e.toString());
        }

    }

}
