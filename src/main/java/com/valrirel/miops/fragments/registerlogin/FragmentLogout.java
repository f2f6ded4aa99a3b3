/*
 * Declares an empty fragment that adds nothing to FragmentBase.
 */
package com.valrirel.miops.fragments.registerlogin;

import com.valrirel.miops.fragments.single.FragmentBase;

public class FragmentLogout extends FragmentBase {
}
