/*
 * Goal browser: loads the goal list once in onCreate, shows it as ViewPager pages, or the empty
 * layout when there are none, and keeps codeGoal pointing at the goal on screen. Each page change
 * calls setCodeGoal, and that value drives the toolbar image, the edit, share and results actions,
 * and the "ShowGoal" constant stored in onPause. onResume rebuilds the adapter from arGoals and
 * turns the remembered code back into a page index with getIGoal, so the last viewed goal reopens.
 * The isArchive field switches the screen to archive mode: a different title and empty text, no
 * add button, and no remembered goal.
 */
package tracker.goals_and_dreams;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.data.PagerAdapterMain;
import tracker.goals_and_dreams.fragments.FMain;

public class Main extends MainActivity implements FMain.FListener {

    private ViewPager mViewPager = null;
    private ImageView imgToolbar = null;
    FloatingActionButton fab;
    RelativeLayout swipe_hint;

    /**
     * isArchive greater than 0 marks archive mode; codeGoal is the goal code, not the pager index.
     */
    int codeGoal = 0, isArchive = 0;
    ArrayList<HashMap<String, Object>> arGoals = new ArrayList<>();

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Переменные;
        Boolean isArchive = false;
        String title = getString(R.string.title_main);

        try {
            //Архив цели;
            if (this.isArchive > 0) {
                isArchive = true;
                title = getString(R.string.menu_archive);
            }

            //Определяем цель, которую надо показать;
            ArrayList<Integer> arGoal = getExtra();
            if (arGoal.size() > 0) {
                codeGoal = arGoal.get(0);
            }
            // The stored "ShowGoal" is only a fallback when the extras carry no code or carry 0,
            // and is never used in archive mode.
            if (codeGoal == 0 && this.isArchive == 0) {
                codeGoal = getConstantInt("ShowGoal");
            }

        } catch (Exception e) {
            toLog("onCreate arExtra", e.toString());
        }

        //Получаем массив целей;
        arGoals = getGoalList(this.isArchive);
        // mViewPager stays null in the empty layout, which is what setPage and onResume check
        // before touching the pager.
        if (arGoals.size() == 0) {

            //Если цели отсутствуют;
            setContentView(R.layout.layout_main_empty);

            try {
                //В архиве нет целей;
                if (this.isArchive > 0) {
                    TextView
                            empty_list_goals_title = findViewById(R.id.empty_list_goals_title),
                            empty_list_goals_add = findViewById(R.id.empty_list_goals_add);

                    empty_list_goals_title.setText(getString(R.string.empty_archive));
                    empty_list_goals_add.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                toLog("onCreate isArchive", e.toString());
            }

        } else {

            //Если цели присутствуют;
            setContentView(R.layout.layout_main);
            try {
                //Слайдер целей;
                mViewPager = findViewById(R.id.container);
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    public void onPageScrollStateChanged(int state) { }
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  }
                    public void onPageSelected(int position) {
                        //Показываем иконку цели, если есть;
                        changePageImg(position);
                    }
                });

                //Картинка;
                imgToolbar = findViewById(R.id.toolbar_img);

                //Растягиваем layout в ландшафтном режиме;
                if (isLand()) {
                    CollapsingToolbarLayout ctl = findViewById(R.id.toolbar_layout);
                    ViewGroup.LayoutParams params = ctl.getLayoutParams();
                    int h = (int) getResources().getDimension(R.dimen.land_title_height);
                    // A zero or negative dimension falls back to a fixed 300 pixels for the
                    // toolbar height.
                    if (h <= 0) {
                        h = 300;
                    }
                    params.height = h;
                    ctl.setLayoutParams(params);
                }

            } catch (Exception e) {
                toLog("onCreate", e.toString());
            }
        }

        //Кнопка добавления цели;
        try {
            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // With no goals the button adds one if isAllowAddGoal allows, or shows the
                        // subscription info; otherwise it opens Result for the current goal with 0
                        // as the second extra.
                        if (arGoals.size() == 0) {
                            //Добавляем, если есть доступ;
                            if (isAllowAddGoal()) {
                                showLoading();
                                toPageExtra(Edit.class, null);
                            } else {
                                showAboutSubscription();
                            }
                        } else {
                            //Переходим в результаты цели;
                            ArrayList<Integer> arId = new ArrayList<>();
                            arId.add(codeGoal);
                            arId.add(0);
                            toPageExtra(Result.class, arId);
                        }
                    } catch (Exception e) {
                        toLog("onCreate Click", e.toString());
                    }
                }
            });
            if (this.isArchive > 0) {
                fab.hide();
            }
        } catch (Exception e) {
            toLog("onCreate fab", e.toString());
        }

        //Диалоговое окно ЗАГРУЗКА;
        try {
            AlertDialog.Builder builderLoading = new AlertDialog.Builder(this);
            LayoutInflater inflaterDialog = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflaterDialog.inflate(R.layout.view_loading, null);
            builderLoading.setView(dialogLayout);
            dialogLoading = builderLoading.create();
        } catch (Exception e) {
            toLog("onCreate dialogLoading", e.toString());
        }

        //Всплывающая инструкция;
        try {
            // swipe_hint is only looked up with two or more goals; showSwipe checks the same
            // condition, so it never reads the field unset.
            if (arGoals.size() > 1) {
                swipe_hint = findViewById(R.id.swipe_hint);
                TextView swipe_text = findViewById(R.id.swipe_text);
                swipe_text.setText(getString(R.string.swipe_hint_goals));
            }
        } catch (Exception e) {
            toLog("onCreate swipe", e.toString());
        }

        //Заголовок;
        showMenu(isArchive);
        setTitle(title);

        //Дополняем статистику;
        addActivityDay();

        //Сообщение об оценке;
        checkLikeMessage();

        //Показываем анимацию;
        showSwipe();

    }

    @Override
    protected void onResume () {
        super.onResume();

        try {
            //Слайдер целей;
            if (mViewPager != null) {
                // A new adapter is built from arGoals on every resume, after which setPage moves
                // to the remembered goal.
                PagerAdapterMain pageAdapter = new PagerAdapterMain(getSupportFragmentManager(), arGoals);
                mViewPager.setAdapter(pageAdapter);
            }
        } catch (Exception e) {
            toLog("onResume", e.toString());
        }

        //Скрываем показ загрузки;
        hideLoading();

        //Устанавливаем страницу;
        setPage(getIGoal());

        //Отображаем рекламу;
        adsShow();

        //Проверяем подписку;
        checkSubscription(false);
    }

    @Override
    protected void onPause () {
        super.onPause();
        try {
            // Archive mode does not store its page, so the main list's remembered goal stays
            // intact.
            if (isArchive == 0) {
                //Запоминаем значение текущей цели;
                setConstant("ShowGoal", Integer.toString(codeGoal));
            }
        } catch (Exception e) {
            toLog("onPause", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        try {
            // Edit and share are made visible only when goals exist, and add and more only outside
            // archive mode.
            if (arGoals.size() > 0) {
                MenuItem edit = menu.findItem(R.id.menu_edit);
                edit.setVisible(true);
                MenuItem share = menu.findItem(R.id.menu_share);
                share.setVisible(true);
            }
            if (isArchive == 0) {
                MenuItem add = menu.findItem(R.id.menu_add);
                add.setVisible(true);
                MenuItem more = menu.findItem(R.id.menu_more);
                more.setVisible(true);
            }
        } catch (Exception e) {
            toLog("onResume", e.toString());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        int id = item.getItemId();

        try {
            if (id == R.id.menu_add) {
                //Добавляем, если есть доступ;
                if (isAllowAddGoal()) {
                    showLoading();
                    toPageExtra(Edit.class, null);
                } else {
                    showAboutSubscription();
                }
                // Handled items return false right away; any other id reaches the superclass.
                return false;
            }

            if (id == R.id.menu_edit) {
                //Редактирование цели;
                showLoading();
                ArrayList<Integer> arId = new ArrayList<>();
                arId.add(codeGoal);
                toPageExtra(Edit.class, arId);
                return false;
            }

            if (id == R.id.menu_more) {
                toPage(More.class);
                return false;
            }

            if (id == R.id.menu_share) {
                //Поделиться контентом цели;
                shareAboutGoal();
                return false;
            }
        } catch (Exception e) {
            toLog("onOptionsItemSelected", e.toString());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing in the empty layout; otherwise it moves the pager and refreshes codeGoal and
     * the toolbar image through changePageImg.
     */
    public void setPage (int iGoal) {
        try {
            if (mViewPager != null) { //Если есть вьюПейджер;
                //Переходим на страничку, которую нужно показать;
                mViewPager.setCurrentItem(iGoal);

                //Изображение;
                changePageImg(iGoal);
            }
        } catch (Exception e) {
            toLog("setPage", e.toString());
        }
    }

    private void changePageImg (int i) {
        try {
            // codeGoal is updated first, because getImgGoal looks the image up by that code.
            setCodeGoal(i);
            Uri bm = getImageUri(getImgGoal());
            // A found image fills the toolbar cropped; a missing one shows the placeholder icon
            // uncropped.
            if (bm != null) {
                imgToolbar.setImageURI(bm);
                imgToolbar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (bm == null) {
                imgToolbar.setImageResource(R.drawable.ic_no_photo);
                imgToolbar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            imgToolbar.getLayoutParams().height = getHeightForPhoto();
            imgToolbar.requestLayout();
        } catch (Exception e) {
            toLog("changePageImg", e.toString());
        }
    }

    @Override
    public void editResult (int result) {
        try {
            ArrayList<Integer> arId = new ArrayList<>();
            arId.add(codeGoal);
            arId.add(result);
            toPageExtra(Result.class, arId);
        } catch (Exception e) {
            toLog("editResult", e.toString());
        }
    }

    @Override
    public void showGallery (String photo) {
        try {
            // An empty name opens nothing; otherwise the file is "<image dir>/<name>.jpg", shared
            // as a FileProvider content URI from API 24 (N) on and as a file URI below that.
            if (photo.length() > 0) {
                File file = new File(getPathForStorage(FILES_DIR_IMG) + "/" + photo + ".jpg");
                Intent intent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                        FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider.share", file) :
                                        Uri.fromFile(file),
                                "image/jpg")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        } catch (Exception e) {
            toLog("showGallery", e.toString());
        }
    }

    private void showLoading () {
        try {
            dialogLoading.show();
        } catch (Exception e) {
            toLog("showLoading", e.toString());
        }
    }

    private void hideLoading () {
        try {
            dialogLoading.cancel();
        } catch (Exception e) {
            toLog("hideLoading", e.toString());
        }
    }

    private void setCodeGoal (int i) {
        try {
            // An index past the end leaves codeGoal unchanged.
            if (i < arGoals.size()) {
                codeGoal = Integer.parseInt(arGoals.get(i).get("ID").toString());
            }
        } catch (Exception e) {
            toLog("setCodeGoal", e.toString());
        }
    }

    private int getIGoal () {
        int iGoal = 0;
        try {
            // The loop does not stop at a match, so if two entries share a code the last index
            // wins.
            for (int i = 0; i < arGoals.size(); i ++) {
                if (Integer.parseInt(arGoals.get(i).get("ID").toString()) == codeGoal) {
                    iGoal = i;
                }
            }
        } catch (Exception e) {
            toLog("getIGoal", e.toString());
        }
        return iGoal;
    }

    private String getImgGoal () {
        String img = "";
        try {
            for (int i = 0; i < arGoals.size(); i ++) {
                if (Integer.parseInt(arGoals.get(i).get("ID").toString()) == codeGoal) {
                    img = arGoals.get(i).get("IMG").toString();
                }
            }
        } catch (Exception e) {
            toLog("getImgGoal", e.toString());
        }
        return img;
    }

    private void showSwipe () {
        try {
            if (arGoals.size() > 1) {
                // Shown once per install until tapped; the tap re-shows the add button only
                // outside archive mode, where it was visible in the first place.
                if (getConstantInt("showSwipeHintMain") == 0) {
                    swipe_hint.setVisibility(View.VISIBLE);
                    swipe_hint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            swipe_hint.setVisibility(View.GONE);
                            setConstant("showSwipeHintMain", "1");
                            if (isArchive == 0) fab.show();
                        }
                    });
                    fab.hide();
                }
            }
        } catch (Exception e) {
            toLog("showSwipe", e.toString());
        }
    }

    private void shareAboutGoal () {
        try {
            // The fragment is found by the FragmentPagerAdapter tag for the current goal's index;
            // if it is not found, the null call throws and is only logged.
            int i = getIGoal();
            FMain fMain = (FMain) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + Integer.toString(i));
            fMain.shareMain();
        } catch (Exception e) {
            toLog("shareAboutGoal", e.toString());
        }
    }

}
