/*
 * Builds the settings screen as a list of maps and passes it to generateRecyclerViewMain. Each map
 * has a TYPE code (200 button, 201 switch, 202 section header, 203 checkbox), and interactive rows
 * also carry an ID. onCreateView finds the RecyclerView and then calls getData, so the list,
 * including switch states and backup details, is rebuilt from stored values each time the view is
 * created. setClick forwards clicks as integer codes to the host activity through FListener.
 * setSwitch saves a changed value with setConstant and then patches the adapter's list through
 * changeSwitchData.
 */
package tracker.goals_and_dreams.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import tracker.goals_and_dreams.MainActivity;
import tracker.goals_and_dreams.R;

public class FMore extends MainFragment {
    /*
     * Данные
     */
    ArrayList<HashMap<String, Object>> arSettings;
    /**
     * Holds the host activity cast in onAttach; it stays null if the host does not implement
     * FListener, and setClick then only logs.
     */
    FListener eventListener;

    /*
     * Методы
     * генерация вида - onCreateView;
     * привязка - onAttach;
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //Подключаем список
        try {
            mRecyclerView = rootView.findViewById(R.id.my_recycler_view);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);
        } catch (Exception e) {
            toLog("onCreateView", e.toString());
        }

        getData();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Связывает слушателя с активити
        try {
            // A host that does not implement FListener throws ClassCastException here, which is
            // logged and leaves eventListener null.
            eventListener = (FListener) context;
        } catch (Exception e) {
            toLog("onAttach", e.toString());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Устаревший метод. Нужен для версий Android ниже 6
        try {
            // From API 23 the Context overload does the assignment, so this overload acts only on
            // older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                eventListener = (FListener) activity;
            }
        } catch (Exception e) {
            toLog("onAttach", e.toString());
        }
    }

    private void getData() {
        try {
            //Формируем массив данных для заполнения
            arSettings = new ArrayList<>();

            HashMap<String, Object> mapItem;
            // Заголовок "Синхронизация данных"
            mapItem = new HashMap<>();
            // Header rows carry no ID, which is how changeSwitchData's null check passes over
            // them.
            mapItem.put("TYPE", 202); // Тип = раздел
            mapItem.put("TITLE", getString(R.string.settings_title_sync).toUpperCase());
            mapItem.put("SHOW_SPACE", 1);
            arSettings.add(mapItem);
            // Кнопка "Экспорт данных"
            mapItem = new HashMap<>();
            mapItem.put("ID", 1);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_sync_export));
            // The export row's description is the backup folder path, or an empty string if the
            // path could not be resolved.
            mapItem.put("DESC", getPathBackup());
            mapItem.put("IMG", getImgByName("ic_more_export"));
            arSettings.add(mapItem);
            // Кнопка "Импорт (восстановить) данных"
            mapItem = new HashMap<>();
            mapItem.put("ID", 2);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_sync_import));
            // The import row's description is the last backup date, a placeholder text or an empty
            // string, as decided in getDateLastBackup.
            mapItem.put("DESC", getDateLastBackup());
            mapItem.put("IMG", getImgByName("ic_more_import"));
            arSettings.add(mapItem);

            // Заголовок "Настройки"
            mapItem = new HashMap<>();
            mapItem.put("TYPE", 202); // Тип = раздел
            mapItem.put("TITLE", getString(R.string.settings_title_setting).toUpperCase());
            mapItem.put("SHOW_SPACE", 1);
            arSettings.add(mapItem);
            // Кнопка "Сортировка целей"
            mapItem = new HashMap<>();
            mapItem.put("ID", 3);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_sort_goals));
            mapItem.put("DESC", "");
            mapItem.put("IMG", getImgByName("ic_more_sort"));
            arSettings.add(mapItem);
            // Свитч "Начало недели с понедельника"
            int iActive=0;
            if (isStartOfWeekdayMonday()) {
                iActive=1;
            }
            mapItem = new HashMap<>();
            mapItem.put("ID", 4);
            mapItem.put("TYPE", 201); // Тип = свитч
            mapItem.put("TITLE", getString(R.string.settings_start_date));
            mapItem.put("ACTIVE", iActive);
            mapItem.put("OPTION_1", getString(R.string.day_of_week0));
            mapItem.put("OPTION_2", getString(R.string.day_of_week6));
            arSettings.add(mapItem);
            // Свитч "Формат времени"
            iActive=0;
            if (isTimeFormat24()) {
                iActive=1;
            }
            mapItem = new HashMap<>();
            mapItem.put("ID", 5);
            mapItem.put("TYPE", 201); // Тип = свитч
            mapItem.put("TITLE", getString(R.string.settings_time_format));
            mapItem.put("ACTIVE", iActive);
            mapItem.put("OPTION_1", getString(R.string.settings_time_format_24));
            mapItem.put("OPTION_2", getString(R.string.settings_time_format_12));
            arSettings.add(mapItem);
            // Запоминат последний результат
            mapItem = new HashMap<>();
            mapItem.put("ID", 6);
            mapItem.put("TYPE", 203); // Тип = чекбокс
            mapItem.put("TITLE", getString(R.string.settings_remember_last_result));
            // The checkbox reads its state directly from the stored rememberLastResult constant,
            // the same key setSwitch writes for ID 6.
            mapItem.put("ACTIVE", getConstantInt("rememberLastResult"));
            arSettings.add(mapItem);

            // Заголовок "Прочее"
            mapItem = new HashMap<>();
            mapItem.put("TYPE", 202); // Тип = раздел
            mapItem.put("TITLE", getString(R.string.settings_other).toUpperCase());
            mapItem.put("SHOW_SPACE", 1);
            arSettings.add(mapItem);
            // Кнопка "Архив записей"
            mapItem = new HashMap<>();
            // IDs are codes, not list positions: the rows in this section are added as 11, 10, 8,
            // 12.
            mapItem.put("ID", 11);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.menu_archive));
            mapItem.put("DESC", "");
            mapItem.put("IMG", getImgByName("ic_more_archive"));
            arSettings.add(mapItem);
            // Кнопка "Советы начинающим"
            mapItem = new HashMap<>();
            mapItem.put("ID", 10);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_advice));
            mapItem.put("DESC", "");
            mapItem.put("IMG", getImgByName("ic_more_advice"));
            arSettings.add(mapItem);
            // Кнопка "Связь/Поддержка"
            mapItem = new HashMap<>();
            mapItem.put("ID", 8);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_support));
            mapItem.put("DESC", "");
            mapItem.put("IMG", getImgByName("ic_more_support"));
            arSettings.add(mapItem);
            // Кнопка "Политика конфиденциальности"
            mapItem = new HashMap<>();
            mapItem.put("ID", 12);
            mapItem.put("TYPE", 200); // Тип = кнопка
            mapItem.put("TITLE", getString(R.string.settings_policy));
            mapItem.put("DESC", "");
            mapItem.put("IMG", getImgByName("ic_more_policy"));
            arSettings.add(mapItem);

            // Label
            Calendar mCalendar = Calendar.getInstance();
            // The year comes from the device clock each time the list is built, so the label
            // changes with it.
            int iYear = mCalendar.get(Calendar.YEAR);

            String sLabel= "© " + Integer.toString(iYear) + " " + getString(R.string.app_name) + " v" + getPackageCodeName();
            mapItem = new HashMap<>();
            mapItem.put("TYPE", 202); // Тип = раздел
            mapItem.put("TITLE", sLabel);
            mapItem.put("SHOW_SPACE", 2);
            arSettings.add(mapItem);

            //Запускаем формирование списка
            generateRecyclerViewMain(arSettings, this);
        } catch (Exception e) {
            toLog("getData", e.toString());
        }

    }

    @Override
    public void setClick(String sID) {
        //Слушатель нажатий
        try {
            // sID must be a decimal integer string; a parse failure or a null listener is caught
            // and logged, and no action is sent.
            eventListener.clickElement(Integer.parseInt(sID));
        } catch (Exception e) {
            toLog("setClick", e.toString());
        }
    }

    @Override
    public void setSwitch(int iID, int iActive) {
        //Слушатель изменений свитча
        try {
            // IDs 4, 5 and 6 each map to one stored key, written as the decimal string of iActive.
            // The value is saved before the adapter is updated, so the stored setting changes even
            // if changeSwitchData fails. Any other ID falls through to default and does nothing.
            switch (iID) {
                default:
                    break;
                case 4:
                    setConstant("startOfWeekday", Integer.toString(iActive));
                    changeSwitchData(iID, iActive);
                    break;
                case 5:
                    setConstant("timeFormat", Integer.toString(iActive));
                    changeSwitchData(iID, iActive);
                    break;
                case 6:
                    setConstant("rememberLastResult", Integer.toString(iActive));
                    changeSwitchData(iID, iActive);
                    break;
            }

        } catch (Exception e) {
            toLog("setSwitch", e.toString());
        }
    }

    private void changeSwitchData(int iID, int iActive) {
        try {
            //Формриуем измененный массив данных и отправляем в адаптер

            arSettings=mAdapter.getNewData();
            // The list is read back from the adapter, and arSettings is replaced with it; every
            // row whose ID matches iID gets the new ACTIVE value before the list is handed back.
            for (int u=0; u<arSettings.size(); u++) {
                HashMap<String, Object> mapItem=arSettings.get(u);
                if (mapItem.get("ID")!=null && Integer.parseInt(mapItem.get("ID").toString())==iID) {
                    arSettings.get(u).put("ACTIVE", Integer.toString(iActive));
                }
            }

            mAdapter.setNewData(arSettings);

        } catch (Exception e) {
            toLog("changeSwitchData", e.toString());
        }
    }

    private String getPathBackup() {
        //Метод для получения пути к папки с бекапом
        String sPath="";
        try {
            // On failure the export row just shows an empty description.
            sPath = getPathForStorage(MainActivity.FILES_DIR_BACKUP);
        } catch (Exception e) {
            toLog("getPathBackup", e.toString());
        }
        return sPath;
    }

    private String getDateLastBackup() {
        //Метод для получения даты последнего бекапа
        String sResult="";
        try {
            // Without the storage permission, the description stays an empty string.
            if (checkPermissionResult(MainActivity.PERMISSION_REQUEST_CODE_IMAGE)) {
                // The placeholder is set before reading, so a missing file, empty JSON or parse
                // error still leaves it as the result.
                sResult=getString(R.string.settings_sync_last_backup_empty);

                // Читаем JSON информации
                String sBackupData = readDataFromFile(MainActivity.FILES_DIR_BACKUP, "Info");
                if (sBackupData.length()>0) {
                    JSONObject jBackup = new JSONObject(sBackupData);
                    if (jBackup.length()>0) {
                        // The info file is a JSON object whose key "0" holds another JSON object;
                        // that object's "date" field must parse as an int, which getDateFormat
                        // then formats.
                        String sInfoRecord = jBackup.get("0").toString();

                        JSONObject jInfoRecord = new JSONObject(sInfoRecord);
                        if (jInfoRecord.length()>0) {

                            sResult=getDateFormat(Integer.parseInt(jInfoRecord.get("date").toString()));

                        } // Если больше нуля json записи цели

                    } // Если больше нуля json бекапа
                }
            } // Если есть разрешение
        } catch (Exception e) {
            toLog("getDateLastBackup", e.toString());
        }
        return sResult;
    }


    /**
     * Contract the host activity implements to receive the integer that setClick parsed from a
     * row's click.
     */
    public interface FListener {
        void clickElement(int iCodeAction);
    }
}
