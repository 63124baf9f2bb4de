/*
 * Pager adapter with one FMain page per map in the goal list, each page keyed by that map's ID
 * value.
 */
package tracker.goals_and_dreams.data;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.fragments.FMain;

public class PagerAdapterMain extends FragmentPagerAdapter {
    // Список для хранения вкладок
    private ArrayList<HashMap<String, Object>> arGoal = new ArrayList<>();

    public PagerAdapterMain(FragmentManager fm, ArrayList<HashMap<String, Object>> mGoal) {
        super(fm);
        // The caller's list itself is kept, not copied, so later changes to it show up in
        // getCount.
        arGoal=mGoal;
    }

    @Override
    public Fragment getItem(int position) {
        //Метод для получения новой страницы
        int iID=0; //Нулевая вкладка
        try {
            // An empty list, an out-of-range position, or a missing or non-numeric ID all leave
            // iID at 0, so the page becomes FMain.newInstance(0).
            if (arGoal.size()>0 && position<arGoal.size() ) {
                iID = Integer.parseInt(arGoal.get(position).get("ID").toString());
            }
        } catch (Exception ignored) {}

        return FMain.newInstance(iID);
    }

    @Override
    public int getCount() {
        //Количество страниц
        int iSize = 0;
        try {
            // A null list throws here and is reported as zero pages.
            iSize = arGoal.size();
        } catch (Exception ignored) {}
        return iSize;
    }
}
