package tracker.goals_and_dreams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

import tracker.goals_and_dreams.fragments.FMore;

// Настройки
public class More extends MainActivity implements FMore.FListener {

    /**
     * Written into the Info record as "version" on every export; the import path never reads it
     * back.
     */
    int versionBackup = 1;
    /**
     * 0 means no action, 1 means create a backup and 2 means restore one. takeImage and its Yes
     * handler both branch on this value.
     */
    int actionBackup = 0;

    /**
     * Back always opens Main rather than returning to whatever screen came before.
     */
    @Override
    public void onBackPressed() {
        toPage(Main.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_more);
        showMenu(true);
        setTitle(getString(R.string.menu_more));
        showMore();
    }

    // Щелчок на элементе
    @Override
    public void clickElement(int n) {
        // Codes not listed here do nothing. Every branch catches its own errors, so a failed
        // action only writes a log line.
        try {
            switch(n) {
                // Создать
                case 1:
                    actionBackup = 1;
                    // actionBackup is set before this call because takeImage picks the dialog text
                    // from it.
                    showAlertAboutPermission(0);
                    break;
                // Восстановить
                case 2:
                    actionBackup = 2;
                    showAlertAboutPermission(0);
                    break;
                // Сортировать
                case 3:
                    toPage(MoreSort.class);
                    break;
                // Премиум версия
                case 13:
                    toPage(MorePremium.class);
                    break;
                // Архив
                case 11:
                    toPage(MoreArchive.class);
                    break;
                // Советы
                case 10:
                    toPage(MoreAdvice.class);
                    break;
                // Оценить приложение
                case 9:
                    goLike();
                    break;
                // Поделиться с друзьями
                case 7:
                    // An inner catch keeps a failed share from reaching the outer handler; both
                    // log under the same tag.
                    try {
                        // Получаем текст
                        String textSubject = getString(R.string.share_title);
                        String textBody = getString(R.string.share_text);
                        // Подготавливаем намерение
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, textSubject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                        // Запускаем намерение
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.settings_share)));
                    }
                    catch(Exception e) {
                        toLog("clickElement", e.toString());
                    }
                    break;
                // Поддержка
                case 8:
                    try {
                        // Получаем текст
                        String textSubject = getString(R.string.support_subject);
                        // Получаем текст
                        String textBody = "";
                        // Добавление информации об устройстве
                        textBody += "\n\nDevice " + Build.MODEL + "\n";
                        // The body starts with two blank lines so the device details sit below
                        // whatever the user types.
                        textBody += "Android " + Build.VERSION.RELEASE + "\n";
                        textBody += getString(R.string.app_name) + " v" + getPackageCodeName() + "\n";
                        // Окрываем почтовую программы
                        Intent i = new Intent(Intent.ACTION_SEND);
                        // EXTRA_EMAIL expects a String array, even for a single address.
                        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@dev.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, textSubject);
                        i.putExtra(Intent.EXTRA_TEXT   , textBody);
                        // The message/rfc822 type steers the chooser toward mail apps instead of
                        // every text sharer.
                        i.setType("message/rfc822");
                        startActivity(Intent.createChooser(i, getString(R.string.settings_support)));
                    }
                    catch(Exception e) {
                        toLog("clickElement", e.toString());
                    }
                    break;
                // Сайт
                case 12:
                    goWeb(1);
                    break;
            }
        }
        catch(Exception e) {
            toLog("clickElement", e.toString());
        }
    }

    // Отображение настроек программы
    private void showMore() {
        try {
            // Добавляем вид
            FMore iMore = new FMore();
            // replace swaps out any existing FMore, so showMore can be called again after an
            // export without stacking fragments.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_more, iMore).commit();
        }
        catch(Exception e) {
            toLog("showMore", e.toString());
        }
    }

    // Выберите действие после подтверждения в диалоге
    @Override
    public void takeImage() {
        // Shows a Yes/No confirmation for the action stored in actionBackup. For any value other
        // than 1 or 2 the title stays empty and no dialog appears.
        try {
            // Отображение диалога
            String textTitle = "";
            String textMessage = "";
            // Создать резервную копию
            if(actionBackup == 1) {
                textTitle = getString(R.string.export_question);
                textMessage = getString(R.string.export_question_desc);
            }
            // Восстановить резервную копию
            if(actionBackup == 2) {
                textTitle = getString(R.string.import_question);
                textMessage = getString(R.string.import_question_desc);
            }
            // Проверка длины строки заголовка
            if (textTitle.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(textTitle)
                        .setMessage(textMessage)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            // actionBackup is read when Yes is pressed, not when the dialog is
                            // built. A change made while the dialog is open decides what actually
                            // runs.
                            public void onClick(DialogInterface dialog, int id) {
                                // Создать резервную копию
                                if(actionBackup == 1) {
                                    exportData();
                                }
                                // Восстановить резервную копию
                                if(actionBackup == 2) {
                                    importData();
                                }
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create();
                builder.show();
            }
        }
        catch(Exception e) {
            toLog("showConfirmBackup", e.toString());
        }
    }

    // Резервное копирование базы данных
    private void exportData() {
        // Order matters: Goals, Results and images are written first and Info last, so Info marks
        // a finished run. If either folder check fails, no message is shown at all.
        try {
            Boolean success = false;
            // Проверяем наличие папок
            if(checkDir("") && checkDir(FILES_DIR_BACKUP)) {
                // Экспорт данных в файл Goals
                exportDataToFile(exportDataTable(1), "Goals");
                // Экспорт данных в файл Results
                exportDataToFile(exportDataTable(2), "Results");
                // Экспорт изображений
                exportImages();
                // Экспорт контрольных данных в файл Info
                String textRegister = exportDataTable(0);
                // getNowDate was called once while building textRegister, so the string written
                // here is the same one compared below.
                exportDataToFile(textRegister, "Info");
                // Проверка резервной копии и результата
                String textExport = readDataFromFile("Info");
                // Success only proves that Info was written and read back intact; Goals, Results
                // and the images are not checked. The comparison holds because JSONObject.toString
                // emits one line, and readDataFromFile drops line breaks.
                if(textExport.equals(textRegister)) success = true;
                // Проверка успеха
                if(success) {
                    ShowMess(getString(R.string.export_success));
                }
                else {
                    ShowMess(getString(R.string.export_failed));
                }
            }
        }
        catch(Exception e) {
            toLog("exportData", e.toString());
        }
        // Runs whether or not the export succeeded and rebuilds the settings fragment.
        showMore();
    }

    // Восстановление данных из резервной копии
    private void importData() {
        try {
            // A restore starts if either file exists. A missing file reads as "", and
            // importDataFromFile still clears that table, so restoring with only Goals present
            // empties Results.
            if( isFileExist(FILES_DIR_BACKUP, "Goals") ||
                isFileExist(FILES_DIR_BACKUP, "Results")) {
                    // Получаем данные таблицы целей
                    String dGoal = readDataFromFile("Goals");
                    boolean imported = importDataFromFile(1, dGoal);
                    // Получаем данные таблицы результатов
                    String dResult = readDataFromFile("Results");
                    // A table that can't be read keeps its rows. When the goals are kept, the
                    // results and images stay as well.
                    if (imported) imported = importDataFromFile(2, dResult);
                    // Восстановление изображений
                    if (imported) importImages();
                    ShowMess(getString(imported ? R.string.import_success : R.string.import_failed));
            }
            else {
                ShowMess(getString(R.string.import_failed));
            }
        }
        catch(Exception e) {
            toLog("importData", e.toString());
        }
    }

    // Считывание данных из файла в строку
    private String readDataFromFile(String iFileName) {
        // Returns "" when the file is missing or a read fails. Callers cannot tell a missing file
        // from an empty one.
        String fileContent = "";
        try {
            File iFile = new File(getPathForStorage(FILES_DIR_BACKUP), iFileName);
            if (iFile.exists()) {
                String iLine;
                BufferedReader iBufferedReader = new BufferedReader(new FileReader(iFile));
                while ((iLine = iBufferedReader.readLine()) != null) fileContent += iLine;
                iBufferedReader.close();
            }
        }
        catch(Exception e) {
            toLog("readDataFromFile", e.toString());
        }
        return fileContent;
    }

    // Заполнение таблиц базы данных из строки
    public boolean importDataFromFile(int nTable, String dData) {
        boolean imported = false;
        // Запускаем базу данных
        start();
        // One transaction, so a table that fails to import keeps its old rows.
        SQL.beginTransaction();
        // Отчистка таблиц и заполнение данными
        try {
            // Выбор таблицы
            switch(nTable) {
                // Цели
                case 1:
                    // Очищаем таблицу целей
                    DB.trushGoals(SQL);
                    // Проверяем длину строки
                    if(dData.length() > 0) {
                        // The table was already cleared above. Any parse or number error after
                        // this point rolls the clearing back, and fin still runs because the
                        // exception is caught.
                        JSONObject jsonObj = new JSONObject(dData);
                        // "{}" yields no rows, which leaves the cleared table empty.
                        if(jsonObj.length() > 0) {
                            // Keys must run "0", "1", … with no gap, matching exportDataTable's
                            // counter. With keys 0, 1 and 3, the loop asks for "2", get throws,
                            // and row "3" is never read.
                            for(int i=0; i<jsonObj.length(); i++) {
                                // Подготовка данных к вставке
                                JSONObject jsonStr = new JSONObject(jsonObj.get(Integer.toString(i)).toString());
                                // Each value is itself a JSON string, so it is parsed a second
                                // time here. An empty record is skipped.
                                if(jsonStr.length() > 0) {
                                    // Номер цели
                                    int nCode = Integer.parseInt(jsonStr.get("code").toString());
                                    // Наименование цели
                                    String nName = jsonStr.get("name").toString();
                                    // Описание цели
                                    String nDescription = jsonStr.get("description").toString();
                                    // Дата создания цели
                                    int nDateCreate = Integer.parseInt(jsonStr.get("date_create").toString());
                                    // Дата начала действия цели
                                    int nDateFrom = Integer.parseInt(jsonStr.get("date_from").toString());
                                    // Дата окончания цели
                                    int nDateTo = Integer.parseInt(jsonStr.get("date_to").toString());
                                    // Дата последнего контроля результата
                                    int nDateControl = Integer.parseInt(jsonStr.get("date_control").toString());
                                    // Изображение цели
                                    String nImage = jsonStr.get("image").toString();
                                    // Критерий достижения цели
                                    int nCountableType = Integer.parseInt(jsonStr.get("countable_type").toString());
                                    // Период результата
                                    String nCountablePeriod = jsonStr.get("countable_period").toString();
                                    // Текущее значение результата
                                    String nCountableValue = jsonStr.get("countable_value").toString();
                                    // Итого значение всех результатов
                                    String nCountableValueAll = jsonStr.get("countable_value_all").toString();
                                    // Единицы измерения
                                    String nCountableUnit = jsonStr.get("countable_unit").toString();
                                    // Признак цели в архиве
                                    int nIsArchive = Integer.parseInt(jsonStr.get("is_archive").toString());
                                    // Признак выполненой цели
                                    int nIsReady = Integer.parseInt(jsonStr.get("is_ready").toString());
                                    // Порядок сортировки в списке
                                    int nSort = Integer.parseInt(jsonStr.get("sort").toString());
                                    // Вставляем данные цели в таблицу
                                    DB.insertGoal(SQL, nCode, nName, nDescription, nDateCreate, nDateFrom, nDateTo, nDateControl, nImage, nCountableType, nCountablePeriod, nCountableValue, nCountableValueAll, nCountableUnit, nIsArchive, nIsReady, nSort);
                                }
                            }
                        }
                    }
                    break;
                // Результаты
                case 2:
                    // Очищаем таблицу
                    DB.trushResults(SQL);
                    // Проверяем длину строки
                    if(dData.length() > 0) {
                        // Same layout as the Goals case: keys "0".."n-1", each holding a JSON
                        // string of one result.
                        JSONObject jsonObj = new JSONObject(dData);
                        if(jsonObj.length() > 0) {
                            for(int i=0; i<jsonObj.length(); i++) {
                                // Подготовка данных к вставке
                                JSONObject jsonStr = new JSONObject(jsonObj.get(Integer.toString(i)).toString());
                                // A missing field or a non-numeric code, code_goal, date or time
                                // throws and ends the import of this table.
                                if(jsonStr.length() > 0) {
                                    // Номер результата
                                    int nCode = Integer.parseInt(jsonStr.get("code").toString());
                                    // Номер цели
                                    int nCodeGoal = Integer.parseInt(jsonStr.get("code_goal").toString());
                                    // Комментарий
                                    String nComment = jsonStr.get("comment").toString();
                                    // Изображение
                                    String nImage = jsonStr.get("image").toString();
                                    // Дата результата
                                    int nDate = Integer.parseInt(jsonStr.get("date").toString());
                                    // Время результата
                                    int nTime = Integer.parseInt(jsonStr.get("time").toString());
                                    // Значение результата
                                    String nValue = jsonStr.get("value").toString();
                                    // Вставляем данные результата в таблицу
                                    DB.insertResult(SQL, nCode, nCodeGoal, nComment, nDate, nTime, nValue, nImage);
                                }
                            }
                        }
                    }
                    break;
            }
            SQL.setTransactionSuccessful();
            imported = true;
        }
        catch(Exception e) {
            toLog("importDataFromFile", e.toString());
        }
        SQL.endTransaction();
        // Закрываем базу данных
        fin();
        return imported;
    }

    // Экспорт таблицы базы данных в строку
    private String exportDataTable(int nTable) {
        // Подготовка массива
        JSONObject jsonRegister = new JSONObject();
        // Запускаем базу данных
        start();
        // The database is opened before the try and closed after the catch, so fin runs even on
        // error. A failure partway through returns whatever rows were collected so far, and an
        // unknown nTable returns "{}".
        try {
            // Выбор таблицы
            switch(nTable) {
                // Цели
                case 1:
                    // Считываем данные из таблицы
                    CURSOR = DB.readGoal(SQL, 0);
                    // Включение данных в файл
                    int numG = 0;
                    // Rows are keyed by a counter from 0 with no gaps, which the import loop
                    // relies on. Each row is stored as a JSON string rather than a nested object.
                    while (CURSOR.moveToNext()) {
                        // Подготовка данных к вставке
                        JSONObject jsonOut = new JSONObject();
                        // Номер цели
                        jsonOut.put("code", CURSOR.getInt(CURSOR.getColumnIndex("code")));
                        // Наименование цели
                        jsonOut.put("name", CURSOR.getString(CURSOR.getColumnIndex("name")));
                        // Описание цели
                        jsonOut.put("description", CURSOR.getString(CURSOR.getColumnIndex("description")));
                        // Дата создания цели
                        int nDateCreate = CURSOR.getInt(CURSOR.getColumnIndex("date_create"));
                        jsonOut.put("date_create", nDateCreate);
                        // Дата начала действия цели
                        jsonOut.put("date_from", CURSOR.getInt(CURSOR.getColumnIndex("date_from")));
                        // Дата окончания цели
                        jsonOut.put("date_to", CURSOR.getInt(CURSOR.getColumnIndex("date_to")));
                        // Дата последнего контроля результата
                        jsonOut.put("date_control", CURSOR.getInt(CURSOR.getColumnIndex("date_control")));
                        // Критерий достижения цели
                        jsonOut.put("countable_type", CURSOR.getInt(CURSOR.getColumnIndex("countable_type")));
                        // Период результата
                        jsonOut.put("countable_period", CURSOR.getString(CURSOR.getColumnIndex("countable_period")));
                        // Текущее значение результата
                        jsonOut.put("countable_value", CURSOR.getString(CURSOR.getColumnIndex("countable_value")));
                        // Итого значение всех результатов
                        jsonOut.put("countable_value_all", CURSOR.getString(CURSOR.getColumnIndex("countable_value_all")));
                        // Единицы измерения
                        jsonOut.put("countable_unit", CURSOR.getString(CURSOR.getColumnIndex("countable_unit")));
                        // Изображение цели
                        jsonOut.put("image", CURSOR.getString(CURSOR.getColumnIndex("image")));
                        // Признак цели в архиве
                        jsonOut.put("is_archive", CURSOR.getInt(CURSOR.getColumnIndex("is_archive")));
                        // Признак выполненой цели
                        jsonOut.put("is_ready", CURSOR.getInt(CURSOR.getColumnIndex("is_ready")));
                        // Порядок сортировки в списке
                        jsonOut.put("sort", CURSOR.getInt(CURSOR.getColumnIndex("sort")));
                        // Добавляем данные в массив
                        jsonRegister.put(Integer.toString(numG), jsonOut.toString());
                        // Увличиваем счетчик
                        numG++;
                    }
                    break;
                // Результаты
                case 2:
                    // Считываем данные из таблицы
                    CURSOR = DB.readResult(SQL, 0);
                    // Включение данных в файл
                    int numR = 0;
                    // Keyed the same way as goals, from its own counter starting at 0.
                    while (CURSOR.moveToNext()) {
                        // Подготовка данных к вставке
                        JSONObject jsonOut = new JSONObject();
                        // Номер результата
                        jsonOut.put("code", CURSOR.getInt(CURSOR.getColumnIndex("code")));
                        // Номер цели
                        jsonOut.put("code_goal", CURSOR.getInt(CURSOR.getColumnIndex("code_goal")));
                        // Комментарий
                        jsonOut.put("comment", CURSOR.getString(CURSOR.getColumnIndex("comment")));
                        // Изображение
                        jsonOut.put("image", CURSOR.getString(CURSOR.getColumnIndex("image")));
                        // Дата результата
                        jsonOut.put("date", CURSOR.getInt(CURSOR.getColumnIndex("date")));
                        // Время результата
                        jsonOut.put("time", CURSOR.getInt(CURSOR.getColumnIndex("time")));
                        // Значение результата
                        jsonOut.put("value", CURSOR.getString(CURSOR.getColumnIndex("value")));
                        // Добавляем данные в массив
                        jsonRegister.put(Integer.toString(numR), jsonOut.toString());
                        // Увличиваем счетчик
                        numR++;
                    }
                    break;
                // Инфо
                case 0:
                    // Вставка версии
                    JSONObject jsonOut = new JSONObject();
                    // The Info record always has a single key "0", holding the export date and
                    // versionBackup.
                    jsonOut.put("date", getNowDate());
                    jsonOut.put("version", versionBackup);
                    // Добавляем данные в массив
                    jsonRegister.put("0", jsonOut.toString());
                    break;
            }
        }
        catch(Exception e) {
            toLog("exportDataTable", e.toString());
        }
        // Закрываем базу данных
        fin();
        // Возвращаем данные таблицы для экспорта
        return jsonRegister.toString();
    }

    // Запись строки в файл, создание файла если это необходимо
    private void exportDataToFile(String iData, String iFilename) {
        // Nothing is written if /backup is unavailable, and the only trace is a missing file.
        // FileWriter truncates an existing file, so each export replaces the previous one.
        try {
            // Проверяем наличие папок
            if(checkDir(FILES_DIR_BACKUP)) {
                // Подготавливаем путь к файла
                File iFile = new File(getPathForStorage(FILES_DIR_BACKUP), iFilename);
                // Пишем в файл
                BufferedWriter iBuffer = new BufferedWriter(new FileWriter(iFile));
                iBuffer.write(iData);
                // Closing flushes the buffer. Without it the file can be left short or empty.
                iBuffer.close();
            }
        }
        catch(Exception e) {
            toLog("writeTextToFile", e.toString());
        }
    }

    // Резервное копирование файлов изображений
    private void exportImages() {
        // The previous backup images are deleted first, so the backup mirrors /images exactly. An
        // image removed from /images since the last export is gone from the backup too.
        try {
            // Проверяем наличие папок
            if(checkDir(FILES_DIR_IMG) &&
               checkDir(FILES_DIR_BACKUP) &&
               checkDir(FILES_DIR_BACKUP_IMG)) {
                // Получаем список файлов предыдущей резервной копии
                File dir = new File(getPathForStorage(FILES_DIR_BACKUP_IMG));
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Удаляем предыдущую резервную копию
                    File toDel = new File(getPathForStorage(FILES_DIR_BACKUP_IMG) + "/" + files[i].getName());
                    toDel.delete();
                }
                // Получаем список файлов
                dir = new File(getPathForStorage(FILES_DIR_IMG));
                files = dir.listFiles();
                // Копируем новые файлы
                for (int i = 0; i < files.length; i++) {
                    File fileSource = new File(getPathForStorage(FILES_DIR_IMG) + "/" + files[i].getName());
                    File fileTarget = new File(getPathForStorage(FILES_DIR_BACKUP_IMG) + "/" + files[i].getName());
                    fileCopy(fileSource, fileTarget);
                }
            }
        }
        catch(Exception e) {
            toLog("exportImages", e.toString());
        }
    }

    // Восстановление файлов изображений
    private void importImages() {
        // Every current image is deleted before copying from the backup. If /backup/images is
        // empty, /images ends up empty as well.
        try {
            // Проверяем наличие папок
            if(checkDir(FILES_DIR_IMG) &&
                    checkDir(FILES_DIR_BACKUP) &&
                    checkDir(FILES_DIR_BACKUP_IMG)) {
                // Получаем список текущих файлов изображений
                File dir = new File(getPathForStorage(FILES_DIR_IMG));
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Удаляем все файлы изображений
                    File toDel = new File(getPathForStorage(FILES_DIR_IMG) + "/" + files[i].getName());
                    toDel.delete();
                }
                // Получаем список файлов
                dir = new File(getPathForStorage(FILES_DIR_BACKUP_IMG));
                files = dir.listFiles();
                // Копируем новые файлы для восстановления
                for (int i = 0; i < files.length; i++) {
                    File fileSource = new File(getPathForStorage(FILES_DIR_BACKUP_IMG) + "/" + files[i].getName());
                    File fileTarget = new File(getPathForStorage(FILES_DIR_IMG) + "/" + files[i].getName());
                    fileCopy(fileSource, fileTarget);
                }
            }
        }
        catch(Exception e) {
            toLog("importImages", e.toString());
        }
    }

    // Процедура копирования из одного файла в другой
    private void fileCopy(File fileSource, File fileTarget) {
        // Copies the whole source from offset 0 in one transferTo call. FileOutputStream truncates
        // an existing target, and any error is logged and swallowed, so callers move on to the
        // next file.
        try {
            FileInputStream input = new FileInputStream(fileSource);
            FileOutputStream output = new FileOutputStream(fileTarget);
            FileChannel inputChannel = input.getChannel();
            FileChannel outputChannel = output.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            input.close();
            output.close();
        }
        catch(Exception e) {
            toLog("fileCopy", e.toString());
        }
    }
}
