package com.dalmeria.i.a;

import android.view.View;

class StateClickListener
    implements android.view.View.OnClickListener
{

    StateClickListener(WelcomeActivity welcomeactivity)
    {
        activity = welcomeactivity;
    }

    public void onClick(View view)
    {
        // Action depends on the current state of the welcome screen
        switch(activity.c_2)
        {
        // Any state not listed, such as 0 or 2, makes the click do nothing.
        default:
            break;

        // State 5 has three outcomes. If D is false, a(true, true, true) runs. If E is set or
        // either check fails, a(z) runs. Otherwise the message is cleared and k() runs.
        case 5:
            if(!activity.D)
            {
                activity.a(true, true, true);
                break;
            }
            if(activity.E || !activity.d() || !com.dalmeria.i.c.b.b(activity.v, activity.y))
            {
                activity.a(activity.z);
                break;
            }
            WelcomeActivity.access$3100(activity, null);
            activity.k();
            break;

        case 1:
            activity.g();
            break;

        case 3:
            com.dalmeria.i.c.a_2.b(activity.v, activity.y);
            break;

        case 4:
            a_2.a().a((d) activity.v).a(activity.v, activity.d());
            break;
        }
    }

    final WelcomeActivity activity;
}
