/*
 * One static method, c, takes a Context and does nothing.
 */
package com.zenbevio.dh;

import android.content.Context;

public class t {

    public static void c(Context context) {
    }
}
