/*
 * Shows the archived goals in a swipeable pager, one page per goal, with the current goal's photo
 * in a collapsing toolbar header. onCreate loads the goal list once into arGoals and picks either
 * the empty layout or the pager layout. onResume then builds a fresh pager adapter over that list
 * and jumps to the page whose ID matches codeGoal. codeGoal is shared state: page changes rewrite
 * it through setCodeGoal, and the floating button, edit menu and result callback all pass it on as
 * the first extra. A loading dialog is built in onCreate, shown before opening the editor and
 * cancelled on each resume.
 */
package tracker.goals_and_dreams;

import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Serves as the FMain.FListener for the pager's goal fragments, which call back into editResult
 * and showGallery.
 */
public class MoreArchive extends MainActivity implements FMain.FListener {

    /**
     * Stays null when the list is empty, because the empty layout has no pager; onResume and
     * setPage check for this before using it.
     */
    private ViewPager mViewPager = null;

    private ImageView imgToolbar = null;
    /**
     * ID of the goal on screen; it stays 0 until set from the first extra, the saved ShowGoal
     * constant or the selected page.
     */
    int codeGoal = 0;
    /**
     * Set to 1 here, which loads archived goals, uses the archive title and hides the floating
     * button; the branches for 0 instead restore and save the last shown goal.
     */
    int isArchive = 1;
    FloatingActionButton fab;
    /**
     * Each map is one goal; the code reads its "ID" value as an integer string and its "IMG" value
     * as the photo name.
     */
    ArrayList<HashMap<String, Object>> arGoals = new ArrayList<HashMap<String, Object>>();
    RelativeLayout swipe_hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean showMenu = false;
        String pageTitle = getString(R.string.title_main);
        try {
            // The archive variant shows the menu and replaces the main title with the archive
            // title.
            if (isArchive > 0) {
                showMenu = true;
                pageTitle = getString(R.string.menu_archive);
            }
            ArrayList<Integer> arExtra = getExtra();
            // Only the first extra is used, as the ID of the goal to open on.
            if (arExtra.size() > 0) codeGoal = arExtra.get(0);

            // Outside the archive, when no goal was passed, fall back to the goal that onPause
            // saved last time.
            if ((codeGoal == 0) && (isArchive == 0)) codeGoal = getConstantInt("ShowGoal");
        } catch (Exception e) {
            toLog("onCreate arExtra", e.toString());
        }
        //Переречитка массива
        arGoals = getGoalList(isArchive);
        // An empty list gets the empty layout, where no pager or toolbar image is looked up, so
        // mViewPager and imgToolbar stay null.
        if (arGoals.size() == 0) {
            setContentView(R.layout.layout_main_empty);
            try {
                // In the archive the empty message is swapped for the archive text and the add
                // prompt is hidden.
                if (isArchive > 0) {
                    TextView mess_view = findViewById(R.id.empty_list_goals_title);
                    mess_view.setText(getString(R.string.empty_archive));
                    mess_view = findViewById(R.id.empty_list_goals_add);
                    mess_view.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                toLog("onCreate isArchive", e.toString());
            }
        } else {
            setContentView(R.layout.layout_main);
            try {
                mViewPager = findViewById(R.id.container);
                // Selecting a page, by swipe or by setCurrentItem, updates codeGoal and the header
                // photo.
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        changePageImg(position);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                imgToolbar = findViewById(R.id.toolbar_img);
                //Если горизонтальная ориентация, то меняем высоту заголовка
                if (isLand()) {
                    CollapsingToolbarLayout toolbarLayout = findViewById(R.id.toolbar_layout);
                    ViewGroup.LayoutParams params = toolbarLayout.getLayoutParams();
                    int landTitleHeight = (int) getResources().getDimension(R.dimen.land_title_height);
                    // A zero or negative dimension falls back to a fixed height of 300 pixels.
                    if (landTitleHeight > 0)
                        params.height = landTitleHeight;
                    else params.height = 300;
                    toolbarLayout.setLayoutParams(params);
                }
            } catch (Exception e) {
                toLog("onCreate", e.toString());
            }
        }
        try {
            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // With no goals the button opens the editor for a new goal, subject to
                        // isAllowAddGoal; otherwise it opens Result with the extras [codeGoal, 0].
                        if (arGoals.size() == 0) {
                            //edit
                            if (isAllowAddGoal()) {
                                showLoading();
                                toPageExtra(Edit.class, null);
                            } else showAboutSubscription();
                        } else {
                            //result
                            ArrayList<Integer> arExtra = new ArrayList<Integer>();
                            arExtra.add(codeGoal);
                            arExtra.add(0);//новый результат
                            toPageExtra(Result.class, arExtra);
                        }
                    } catch (Exception e) {
                        toLog("onCreate Click", e.toString());
                    }
                }
            });
            // Hidden in the archive; showSwipe also hides it and only shows it again outside the
            // archive.
            if (isArchive > 0) fab.hide();
        } catch (Exception e) {
            toLog("onCreate fab", e.toString());
        }
        try {
            // The dialog is only built here; showLoading and hideLoading use it later and just log
            // if it was never built.
            AlertDialog.Builder dialogBuilderImg = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.view_loading, null);
            dialogBuilderImg.setView(layout);
            dialogLoading = dialogBuilderImg.create();
        } catch (Exception e) {
            toLog("onCreate dialogLoading", e.toString());
        }

        try {

            // The hint views are only looked up for two or more goals, which matches the same
            // check in showSwipe, the method that uses swipe_hint.
            if (arGoals.size() > 1) {
                swipe_hint = findViewById(R.id.swipe_hint);
                TextView swipe_text = findViewById(R.id.swipe_text);
                swipe_text.setText(getString(R.string.swipe_hint_goals));
            }
        } catch (Exception e) {
            toLog("onCreate swipe", e.toString());
        }

        showMenu(showMenu);
        setTitle(pageTitle);

        //обновим счетчик открытий
        addActivityDay();
        checkLikeMessage();
        showSwipe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mViewPager != null) {
                // A new adapter is built on every resume, over the arGoals list that onCreate
                // loaded.
                PagerAdapterMain mPagerAdapter = new PagerAdapterMain(getSupportFragmentManager(), arGoals);
                mViewPager.setAdapter(mPagerAdapter);
            }
        } catch (Exception e) {
            toLog("onResume", e.toString());
        }

        hideLoading();

        // Reopens the page of codeGoal, or page 0 when no goal matches it.
        setPage(getIGoal());
        adsShow();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Only the non-archive screen remembers its goal, and onCreate reads it back as
            // ShowGoal.
            if (isArchive == 0) setConstant("ShowGoal", Integer.toString(codeGoal));
        } catch (Exception e) {
            toLog("onPause", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        try {
            // Edit and share act on the current goal, so they appear only when the list is not
            // empty.
            if (arGoals.size() > 0) {
                MenuItem menuItem = menu.findItem(R.id.menu_edit);
                menuItem.setVisible(true);
                menuItem = menu.findItem(R.id.menu_share);
                menuItem.setVisible(true);
            }

            // Add and More stay hidden in the archive.
            if (isArchive == 0) {
                MenuItem menuItem = menu.findItem(R.id.menu_add);
                menuItem.setVisible(true);
                menuItem = menu.findItem(R.id.menu_more);
                menuItem.setVisible(true);
            }
        } catch (Exception e) {
            toLog("onResume", e.toString());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        try {
            if (id == R.id.menu_add) {
                if (isAllowAddGoal()) {
                    showLoading();
                    toPageExtra(Edit.class, null);
                } else showAboutSubscription();
                // Handled items return early, so the superclass handler sees only unmatched items
                // or items whose handling threw.
                return false;
            } else if (id == R.id.menu_edit) {
                //id цели
                showLoading();
                ArrayList<Integer> arExtra = new ArrayList<Integer>();
                arExtra.add(codeGoal);
                toPageExtra(Edit.class, arExtra);
                return false;
            } else if (id == R.id.menu_more) {
                toPage(More.class);
                return false;
            } else if (id == R.id.menu_share) {
                shareAboutGoal();
                return false;
            }
        } catch (Exception e) {
            toLog("onOptionsItemSelected", e.toString());
        }

        return super.onOptionsItemSelected(item);
    }

    //---------Вспомогательные
    //Установим страницу
    public void setPage(int position) {
        try {
            if (mViewPager != null) {
                // changePageImg is also called directly, because selecting the page already shown
                // does not fire onPageSelected, for example page 0 on the first resume.
                mViewPager.setCurrentItem(position);//переход
                changePageImg(position);
            }
        } catch (Exception e) {
            toLog("setPage", e.toString());
        }
    }

    /**
     * Sets codeGoal from the page index, then loads that goal's photo into the header or shows the
     * no-photo icon, and sets the header height from getHeightForPhoto.
     */
    private void changePageImg(int position) {
        try {
            //обновим код цели
            setCodeGoal(position);

            //обновим картинку
            Boolean changePhoto = false;
            String goalIMG = getImgGoal();
            Uri image = getImageUri(goalIMG);

            // A null URI leaves changePhoto false, which selects the placeholder icon below.
            if (image != null) {
                imgToolbar.setImageURI(image);
                imgToolbar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                changePhoto = true;
            }
            if (!changePhoto) {
                imgToolbar.setImageResource(R.drawable.ic_no_photo);
                imgToolbar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            int goalH = getHeightForPhoto();
            // The new height is written into the existing layout params, and requestLayout applies
            // it.
            ViewGroup.LayoutParams params = imgToolbar.getLayoutParams();
            params.height = goalH;
            imgToolbar.requestLayout();
        } catch (Exception e) {
            toLog("changePageImg", e.toString());
        }
    }

    @Override
    public void editResult(int codeResult) {
        try {
            //перейдем во фрагмент результата
            ArrayList<Integer> arExtra = new ArrayList<Integer>();
            arExtra.add(codeGoal);
            arExtra.add(codeResult);
            toPageExtra(Result.class, arExtra);
        } catch (Exception e) {
            toLog("editResult", e.toString());
        }
    }

    //Просмотр фотки
    @Override
    public void showGallery(String goalIMG) {
        try {
            // An empty name does nothing; otherwise the photo is looked for as the name plus
            // ".jpg" in the image storage directory.
            if (goalIMG.length() > 0) {
                String dirPath = getPathForStorage(FILES_DIR_IMG);
                File fileToShare = new File(dirPath + "/" + goalIMG + ".jpg");
                Uri imageUri;
                // From Android N on, file URIs cannot be handed to other apps, so a FileProvider
                // content URI is used; older versions pass the file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    imageUri = FileProvider.getUriForFile(MoreArchive.this, "tracker.goals_and_dreams.provider.share", fileToShare);
                else imageUri = Uri.fromFile(fileToShare);

                // The read grant lets the chosen viewer app open the content URI.
                Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(imageUri, "image/jpg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        } catch (Exception e) {
            toLog("showGallery", e.toString());
        }
    }

    private void showLoading() {
        try {
            dialogLoading.show();
        } catch (Exception e) {
            toLog("showLoading", e.toString());
        }
    }

    private void hideLoading() {
        try {
            dialogLoading.cancel();
        } catch (Exception e) {
            toLog("hideLoading", e.toString());
        }
    }

    //--------Вспомогательные
    //устанавливаем CodeGoal
    private void setCodeGoal(int position) {
        try {
            // Out-of-range positions leave codeGoal unchanged; a non-numeric ID throws, is logged
            // and also leaves it unchanged.
            if (position < arGoals.size())
                codeGoal = Integer.parseInt(arGoals.get(position).get("ID").toString());
        } catch (Exception e) {
            toLog("setCodeGoal", e.toString());
        }
    }

    //Получаем страницу цели
    private int getIGoal()
    {
        // Linear scan where the last matching index wins and 0 is the default; for example,
        // codeGoal 7 with IDs [3, 7, 9] gives 1.
        int result = 0;
        try {
            for (int i = 0; i < arGoals.size(); i++) {
                int goalID = Integer.parseInt(arGoals.get(i).get("ID").toString());
                if (goalID == codeGoal) result = i;
            }
        } catch (Exception e) {
            toLog("getIGoal", e.toString());
        }
        return result;
    }

    //получим картинку цели
    private String getImgGoal() {
        // Same scan as getIGoal, but returns the matching goal's IMG value, or "" when none
        // matches.
        String result = "";
        try {
            for (int i = 0; i < arGoals.size(); i++) {
                int goalID = Integer.parseInt(arGoals.get(i).get("ID").toString());
                if (goalID == codeGoal) result = arGoals.get(i).get("IMG").toString();
            }
        } catch (Exception e) {
            toLog("getImgGoal", e.toString());
        }
        return result;
    }

    //Показать иструкцию
    private void showSwipe() {
        try {

            // The hint shows only once: tapping it stores showSwipeHintMain as 1, which skips it
            // on later visits.
            if (arGoals.size() > 1) {
                //Напоминание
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
                    // The button is hidden while the hint is on screen.
                    fab.hide();
                }
            }

        } catch (Exception e) {
            toLog("showSwipe", e.toString());
        }
    }

    //Поделиться о цели
    private void shareAboutGoal() {
        try {
            //!!!!определим активный фрагмент
            String fragmentName = "android:switcher:" + R.id.container + ":" + Integer.toString(getIGoal());
            FMain fragment = (FMain) getSupportFragmentManager().findFragmentByTag(fragmentName);
            fragment.shareMain();
        } catch (Exception e) {
            toLog("shareAboutGoal", e.toString());
        }
    }
}
