package com.lorranix.ngplayer.n;

import com.a.a.c_2;
import com.lorranix.ngplayer.IPTVApplication;

public final class N {

    static {
        // Runs once, on first use of this class, so the application context must already be
        // available by then.
        c_2.a(IPTVApplication.getContext(), "codechelper");
    }

    public static native String k();

    public static native String p(String s);

}
