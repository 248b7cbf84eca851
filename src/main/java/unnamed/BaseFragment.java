/*
 * Abstract fragment whose subclasses must supply refreshInfo to redraw their data.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public abstract void refreshInfo();
}
