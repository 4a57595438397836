/*
 * Empty Fragment subclass with no views or behaviour of its own.
 */
package com.obrovio.pbike.ui;

import android.app.Fragment;

public class HomeFragment extends Fragment {
}
