package com.draterio.scanit10.tryme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.draterio.scanit10.R;
import com.draterio.scanit10.client.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tryMeOpensTheTryMeMenu() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_try_me).performClick();
        MenuActivity menu = next(login, MenuActivity.class);
        ListView list = menu.getListView();
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            Button b = (Button) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_button);
            System.out.println(b.getText() + " " + b.isEnabled());
        }
    }
}
