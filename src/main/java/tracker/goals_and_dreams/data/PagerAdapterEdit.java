/*
 * Pager adapter with a page count fixed at construction, where each page is an FEdit built from
 * its position and one shared goal code.
 */
package tracker.goals_and_dreams.data;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import tracker.goals_and_dreams.fragments.FEdit;

public class PagerAdapterEdit extends FragmentPagerAdapter {
    private int steps = 0;
    private int codeGoal = 0;

    public PagerAdapterEdit(FragmentManager fm, int iSteps, int iCode) {
        super(fm);
        steps=iSteps;

        codeGoal=iCode;
    }

    //Метод для получения новой страницы
    @Override
    public Fragment getItem(int pos) {
        // Every page receives the same codeGoal; only pos differs between pages.
        return FEdit.newInstance(pos, codeGoal);
    }

    //Количество страниц
    @Override
    public int getCount() {
        return steps;
    }
}
