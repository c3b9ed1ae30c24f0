/*
 * Supplies a tabbed ViewPager with pages from a list of TabMenu entries. Each entry gives the page
 * title, the fragment already stored in it (nothing is created here), and, through
 * SmartTabProvider, the entry itself for the tab strip. Only getItem checks bounds and null, so
 * the list must be non-null for the other methods.
 */
package com.tellaro.buddhas;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.widget.SmartTabProvider;

import java.util.List;

public class MenuSmartAdapter extends FragmentPagerAdapter implements SmartTabProvider{
    private List<TabMenu> menulist;
    public MenuSmartAdapter(FragmentManager fm, List<TabMenu> menulist) {
        super(fm);
        this.menulist = menulist;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return menulist.get(position).menuTitle;
    }

    @Override
    public TabMenu getSmartTab(int position) {
        return menulist.get(position);
    }

    @Override
    public int getCount() {
        return menulist.size();
    }

    @Override
    public Fragment getItem(int position) {
        if(menulist!=null && position < menulist.size()){
            return menulist.get(position).scrollFragment;
        }
        return null;
    }

}
