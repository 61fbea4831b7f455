package com.peltabex.android.marketing.internal.billboard;

import android.app.Fragment;

/**
 * The fragment that shows a billboard's content.
 */
public class BillboardFragment extends Fragment {
}
