/*
 * A three-page pager adapter holding one ProgramFragment per program type: user, author and
 * partner. It builds all three fragments up front, each with its type in the ARG_TYPE argument,
 * and returns the same instances by page index. Page titles come from the program_types string
 * array in the same order.
 */
package name.eltebex.podster.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import name.eltebex.podster.Data.Program;
import name.eltebex.podster.R;

public class ProgramFragmentAdapter extends FragmentPagerAdapter {
    private String[] titles;
    private ProgramFragment mProgramUserFragment;
    private ProgramFragment mProgramAuthorFragment;
    private ProgramFragment mProgramPartnerFragment;

    public ProgramFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        titles = context.getResources().getStringArray(R.array.program_types);

        // Create user fragment
        Bundle userTypeBundle = new Bundle();
        userTypeBundle.putString(ProgramFragment.ARG_TYPE, Program.TYPE_USER);
        mProgramUserFragment = new ProgramFragment();
        mProgramUserFragment.setArguments(userTypeBundle);

        // Create author fragment
        Bundle authorTypeBundle = new Bundle();
        authorTypeBundle.putString(ProgramFragment.ARG_TYPE, Program.TYPE_AUTHOR);
        mProgramAuthorFragment = new ProgramFragment();
        mProgramAuthorFragment.setArguments(authorTypeBundle);

        // Create partner fragment
        Bundle partnerTypeBundle = new Bundle();
        partnerTypeBundle.putString(ProgramFragment.ARG_TYPE, Program.TYPE_PARTNER);
        mProgramPartnerFragment = new ProgramFragment();
        mProgramPartnerFragment.setArguments(partnerTypeBundle);
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: return mProgramUserFragment;
            case 1: return mProgramAuthorFragment;
            case 2: return mProgramPartnerFragment;
            default:
                throw new RuntimeException("Wrong index");
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The program_types array must have at least three entries, or this throws for the last
        // pages.
        return titles[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
