/*
 * Shows one of three help pages, chosen by the tab index that createTab stores in the fragment
 * arguments, and lets the skip button on each page close the host activity.
 */
package trinh.youremote.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import trinh.youremote.R;

public class HelpTabFragment extends Fragment {
    private int tabNumber;

    /**
     * Use this factory: onCreate reads the "Tab" argument it stores.
     */
    public static HelpTabFragment createTab(int tab){
        Bundle thisTabArguments=new Bundle();
        thisTabArguments.putInt("Tab", tab);

        HelpTabFragment thisTab=new HelpTabFragment();
        thisTab.setArguments(thisTabArguments);
        return thisTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabNumber = getArguments().getInt("Tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState) {
        View tabLayout = null;
        // Only indexes 0 to 2 have a layout; any other leaves tabLayout null, and the findViewById
        // call below then throws.
        switch(tabNumber){
            case 0:
                tabLayout = inflater.inflate(R.layout.help_tab_1, container, false);
                break;
            case 1:
                tabLayout = inflater.inflate(R.layout.help_tab_2, container, false);
                break;
            case 2:
                tabLayout = inflater.inflate(R.layout.help_tab_3, container, false);
                break;
        }
        Button button = (Button)tabLayout.findViewById(R.id.button_skip);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip closes the whole host activity, not just this tab.
                getActivity().finish();
            }
        });
        return tabLayout;
    }

}
